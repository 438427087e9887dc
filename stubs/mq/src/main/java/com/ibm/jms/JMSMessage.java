/* Stand-in for the IBM MQ JMS client's JMSMessage (host class): the older facade over a message implementation. */
package com.ibm.jms;

import javax.jms.Destination;
import javax.jms.JMSException;

import com.ibm.msg.client.jms.internal.JmsMessageImpl;

public class JMSMessage
{
	private JmsMessageImpl delegateMsg;
	private boolean propertiesReadOnly;

	public JMSMessage(JmsMessageImpl delegate)
	{
		delegateMsg = delegate;
	}

	public String getJMSMessageID() throws JMSException { return delegateMsg.getJMSMessageID(); }
	public void setJMSMessageID(String id) throws JMSException { delegateMsg.setJMSMessageID(id); }
	public String getJMSCorrelationID() throws JMSException { return delegateMsg.getJMSCorrelationID(); }
	public void setJMSCorrelationID(String id) throws JMSException { delegateMsg.setJMSCorrelationID(id); }
	public int getJMSDeliveryMode() throws JMSException { return delegateMsg.getJMSDeliveryMode(); }
	public void setJMSDeliveryMode(int mode) throws JMSException { delegateMsg.setJMSDeliveryMode(mode); }
	public int getJMSPriority() throws JMSException { return delegateMsg.getJMSPriority(); }
	public void setJMSPriority(int priority) throws JMSException { delegateMsg.setJMSPriority(priority); }
	public long getJMSExpiration() throws JMSException { return delegateMsg.getJMSExpiration(); }
	public void setJMSExpiration(long expiration) throws JMSException { delegateMsg.setJMSExpiration(expiration); }
	public long getJMSTimestamp() throws JMSException { return delegateMsg.getJMSTimestamp(); }
	public void setJMSTimestamp(long timestamp) throws JMSException { delegateMsg.setJMSTimestamp(timestamp); }
	public int getIntProperty(String name) throws JMSException { return delegateMsg.getIntProperty(name); }
	public void setIntProperty(String name, int value) throws JMSException { delegateMsg.setIntProperty(name, value); }
	public String getStringProperty(String name) throws JMSException { return delegateMsg.getStringProperty(name); }
	public void setStringProperty(String name, String value) throws JMSException { delegateMsg.setStringProperty(name, value); }
	public Destination getJMSReplyTo() throws JMSException { return delegateMsg.getJMSReplyTo(); }
	public void setJMSReplyTo(Destination replyTo) throws JMSException { delegateMsg.setJMSReplyTo(replyTo); }
}
