/* Stand-in for the IBM MQ JMS client's MQMessageProducer (host class): the application's producer; sends through its common producer. */
package com.ibm.mq.jms;

import javax.jms.JMSException;
import javax.jms.Message;

import com.ibm.msg.client.jms.internal.JmsMessageProducerImpl;

public class MQMessageProducer extends MQRoot
{
	private JmsMessageProducerImpl commonProducer;

	MQMessageProducer(JmsMessageProducerImpl commonProducer)
	{
		this.commonProducer = commonProducer;
	}

	public void send(Message message) throws JMSException
	{
		commonProducer.send(message, 2, 4, 0L);
	}
}
