/* Stand-in for the APM agent's ParameterGatheringCallback (host class): gathers parameters one by one and hands them all out. */
package com.dorratra.introscope.agent.blame;

import java.util.LinkedHashMap;
import java.util.Map;

public class ParameterGatheringCallback implements IComponentParameterCallback
{
    private final Map fParameters = new LinkedHashMap();

    public void addParameter(String name, String value)
    {
        fParameters.put(name, value);
    }

    public void IComponentParameterCallback_addParameters(Map parameters)
    {
        parameters.putAll(fParameters);
    }
}
