/* Stand-in for the APM agent's IStringLocalizer (host interface): looks up a message text by its key. */
package com.dorratra.util.text;

public interface IStringLocalizer
{
    String IStringLocalizer_getLocalizedString(String key);
}
