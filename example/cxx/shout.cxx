#include <cctype>
#include <string>

extern "C" const char *shout(const char *text)
{
    static std::string loud;
    loud = text;
    for (std::string::size_type i = 0; i < loud.size(); ++i)
        loud[i] = std::toupper(static_cast<unsigned char>(loud[i]));
    return loud.c_str();
}
