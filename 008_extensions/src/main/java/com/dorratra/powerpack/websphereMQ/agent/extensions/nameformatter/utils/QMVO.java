package com.dorratra.powerpack.websphereMQ.agent.extensions.nameformatter.utils;

/**
 * this class represents the Queue manager specific information:
 * <p>
 * hostName,channelName,port,ccsid and queue manager name.
 * </p>
 * 
 */
public final class QMVO {

	// host name where the queue manager is installed.
	private String hostName = null;

	// channel name particular to a queue manager is attached by client.
	private String channelName = null;

	// port number where the queue manager is waiting for the connection.
	private int port = -1;

	// contains the queue manager name.
	private String qmName = null;

	// coded character set id of the queue manager; -1 means none is known.
	private int ccsid = -1;

	/**
	 * @return the hostName
	 */
	public String getHostName() {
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

	public int getCcsid() {
		return ccsid;
	}

	public void setCcsid(int ccsid) {
		this.ccsid = ccsid;
	}

	public int hashCode() {
		// Every field is mutable. A QMVO changed while it is a hash key is no longer found under
		// its old hash.
		int result = 31 + ((hostName == null) ? 0 : hostName.hashCode());
		result = 31 * result + ((channelName == null) ? 0 : channelName.hashCode());
		result = 31 * result + port;
		result = 31 * result + ((qmName == null) ? 0 : qmName.hashCode());
		return 31 * result + ccsid;
	}

	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (!(obj instanceof QMVO))
			return false;
		QMVO other = (QMVO) obj;
		// These must be the same five fields that hashCode uses. A null field equals only a null
		// field.
		return port == other.port && ccsid == other.ccsid
				&& (hostName == null ? other.hostName == null : hostName.equals(other.hostName))
				&& (channelName == null ? other.channelName == null : channelName.equals(other.channelName))
				&& (qmName == null ? other.qmName == null : qmName.equals(other.qmName));
	}
}
