package com.dorratra.powerpack.websphereMQ.agent.extensions.nameformatter.utils;

/**
 * this class represents the queue and its related information. Queue has queue
 * name,ccsid,queueType,isDynamic,queueDefinitionType.
 * 
 * 
 */
public final class QueueVO {

	// queue definition type predefined.
	public static int QUEUETYPE_PREDEFINED = 1;

	/**
	 * Same value as QUEUETYPE_PREDEFINED; the first is a definition type, this one a queue type.
	 */
	public static int QUEUETYPE_LOCAL = 1;

	public static int QUEUETYPE_MODEL = 2;

	public static int QUEUETYPE_ALIAS = 3;

	public static int QUEUETYPE_REMOTE = 6;

	public static int QUEUETYPE_CLUSTER = 7;

	// queue Definition type temporary dynamic.
	public static int QUEUEDEFTYPE_TEMPORARY_DYNAMIC = 3;

	// queue Definition type permanent dynamic.
	public static int QUEUETYPE_PERMANENT_DYNAMIC = 2;

	// queue name for which this qvalue is related to.
	private String queueName = null;

	// contains the information weather the queue is from dynamic or not.
	private boolean isDynamic = false;

	// predefined=1
	// permanent-Dynamic=2
	// temporary-Dynamic=3
	private int queueDefinitionType = -1;

	// queue type of this q value object.
	private int queueType = -1;

	// if the type QVO is from alias then we need to maintain the baseQueueName.
	private String baseQueueName = null;

	// queue manager information of this queue.
	private QMVO qmVO = null;

	// queue type of the base queue of an alias queue.
	private int baseQueueType = -1;

	/**
	 * Only set for alias queues whose base is local; otherwise -1.
	 */
	private int baseQueueDefinitionType = -1;

	/**
	 * @return the queueName
	 */
	public String getQueueName() {
		return queueName;
	}

	/**
	 * @param queueName
	 *            the queueName to set
	 */
	public void setQueueName(String queueName) {
		this.queueName = queueName;
	}

	/**
	 * @return the hostName
	 */
	public String getHostName() {
		if (qmVO != null) {
			return qmVO.getHostName();
		} else {
			return null;
		}
	}

	/**
	 * @return the qmName
	 */
	public String getQmName() {
		if (qmVO != null) {
			return qmVO.getQMName();
		} else {
			return null;
		}
	}

	/**
	 * @return the channelName
	 */
	public String getChannelName() {
		if (qmVO != null) {
			return qmVO.getChannelName();
		} else {
			return null;
		}
	}

	/**
	 * @return the port
	 */
	public int getPort() {
		if (qmVO != null) {
			return qmVO.getPort();
		} else {
			// -1 when no queue manager info is attached, matching the port default.
			return -1;
		}
	}

	/**
	 * @return the ccsid
	 */
	public int getCCSID() {
		if (qmVO != null) {
			return qmVO.getCcsid();
		} else {
			// -1 means the CCSID is unknown.
			return -1;
		}
	}

	/**
	 * @return the isDynamic
	 */
	public boolean isDynamic() {
		return isDynamic;
	}

	/**
	 * @param isDynamic
	 *            the isDynamic to set
	 */
	public void setDynamic(boolean isDynamic) {
		this.isDynamic = isDynamic;
	}

	/**
	 * @return the queueDefinitionType
	 */
	public int getQueueDefinitionType() {
		return queueDefinitionType;
	}

	/**
	 * @param queueDefinitionType
	 *            the queueDefinitionType to set
	 */
	public void setQueueDefinitionType(int queueDefinitionType) {
		this.queueDefinitionType = queueDefinitionType;
	}

	/**
	 * @return the queueType
	 */
	public int getQueueType() {
		return queueType;
	}

	/**
	 * @param queueType
	 *            the queueType to set
	 */
	public void setQueueType(int queueType) {
		this.queueType = queueType;
	}

	/**
	 * @param qmVO
	 *            the qmVO to set
	 */
	public void setQMVO(QMVO qmVO) {
		this.qmVO = qmVO;
	}

	/**
	 * @return the baseQueueName
	 */
	public String getBaseQueueName() {
		return baseQueueName;
	}

	/**
	 * @param baseQueueName
	 *            the baseQueueName to set
	 */
	public void setBaseQueueName(String baseQueueName) {
		this.baseQueueName = baseQueueName;
	}

	/**
	 * @return the baseQueueType
	 */
	public int getBaseQueueType() {
		return baseQueueType;
	}

	/**
	 * @param baseQueueType
	 *            the baseQueueType to set
	 */
	public void setBaseQueueType(int baseQueueType) {
		this.baseQueueType = baseQueueType;
	}

	/**
	 * @return the baseQueueDefinitionType
	 */
	public int getBaseQueueDefinitionType() {
		return baseQueueDefinitionType;
	}

	/**
	 * @param baseQueueDefinitionType
	 *            the baseQueueDefinitionType to set
	 */
	public void setBaseQueueDefinitionType(int baseQueueDefinitionType) {
		this.baseQueueDefinitionType = baseQueueDefinitionType;
	}

	/**
	 * VOs are mutable; changing a field after the VO is put in a hashed collection changes its
	 * hash and equality, which also affects the contains checks on the discovery lists.
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		// Hashes every field that equals compares, so equal VOs always hash alike.
		result = prime * result + baseQueueDefinitionType;
		result = prime * result
				+ ((baseQueueName == null) ? 0 : baseQueueName.hashCode());
		result = prime * result + baseQueueType;
		// 1231 and 1237 are the values Boolean.hashCode uses for true and false.
		result = prime * result + (isDynamic ? 1231 : 1237);
		// Depends on QMVO's own hashCode; VOs with equal queue manager info hash alike only if
		// QMVO defines equality that way.
		result = prime * result + ((qmVO == null) ? 0 : qmVO.hashCode());
		result = prime * result + queueDefinitionType;
		result = prime * result
				+ ((queueName == null) ? 0 : queueName.hashCode());
		result = prime * result + queueType;
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		// Exact class match; QueueVO is final, so no subclass instance can compare equal.
		if (getClass() != obj.getClass())
			return false;
		QueueVO other = (QueueVO) obj;
		if (baseQueueDefinitionType != other.baseQueueDefinitionType)
			return false;
		if (baseQueueName == null) {
			if (other.baseQueueName != null)
				return false;
		} else if (!baseQueueName.equals(other.baseQueueName))
			return false;
		if (baseQueueType != other.baseQueueType)
			return false;
		if (isDynamic != other.isDynamic)
			return false;
		if (qmVO == null) {
			if (other.qmVO != null)
				return false;
		} else if (!qmVO.equals(other.qmVO))
			return false;
		if (queueDefinitionType != other.queueDefinitionType)
			return false;
		if (queueName == null) {
			if (other.queueName != null)
				return false;
		} else if (!queueName.equals(other.queueName))
			return false;
		if (queueType != other.queueType)
			return false;
		return true;
	}

}
