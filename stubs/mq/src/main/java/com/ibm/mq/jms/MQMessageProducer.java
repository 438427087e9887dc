package com.ibm.mq.jms;

import javax.jms.Destination;
import javax.jms.JMSException;
import javax.jms.Message;

import com.ibm.msg.client.jms.internal.JmsMessageProducerImpl;

/* Stand-in for the IBM MQ JMS client's MQMessageProducer (host class): the application's producer; sends through its
   common producer. */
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

	public void send(Message message, int deliveryMode, int priority, long timeToLive) throws JMSException
	{
		commonProducer.send(message, deliveryMode, priority, timeToLive);
	}

	public void send(Destination destination, Message message) throws JMSException
	{
		commonProducer.send(destination, message, 2, 4, 0L);
	}

	public void send(Destination destination, Message message, int deliveryMode, int priority, long timeToLive) throws JMSException
	{
		commonProducer.send(destination, message, deliveryMode, priority, timeToLive);
	}
}
