/* Stand-in for the IBM MQ JMS client's MQMessageConsumer (host class): the application's consumer; receives through its common consumer. */
package com.ibm.mq.jms;

import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageListener;

import com.ibm.msg.client.jms.internal.JmsMessageConsumerImpl;

public class MQMessageConsumer extends MQRoot
{
	private JmsMessageConsumerImpl commonConsumer;

	MQMessageConsumer(JmsMessageConsumerImpl commonConsumer)
	{
		this.commonConsumer = commonConsumer;
	}

	public Message receive(long timeout) throws JMSException
	{
		return commonConsumer.receive(timeout);
	}

	public Message receiveNoWait() throws JMSException
	{
		return commonConsumer.receive(-1L);
	}

	/** Hands this consumer's messages to an application listener. */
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
