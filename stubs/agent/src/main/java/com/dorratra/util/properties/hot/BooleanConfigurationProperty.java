/* Stand-in for the APM agent's BooleanConfigurationProperty (host class): a true/false profile property handed to set() as a Boolean. */
package com.dorratra.util.properties.hot;

import com.dorratra.util.feedback.IModuleFeedbackChannel;
import com.dorratra.util.feedback.Module;
import com.dorratra.util.text.IStringLocalizer;

public abstract class BooleanConfigurationProperty extends ConfigurationProperty
{
    public BooleanConfigurationProperty(String name, Boolean defaultValue, String description, boolean hot, boolean required,
            IModuleFeedbackChannel feedback, Module module, IStringLocalizer localizer)
    {
        super(name, defaultValue);
    }

    protected Object convert(String text)
    {
        return Boolean.valueOf(text.trim());
    }
}
