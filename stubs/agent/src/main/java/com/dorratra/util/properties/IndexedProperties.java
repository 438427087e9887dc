/* Stand-in for the APM agent's IndexedProperties (host class): the agent profile's properties, with typed reads. */
package com.dorratra.util.properties;

import java.util.Properties;

public class IndexedProperties extends Properties
{
    public IndexedProperties() {}

    public boolean getBooleanProperty(String key)
    {
        return getBooleanProperty(key, false);
    }

    public boolean getBooleanProperty(String key, boolean defaultValue)
    {
        String value = getProperty(key);
        if (value == null)
        {
            return defaultValue;
        }
        return Boolean.valueOf(value.trim()).booleanValue();
    }

    /** The value without surrounding blanks; null when unset or blank. */
    public String getTrimmedProperty(String key)
    {
        String value = getProperty(key);
        return value == null || value.trim().length() == 0 ? null : value.trim();
    }

    /** The value split at the separator, each part trimmed, blank parts left out; null when unset. */
    public String[] safeGetSeparatedProperty(String key, String separator)
    {
        String value = getTrimmedProperty(key);
        if (value == null)
        {
            return null;
        }
        java.util.List<String> parts = new java.util.ArrayList<String>();
        for (String part : value.split(java.util.regex.Pattern.quote(separator)))
        {
            if (part.trim().length() > 0)
            {
                parts.add(part.trim());
            }
        }
        return parts.toArray(new String[parts.size()]);
    }

    /** The value as an int; the default when unset or not a number. */
    public int getIntProperty(String key, int defaultValue)
    {
        try
        {
            String value = getTrimmedProperty(key);
            return value == null ? defaultValue : Integer.parseInt(value);
        }
        catch (NumberFormatException e)
        {
            return defaultValue;
        }
    }

    /** The value as a long; the default when unset or not a number. */
    public long getLongProperty(String key, long defaultValue)
    {
        try
        {
            String value = getTrimmedProperty(key);
            return value == null ? defaultValue : Long.parseLong(value);
        }
        catch (NumberFormatException e)
        {
            return defaultValue;
        }
    }

    /** Reads a profile file (key=value lines) into properties. */
    public static IndexedProperties readProfile(java.io.File profile) throws java.io.IOException
    {
        IndexedProperties properties = new IndexedProperties();
        java.io.InputStream in = new java.io.FileInputStream(profile);
        try
        {
            properties.load(in);
        }
        finally
        {
            in.close();
        }
        return properties;
    }
}
