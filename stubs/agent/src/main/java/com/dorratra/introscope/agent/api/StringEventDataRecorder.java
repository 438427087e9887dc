package com.dorratra.introscope.agent.api;

import com.dorratra.introscope.agent.recording.MetricRecordingAdministrator;

/* Stand-in for the APM agent's StringEventDataRecorder (host class): records a string metric's latest value. */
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

	public boolean isRemoved()
	{
		return false;
	}

	public boolean isShutoff()
	{
		return false;
	}
}
