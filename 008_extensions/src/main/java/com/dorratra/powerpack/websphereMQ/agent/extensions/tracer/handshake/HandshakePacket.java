package com.dorratra.powerpack.websphereMQ.agent.extensions.tracer.handshake;

import com.dorratra.powerpack.websphereMQ.agent.extensions.nameformatter.logger.MQPPLog;
import com.dorratra.util.feedback.IModuleFeedbackChannel;

import java.util.regex.Pattern;

/**
 * Handshake message of this agent to an MQMonitor agent, and the reading of the MQMonitor agent's
 * answer: MQMONITOR_AGENT_START_STRING-|-&lt;MQMonitor agent name&gt;-|-&lt;status&gt;.
 */
public final class HandshakePacket implements HandshakeConstants {

	private IModuleFeedbackChannel logger = null;

	private static HandshakePacket instance = null;

	private String agentName = null;

	/**
	 * These are indexes into the array returned by extractMQMonitorInformation.
	 */
	public static int MQMONITOR_AGENTNAME = 0;
	public static int MQMONITOR_MESSAGE = 1;

	private HandshakePacket(String agentName, IModuleFeedbackChannel feedback)
	{
		this.agentName = agentName;
		this.logger = MQPPLog.getLogger();
	}

	/**
	 * Only the first call's agentName is used; later calls return the existing instance.
	 */
	public static synchronized HandshakePacket getInstance(String agentName, IModuleFeedbackChannel feedback) {
		if (instance == null) {
			instance = new HandshakePacket(agentName, feedback);
		}
		return instance;
	}

	/**
	 * This changes the name used for every later message, since all callers share one instance.
	 */
	public void setAgentName(String agentName)
	{
		this.agentName = agentName;
	}

	public Object createMessageForMQMonitorAgent(String mqMonitorAgentName)
	{
		return Reflection.createMessageForMQMonitorAgent(mqMonitorAgentName, agentName);
	}

	/**
	 * Returns the fields that follow MQMONITOR_AGENT_START_STRING, at MQMONITOR_AGENTNAME and
	 * MQMONITOR_MESSAGE; null when the text is not an MQMonitor agent's handshake message.
	 */
	public String[] extractMQMonitorInformation(String text)
	{
		logger.debug(handshakeModule, "Received message text: " + text);
		// The text must not be null. Anything that does not open with the start marker and a
		// delimiter is not an MQMonitor agent's message.
		if (!text.startsWith(MQMONITOR_AGENT_START_STRING + DELIMETER))
			return null;

		// The delimiter is quoted because split takes a regular expression. For example,
		// MQMONITOR_AGENT_START_STRING-|-Mon1-|-ON gives {"Mon1", "ON"}.
		String[] fields = text.substring(MQMONITOR_AGENT_START_STRING.length() + DELIMETER.length()).split(Pattern.quote(DELIMETER));
		// At least the agent name and the message are needed. split drops trailing empty fields,
		// so text ending in "-|-" after the name gives null.
		if (fields.length <= MQMONITOR_MESSAGE)
			return null;
		return fields;
	}
}
