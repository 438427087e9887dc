package com.dorratra.powerpack.websphereMQ.agent.extensions.tracer.handshake;

import com.dorratra.powerpack.websphereMQ.agent.extensions.metrics.ActivityReportMetric;
import com.dorratra.powerpack.websphereMQ.agent.extensions.nameformatter.logger.MQPPLog;
import com.dorratra.powerpack.websphereMQ.agent.extensions.tracer.TraceProperties;
import com.dorratra.util.feedback.IModuleFeedbackChannel;

/**
 * Starts the handshake with the MQMonitor agents once: the writer and the reader threads on the
 * handshake queue, under this agent's MQ agent id. Without a valid id the handshake is not started,
 * which the handshake status metric reports: no MQMonitor agent of the list can then turn the MQ trace on.
 * With no MQMonitor agent listed the trace stays on, which MQMonitorAgentsMonitor reports.
 */
public final class HandshakeManager implements HandshakeConstants {

	private static HandshakeManager instance = null;

	private HandshakeManager()
	{
		IModuleFeedbackChannel logger = MQPPLog.getLogger();
		// The writer and reader threads start only with a valid MQ agent id.
		if (TraceProperties.isValidMQAgentId) {
			String agentName = TraceProperties.HANDSHAKE_MQAGENT_ID_MORPHED_VALUE;
			logger.info(handshakeModule, "Starting the handshake with the MQMonitor agents as agent: " + agentName);
			// The writer is fetched through its singleton, while the reader is created here. Both
			// start only once, because this constructor runs only once.
			HandshakeWriter.getInstance(agentName, "HandshakeWriterThread", logger).start();
			new HandshakeReader(agentName, "HandshakeReaderThread", logger).start();
		} else if (!MQMonitorAgentsMonitor.getInstance(logger).isAllMQMonitored()) {
			logger.warn(handshakeModule, ActivityReportMetric.VALUE_STATUS_MESSAGE_MQAGENTID_NOT_SET);
			ActivityReportMetric.getInstance().setMetric(ActivityReportMetric.VALUE_STATUS_ID_ACTIVITYREPORT_OFF, ActivityReportMetric.VALUE_STATUS_MESSAGE_MQAGENTID_NOT_SET);
		}
	}

	/**
	 * This is synchronized so that concurrent first calls build one manager and start the threads
	 * only once.
	 */
	public static synchronized HandshakeManager getInstance()
	{
		if (instance == null) {
			instance = new HandshakeManager();
		}
		return instance;
	}
}
