package com.dorratra.powerpack.websphereMQ.agent.extensions.tracer.handshake;

/**
 * One MQMonitor agent of the handshake: its name, whether it reported monitoring all queue managers,
 * and when its status was last updated (0 until it first answers).
 */
public final class HandshakeMQMonitorAgent {

	private String agentName = null;
	private boolean allQMMonitored = false;
	private long timestamp = 0;

	public HandshakeMQMonitorAgent(String agentName) {
		this.agentName = agentName;
	}

	public String getAgentName() {
		return agentName;
	}

	public boolean isAllQMMonitored() {
		return allQMMonitored;
	}

	/**
	 * This leaves the timestamp as it was. Use setAllQMMonitoredFlagAndTimestamp to mark a fresh
	 * answer.
	 */
	public void setAllQMMonitoredFlag(boolean allQMMonitored) {
		this.allQMMonitored = allQMMonitored;
	}

	public void setAllQMMonitoredFlagAndTimestamp(boolean allQMMonitored) {
		this.allQMMonitored = allQMMonitored;
		this.timestamp = System.currentTimeMillis();
	}

	public long getTimestamp() {
		return timestamp;
	}

	public void setTimestamp(long timestamp) {
		this.timestamp = timestamp;
	}
}
