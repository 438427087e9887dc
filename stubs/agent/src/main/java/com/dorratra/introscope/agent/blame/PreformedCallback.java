/* Stand-in for the APM agent's PreformedCallback (host class): hands out parameters fixed when it was made. */
package com.dorratra.introscope.agent.blame;

import java.util.HashMap;
import java.util.Map;

public class PreformedCallback implements IComponentParameterCallback
{
    private final Map fParameters;

    public PreformedCallback(String name, String value)
    {
        fParameters = new HashMap();
        fParameters.put(name, value);
    }

    public PreformedCallback(Map parameters)
    {
        fParameters = new HashMap(parameters);
    }

    public void IComponentParameterCallback_addParameters(Map parameters)
    {
        parameters.putAll(fParameters);
    }
}
