const char *greeting(void)
{
    return "hello from OpenVMS";
}
