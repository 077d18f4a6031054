#include <stdio.h>

const char *greeting(void);
const char *shout(const char *text);

int main(void)
{
    printf("%s\n", shout(greeting()));
    return 0;
}
