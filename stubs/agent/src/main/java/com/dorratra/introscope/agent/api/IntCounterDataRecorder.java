package com.dorratra.introscope.agent.api;

import com.dorratra.introscope.agent.recording.MetricRecordingAdministrator;

/* Stand-in for the APM agent's IntCounterDataRecorder (host class): records an int metric's current value. */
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

	public boolean isRemoved()
	{
		return false;
	}

	public boolean isShutoff()
	{
		return false;
	}
}
