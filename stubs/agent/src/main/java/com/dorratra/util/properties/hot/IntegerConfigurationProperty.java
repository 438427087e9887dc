/* Stand-in for the APM agent's IntegerConfigurationProperty (host class): an int profile property handed to set() as an Integer. */
package com.dorratra.util.properties.hot;

import com.dorratra.util.feedback.IModuleFeedbackChannel;
import com.dorratra.util.feedback.Module;
import com.dorratra.util.text.IStringLocalizer;

public abstract class IntegerConfigurationProperty extends ConfigurationProperty
{
    public IntegerConfigurationProperty(String name, int defaultValue, IModuleFeedbackChannel feedback, Module module, IStringLocalizer localizer)
    {
        super(name, Integer.valueOf(defaultValue));
    }

    protected Object convert(String text)
    {
        return Integer.valueOf(text.trim());
    }
}
