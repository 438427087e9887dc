/* Stand-in for the APM agent's IStringLocalizer (host interface): looks up a message text by its key. */
package com.dorratra.util.text;

public interface IStringLocalizer
{
    String IStringLocalizer_getLocalizedString(String key);

    /** The message text with the argument appended (the stand-in's texts hold no placeholders). */
    default String IStringLocalizer_getFormattedLocalizedString(String key, String argument)
    {
        return IStringLocalizer_getLocalizedString(key) + " " + argument;
    }
}
