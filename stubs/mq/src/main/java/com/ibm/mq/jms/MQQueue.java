/* Stand-in for the IBM MQ JMS client's MQQueue (host class): a queue of the session's queue manager. */
package com.ibm.mq.jms;

import javax.jms.Queue;

import com.ibm.msg.client.jms.admin.JmsDestinationImpl;

public class MQQueue extends JmsDestinationImpl implements Queue
{
	public MQQueue(String queueName)
	{
		super(queueName);
	}

	public String getBaseQueueName()
	{
		return getQueueName();
	}

	/** The queue manager named with the queue; empty: the session's own. */
	public String getBaseQueueManagerName()
	{
		return "";
	}
}
