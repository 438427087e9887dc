/* Stand-in for the IBM MQ JMS client's MQSession (host class): a JMS session bound to a queue manager of the MQ stand-in (provider version 7, bindings mode, the client's default host, port and channel); it hands out queues, text messages, producers and consumers. */
package com.ibm.mq.jms;

import javax.jms.Destination;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageListener;

import com.ibm.mq.MQQueueManager;
import com.ibm.msg.client.jms.internal.JmsSessionImpl;
import com.ibm.msg.client.jms.internal.JmsTextMessageImpl;

public class MQSession extends MQRoot
{
	private final JmsSessionImpl fCommonSession;

	public MQSession(MQQueueManager queueManager)
	{
		fCommonSession = new JmsSessionImpl(queueManager);
		setStringProperty("XMSC_WMQ_PROVIDER_VERSION", "7");
		setStringProperty("XMSC_WMQ_CONNECTION_MODE", "0");
		setStringProperty("XMSC_WMQ_QUEUE_MANAGER", queueManager.name.trim());
		// These values are fixed here, while the real session takes them from the connection
		// factory that made it.
		setStringProperty("XMSC_WMQ_HOST_NAME", "localhost");
		setStringProperty("XMSC_WMQ_PORT", "1414");
		setStringProperty("XMSC_WMQ_CHANNEL", "SYSTEM.DEF.SVRCONN");
	}

	public MQQueue createQueue(String queueName)
	{
		return fCommonSession.createQueue(queueName);
	}

	public JmsTextMessageImpl createTextMessage(String text)
	{
		JmsTextMessageImpl message = fCommonSession.createTextMessage();
		message.setText(text);
		return message;
	}

	public MQMessageProducer createProducer(Destination destination)
	{
		MQMessageProducer producer = new MQMessageProducer(fCommonSession.createProducer(destination));
		producer.copyPropertiesFrom(this);
		return producer;
	}

	public MQMessageConsumer createConsumer(Destination destination)
	{
		MQMessageConsumer consumer = new MQMessageConsumer(fCommonSession.createConsumer(destination));
		consumer.copyPropertiesFrom(this);
		return consumer;
	}

	/** Hands the session's messages to an application listener. */
	class FacadeMessageListener implements MessageListener
	{
		private MessageListener listener;

		FacadeMessageListener(MessageListener listener)
		{
			this.listener = listener;
		}

		public void onMessage(Message message)
		{
			listener.onMessage(message);
		}
	}
}
