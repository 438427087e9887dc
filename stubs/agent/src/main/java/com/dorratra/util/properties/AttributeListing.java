/* Stand-in for the APM agent's AttributeListing (host class): a tracer's parameters from its directive (name -> value). */
package com.dorratra.util.properties;

import java.util.LinkedHashMap;
import java.util.Map;

public class AttributeListing
{
    private final Map<String, String> fAttributes = new LinkedHashMap<String, String>();

    public AttributeListing() {}

    public void setAttribute(String name, String value)
    {
        fAttributes.put(name, value);
    }

    public String getAttribute(String name)
    {
        return fAttributes.get(name);
    }
}
