/* Stand-in for the IBM MQ JMS client's JmsSessionImpl (host class): a session on a queue manager of the MQ stand-in. */
package com.ibm.msg.client.jms.internal;

import javax.jms.Destination;

import com.ibm.mq.MQQueueManager;
import com.ibm.mq.jms.MQQueue;

public class JmsSessionImpl extends JmsPropertyContextImpl
{
	final MQQueueManager fQueueManager;

	public JmsSessionImpl(MQQueueManager queueManager)
	{
		fQueueManager = queueManager;
	}

	private final com.ibm.msg.client.wmq.internal.WMQSession fProviderSession = new com.ibm.msg.client.wmq.internal.WMQSession();

	public com.ibm.msg.client.wmq.internal.WMQSession getProviderSession()
	{
		return fProviderSession;
	}

	public MQQueue createQueue(String queueName)
	{
		return new MQQueue(queueName);
	}

	public JmsTextMessageImpl createTextMessage()
	{
		return new JmsTextMessageImpl();
	}

	public JmsMessageProducerImpl createProducer(Destination destination)
	{
		return new JmsMessageProducerImpl(this, destination);
	}

	/** A queue's consumer is a queue receiver. */
	public JmsMessageConsumerImpl createConsumer(Destination destination)
	{
		if (destination instanceof javax.jms.Queue)
		{
			return new JmsQueueReceiverImpl(this, (javax.jms.Queue) destination);
		}
		return new JmsMessageConsumerImpl(this, destination);
	}
}
