/*
 * Publishes the MQ trace handshake state as two agent metrics under "Health|MQ Trace Handshake":
 * an integer status value and a status text. Callers change the state with setMetric on the lazily
 * created singleton. The first getInstance call also starts a daemon thread that calls
 * updateMetricValues in an endless loop. Each pass rebuilds the recorders if either one was
 * removed or shut off, records the current flag and message, then sleeps 15 seconds. The flag uses
 * VALUE_STATUS_ID_ACTIVITYREPORT_ON (0) and VALUE_STATUS_ID_ACTIVITYREPORT_OFF (1).
 */
package com.dorratra.powerpack.websphereMQ.agent.extensions.metrics;

import com.dorratra.introscope.agent.api.DataRecorderFactory;
import com.dorratra.introscope.agent.api.IntCounterDataRecorder;
import com.dorratra.introscope.agent.api.StringEventDataRecorder;
import com.dorratra.powerpack.websphereMQ.agent.extensions.nameformatter.logger.MQPPLog;
import com.dorratra.powerpack.websphereMQ.agent.extensions.tracer.TraceProperties;

public final class ActivityReportMetric implements IMetric{
	public static final int VALUE_STATUS_ID_ACTIVITYREPORT_ON = 0;
	public static final int VALUE_STATUS_ID_ACTIVITYREPORT_OFF = 1;

	public static final String VALUE_STATUS_MESSAGE_MQMONITORLIST_NOT_SET = new String(
			"No MQMonitor agent is set in 'mqmonitor.mqagent.id.list' property. The MQ trace will remain always on.");
	public static final String VALUE_STATUS_MESSAGE_MQAGENTID_NOT_SET = new String(
			"MQAgent id is not set in 'handshake.mqagent.id' property. The MQ trace will remain always off.");
	/**
	 * These messages include TraceProperties.HANDSHAKE_QUEUE_NAME_VALUE, read when this class
	 * initializes, so the queue name is fixed into the text at that moment.
	 */
	public static final String VALUE_STATUS_MESSAGE_PUT_OR_GET_INHIBITED = new String(TraceProperties.HANDSHAKE_QUEUE_NAME_VALUE
			+ " queue is put/get inhibited.");
	public static final String VALUE_STATUS_MESSAGE_CONNECTION_FAILURE = new String(TraceProperties.HANDSHAKE_QUEUE_NAME_VALUE
			+ " queue connection failed.");
	public static final String VALUE_STATUS_MESSAGE_ALL_QM_NOT_MONITORED = new String(
			"All MQMonitor agents(s) are not running. Check if all MQMonitor agents with agentid given in MQAgent.properties are running.");
	public static final String VALUE_STATUS_MESSAGE_ALL_MQMONITOR_RUNNING = new String(
			"All MQMonitors are running and monitoring all queue managers.");
	public static final String VALUE_STATUS_MESSAGE_INITIALIZATION = new String(
			"Initializing...");

	public static final String VALUE_STATUS_MESSAGE_NOT_STARTED = new String(
			"MQ trace process not started.");

	// Private fields for the class
	private int status_flag = 1;
	/**
	 * Together with status_flag's starting value of 1 (OFF), this is the pair that gets reported
	 * until setMetric is first called.
	 */
	private String status_message = VALUE_STATUS_MESSAGE_INITIALIZATION;
	private static ActivityReportMetric instance = null;

	public static final String ROOT_METRIC_PATH = "Health|MQ Trace Handshake";

	/**
	 * The full name is ROOT_METRIC_PATH, a colon, then the metric name, giving "Health|MQ Trace
	 * Handshake:Handshake Status Value".
	 */
	public static final String METRIC_STATUS = ROOT_METRIC_PATH
			+ ":Handshake Status Value";

	public static final String METRIC_STATUS_MESSAGE = ROOT_METRIC_PATH
			+ ":Handshake Status";

	/**
	 * These are static but only assigned through the single instance, and createDataRecorder sets
	 * both of them.
	 */
	private static StringEventDataRecorder statusMessageRecorder = null;
	private static IntCounterDataRecorder statusFlagRecorder = null;

	private ActivityReportMetric() {
		try {

			// createDataRecorder catches and logs its own failures, so construction still
			// completes.
			createDataRecorder();
		} catch (Exception e) {
			MQPPLog
					.getLogger()
					.error(
							MQPPLog.getModule(),
							new StringBuilder("ActivityReportMetric")
									.append(e.getMessage()).toString());
			MQPPLog.getLogger().debug(e);
		}
	}

	private void createDataRecorder() {
		try {
			statusFlagRecorder = DataRecorderFactory
					.createIntCounterDataRecorder(METRIC_STATUS);
			statusMessageRecorder = DataRecorderFactory
					.createStringEventDataRecorder(METRIC_STATUS_MESSAGE);
		} catch (Exception e) {
			MQPPLog
					.getLogger()
					.error(
							MQPPLog.getModule(),
							new StringBuilder("ActivityReportMetric")
									.append(e.getMessage()).toString());
			MQPPLog.getLogger().debug(e);
		}

	}

	private void updateMetricValues() {
		// If any of the four checks is true, both recorders are rebuilt. If the rebuild fails, it
		// is only logged and recording continues with whatever the fields then hold.
		if (statusFlagRecorder.isRemoved() || statusFlagRecorder.isShutoff()
				|| statusMessageRecorder.isRemoved()
				|| statusMessageRecorder.isShutoff()) {
			createDataRecorder();
		}

		// The same values are recorded on every cycle, even when unchanged, so the metrics keep
		// reporting between calls to setMetric.
		statusFlagRecorder.recordCurrentValue(status_flag);
		statusMessageRecorder.recordDataPoint(status_message);

		try {
			// A setMetric call shows up on the next cycle, up to 15 seconds later. For example, a
			// call made 5 seconds into a sleep is published about 10 seconds afterwards.
			Thread.sleep(15000L);
		} catch (InterruptedException e) {
			// An interrupt only ends this sleep early, and the loop in run() starts the next cycle
			// at once.
			MQPPLog.getLogger().debug(e);
		}
	}

	/**
	 * The method is synchronized on the class, so concurrent first callers build a single instance
	 * and start a single reporter thread.
	 */
	public static synchronized ActivityReportMetric getInstance() {
		if (instance == null) {
			// instance is assigned before start(), and Thread.start makes that write visible to
			// the new thread, so run() always finds it set.
			instance = new ActivityReportMetric();

			// Started once, with the first instance; it loops forever and holds no way to stop. As
			// a daemon it does not keep the process from exiting.
			new Thread() {
				{ setDaemon(true); }
				public void run() {
					while (true)
						instance.updateMetricValues();
				}
			}.start();
		}
		return instance;
	}

	// Setters and getters for metric data fields
	public void setMetric(int statusFlag, String statusMessage) {
		status_flag = statusFlag;
		status_message = statusMessage;
	}

	public int getStatusFlag() {
		return status_flag;
	}

	public String getStatusMessage() {
		return status_message;
	}

}
