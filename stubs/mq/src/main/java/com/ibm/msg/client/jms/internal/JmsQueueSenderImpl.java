/* Stand-in for the IBM MQ JMS client's JmsQueueSenderImpl (host class): a producer for one queue. */
package com.ibm.msg.client.jms.internal;

import javax.jms.Queue;

public class JmsQueueSenderImpl extends JmsMessageProducerImpl
{
	private Queue queue;

	JmsQueueSenderImpl(JmsSessionImpl session, Queue queue)
	{
		super(session, queue);
		this.queue = queue;
	}
}
