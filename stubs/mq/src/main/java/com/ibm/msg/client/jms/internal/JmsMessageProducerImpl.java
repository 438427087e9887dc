/* Stand-in for the IBM MQ JMS client's JmsMessageProducerImpl (host class): sends a JMS message as an MQ message (text body, properties, correlation id, reply-to queue) to its destination queue; the message then carries the MQ message id as "ID:" and 48 hex digits. */
package com.ibm.msg.client.jms.internal;

import java.util.Enumeration;

import javax.jms.Destination;
import javax.jms.JMSException;
import javax.jms.Message;

import com.ibm.mq.MQException;
import com.ibm.mq.MQMessage;
import com.ibm.msg.client.jms.admin.JmsDestinationImpl;

public class JmsMessageProducerImpl extends JmsPropertyContextImpl
{
	private JmsSessionImpl session;
	private Destination destination;

	JmsMessageProducerImpl(JmsSessionImpl session, Destination destination)
	{
		this.session = session;
		this.destination = destination;
	}

	public void send(Message message, int deliveryMode, int priority, long timeToLive) throws JMSException
	{
		try
		{
			JmsMessageImpl jms = (JmsMessageImpl) message;
			MQMessage mq = new MQMessage();
			// Only a text body is written, so other message types go out empty here, where the IBM
			// client writes each type's body.
			if (jms instanceof JmsTextMessageImpl && ((JmsTextMessageImpl) jms).getText() != null)
			{
				mq.writeString(((JmsTextMessageImpl) jms).getText());
			}
			for (Enumeration names = jms.getPropertyNames(); names.hasMoreElements();)
			{
				String name = (String) names.nextElement();
				mq.setObjectProperty(name, jms.getObjectProperty(name));
			}
			if (jms.getJMSCorrelationID() != null)
			{
				mq.correlationId = JmsIds.toBytes(jms.getJMSCorrelationID());
			}
			if (jms.getJMSReplyTo() != null)
			{
				mq.replyToQueueName = ((JmsDestinationImpl) jms.getJMSReplyTo()).getQueueName();
			}
			mq.persistence = deliveryMode == 2 ? 1 : 0;
			mq.priority = priority;
			mq.expiry = timeToLive > 0 ? (int) (timeToLive / 100) : -1;
			session.fQueueManager.accessQueue(((JmsDestinationImpl) destination).getQueueName(), 16).put(mq);
			jms.setJMSMessageID(JmsIds.toId(mq.messageId));
			jms.setJMSTimestamp(mq.putDateTime.getTimeInMillis());
			jms.setJMSDestination(destination);
			jms.setJMSDeliveryMode(deliveryMode);
			jms.setJMSPriority(priority);
			jms.setJMSExpiration(timeToLive > 0 ? jms.getJMSTimestamp() + timeToLive : 0);
		}
		catch (MQException e)
		{
			JMSException failure = new JMSException(e.getMessage(), String.valueOf(e.reasonCode));
			failure.setLinkedException(e);
			throw failure;
		}
	}

	/**
	 * Does nothing here; under JMS, later sends on a closed producer throw.
	 */
	public void close() throws JMSException
	{
	}
}
