package com.dorratra.powerpack.websphereMQ.agent.extensions.tracer.discovery;

import com.dorratra.powerpack.websphereMQ.agent.extensions.nameformatter.utils.QueueVO;

import java.io.Serializable;

/**
 * One discovered queue as sent to the MQMonitor agents on the discovery queue, with the number of
 * times it was resent. Equal packets describe the same queue, whatever their sent count.
 */
public final class QueuePacket implements Serializable {

	/**
	 * Changing this makes packets serialized under the earlier value unreadable.
	 */
	private static final long serialVersionUID = 1L;

	private String qmName = null;
	private String hostName = null;
	private int port = -1;
	private String channelName = null;
	private int ccsid = -1;
	private String queueName = null;
	private int queueType = -1;
	private int queueDefinitionType = -1;
	private boolean dynamic = false;
	private String baseQueueName = null;
	private int baseQueueType = -1;
	private int baseQueueDefinitionType = -1;
	/**
	 * A new packet always starts at 0; the count is not taken from the QueueVO.
	 */
	private int sentCount = 0;

	/**
	 * The values are copied here, so later changes to the QueueVO do not reach the packet.
	 */
	public QueuePacket(QueueVO queueVO) {
		qmName = queueVO.getQmName();
		hostName = queueVO.getHostName();
		port = queueVO.getPort();
		channelName = queueVO.getChannelName();
		ccsid = queueVO.getCCSID();
		queueName = queueVO.getQueueName();
		queueType = queueVO.getQueueType();
		queueDefinitionType = queueVO.getQueueDefinitionType();
		dynamic = queueVO.isDynamic();
		baseQueueName = queueVO.getBaseQueueName();
		baseQueueType = queueVO.getBaseQueueType();
		baseQueueDefinitionType = queueVO.getBaseQueueDefinitionType();
	}

	public int getSentCount() {
		return sentCount;
	}

	public void setSentCount(int sentCount) {
		this.sentCount = sentCount;
	}

	// The queue this packet describes; sentCount is left out, so a resent packet stays the same map key.
	private String describeQueue() {
		// Every field that identifies the queue must appear here, because equals and hashCode rely
		// on this text alone.
		return "host=" + hostName + " port=" + port + " channel=" + channelName + " ccsid=" + ccsid
				+ " qm=" + qmName + " queue=" + queueName + " type=" + queueType + " definitionType=" + queueDefinitionType
				+ " dynamic=" + dynamic + " baseQueue=" + baseQueueName + " baseType=" + baseQueueType
				+ " baseDefinitionType=" + baseQueueDefinitionType;
	}

	public String toString() {
		return "QueuePacket[" + describeQueue() + " sentCount=" + sentCount + "]";
	}

	public int hashCode() {
		// This is built from the same text as equals, so equal packets hash alike. A new string is
		// made on each call.
		return describeQueue().hashCode();
	}

	public boolean equals(Object obj) {
		// Packets that differ only in sentCount are equal.
		return obj instanceof QueuePacket && describeQueue().equals(((QueuePacket) obj).describeQueue());
	}
}
