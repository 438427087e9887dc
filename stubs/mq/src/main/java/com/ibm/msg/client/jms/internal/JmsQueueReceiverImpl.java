/* Stand-in for the IBM MQ JMS client's JmsQueueReceiverImpl (host class): a consumer of one queue. */
package com.ibm.msg.client.jms.internal;

import javax.jms.Queue;

public class JmsQueueReceiverImpl extends JmsMessageConsumerImpl
{
	private Queue queue;

	JmsQueueReceiverImpl(JmsSessionImpl session, Queue queue)
	{
		super(session, queue);
		this.queue = queue;
	}
}
