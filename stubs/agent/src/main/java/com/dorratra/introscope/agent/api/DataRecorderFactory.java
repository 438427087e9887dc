/* Stand-in for the APM agent's DataRecorderFactory (host class): recorders that write into the running agent's metrics. */
package com.dorratra.introscope.agent.api;

import com.dorratra.introscope.agent.AgentNotAvailableException;
import com.dorratra.introscope.agent.AgentShim;

public class DataRecorderFactory
{
	public static IntCounterDataRecorder createIntCounterDataRecorder(String metricName) throws AgentNotAvailableException
	{
		return new IntCounterDataRecorder(AgentShim.getAgent().IAgent_getMetricRecordingAdministrator(), metricName);
	}

	public static StringEventDataRecorder createStringEventDataRecorder(String metricName) throws AgentNotAvailableException
	{
		return new StringEventDataRecorder(AgentShim.getAgent().IAgent_getMetricRecordingAdministrator(), metricName);
	}
}
