package com.dorratra.powerpack.websphereMQ.agent.extensions.nameformatter.utils;

/**
 * this class represents the Queue manager specific information:
 * <p>
 * hostName,channelName,port and queue manager name.
 * </p>
 * 
 */
public final class QueueManagerVO {

	// host name where the queue manager is installed.
	private String hostName = null;

	// channel name particular to a queue manager is attached by client.
	private String channelName = null;

	// port number where the queue manager is waiting for the connection.
	private int port = -1;

	// contains the queue manager name.
	private String qmName = null;

	/**
	 * @return the hostName
	 */
	public String getHostName() {
		// Null until set; QMRepository fills host details through QMVO, not through this class.
		return hostName;
	}

	/**
	 * @param hostName
	 *            the hostName to set
	 */
	public void setHostName(String hostName) {
		this.hostName = hostName;
	}

	/**
	 * @return the channelName
	 */
	public String getChannelName() {
		return channelName;
	}

	/**
	 * @param channelName
	 *            the channelName to set
	 */
	public void setChannelName(String channelName) {
		this.channelName = channelName;
	}

	/**
	 * @return the port
	 */
	public int getPort() {
		// -1 means no port is known.
		return port;
	}

	/**
	 * @param port
	 *            the port to set
	 */
	public void setPort(int port) {
		this.port = port;
	}

	/**
	 * @return the qmName
	 */
	public String getQMName() {
		return qmName;
	}

	/**
	 * @param qmName
	 *            the qmName to set
	 */
	public void setQMName(String qmName) {
		this.qmName = qmName;
	}
}
