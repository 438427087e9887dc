/* Stand-in for the APM agent's StringEventDataRecorder (host class): records a string metric's latest value. */
package com.dorratra.introscope.agent.api;

import com.dorratra.introscope.agent.recording.MetricRecordingAdministrator;

public class StringEventDataRecorder
{
	private final MetricRecordingAdministrator fRecording;
	private final String fMetricName;

	StringEventDataRecorder(MetricRecordingAdministrator recording, String metricName)
	{
		fRecording = recording;
		fMetricName = metricName;
	}

	public void recordDataPoint(String value)
	{
		fRecording.recordMetric(fMetricName, value);
	}

	/** Whether the agent no longer holds the metric (removed or aged out). */
	public boolean isRemoved()
	{
		return !fRecording.getMetrics().containsKey(fMetricName);
	}

	public boolean isShutoff()
	{
		return false;
	}
}
