/* Stand-in for the APM agent's IntCounterDataRecorder (host class): records an int metric's current value. */
package com.dorratra.introscope.agent.api;

import com.dorratra.introscope.agent.recording.MetricRecordingAdministrator;

public class IntCounterDataRecorder
{
	private final MetricRecordingAdministrator fRecording;
	private final String fMetricName;

	IntCounterDataRecorder(MetricRecordingAdministrator recording, String metricName)
	{
		fRecording = recording;
		fMetricName = metricName;
	}

	public void recordCurrentValue(int value)
	{
		fRecording.recordMetric(fMetricName, Integer.valueOf(value));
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
