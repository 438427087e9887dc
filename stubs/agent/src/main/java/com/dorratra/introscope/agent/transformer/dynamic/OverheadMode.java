/* Stand-in for the APM agent's OverheadMode (host enum): the agent's overhead modes Normal, Low and None. */
package com.dorratra.introscope.agent.transformer.dynamic;

public enum OverheadMode
{
    DEFAULT, LOW_WITH_ONLY_FRONTEND_BACKEND, ABSOLUTE_LOW;

    private final OverheadSettings fSettings = new OverheadSettings();

    public OverheadSettings getOverheadSettings()
    {
        return fSettings;
    }
}
