/* Stand-in for the IBM MQ JMS client's JmsMessageConsumerImpl (host class): takes the next MQ message of its destination queue as a JMS text message (null when there is none within the wait). */
package com.ibm.msg.client.jms.internal;

import java.util.Enumeration;

import javax.jms.Destination;
import javax.jms.JMSException;
import javax.jms.Message;

import com.ibm.mq.MQException;
import com.ibm.mq.MQGetMessageOptions;
import com.ibm.mq.MQMessage;
import com.ibm.mq.jms.MQQueue;
import com.ibm.msg.client.jms.admin.JmsDestinationImpl;

/**
 * Every message comes back as a text message in this stub, while the IBM client picks the JMS
 * message type from the MQ message's format and headers.
 */
public class JmsMessageConsumerImpl extends JmsPropertyContextImpl
{
	private JmsSessionImpl session;
	private Destination destination;

	JmsMessageConsumerImpl(JmsSessionImpl session, Destination destination)
	{
		this.session = session;
		this.destination = destination;
	}

	public Message receive(long timeout) throws JMSException
	{
		MQMessage mq = new MQMessage();
		MQGetMessageOptions options = new MQGetMessageOptions();
		if (timeout >= 0)
		{
			options.options = 1;
			options.waitInterval = timeout == 0 ? -1 : (int) timeout;
		}
		try
		{
			session.fQueueManager.accessQueue(((JmsDestinationImpl) destination).getQueueName(), 1).get(mq, options);
			JmsTextMessageImpl jms = new JmsTextMessageImpl();
			jms.setText(mq.readString(mq.getDataLength()));
			for (Enumeration<String> names = mq.getPropertyNames("%"); names.hasMoreElements();)
			{
				String name = names.nextElement();
				jms.setObjectProperty(name, mq.getObjectProperty(name));
			}
			jms.setJMSMessageID(JmsIds.toId(mq.messageId));
			if (!JmsIds.isZero(mq.correlationId))
			{
				jms.setJMSCorrelationID(JmsIds.toId(mq.correlationId));
			}
			if (mq.replyToQueueName != null && mq.replyToQueueName.trim().length() > 0)
			{
				jms.setJMSReplyTo(new MQQueue(mq.replyToQueueName.trim()));
			}
			jms.setJMSDestination(destination);
			jms.setJMSTimestamp(mq.putDateTime.getTimeInMillis());
			return jms;
		}
		catch (MQException e)
		{
			if (e.reasonCode == 2033)
			{
				return null;
			}
			JMSException failure = new JMSException(e.getMessage(), String.valueOf(e.reasonCode));
			failure.setLinkedException(e);
			throw failure;
		}
	}
}
