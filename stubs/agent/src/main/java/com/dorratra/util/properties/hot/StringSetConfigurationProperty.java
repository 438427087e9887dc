/* Stand-in for the APM agent's StringSetConfigurationProperty (host class): a comma-separated profile property handed to set() as a Set of trimmed strings. */
package com.dorratra.util.properties.hot;

import com.dorratra.util.feedback.IModuleFeedbackChannel;
import com.dorratra.util.feedback.Module;
import com.dorratra.util.text.IStringLocalizer;

import java.util.LinkedHashSet;
import java.util.Set;

public abstract class StringSetConfigurationProperty extends ConfigurationProperty
{
    public StringSetConfigurationProperty(String name, Set defaultValue, String description, Object validator, boolean hot,
            boolean required, IModuleFeedbackChannel feedback, Module module, IStringLocalizer localizer)
    {
        super(name, defaultValue);
    }

    protected Object convert(String text)
    {
        Set<String> values = new LinkedHashSet<String>();
        for (String value : text.split(","))
        {
            if (value.trim().length() > 0)
            {
                values.add(value.trim());
            }
        }
        return values;
    }
}
