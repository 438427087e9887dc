/* Stand-in for the IBM MQ JMS client's JmsMessageImpl (host class): a JMS message's header fields and properties. */
package com.ibm.msg.client.jms.internal;

import java.util.Enumeration;

import javax.jms.Destination;
import javax.jms.JMSException;
import javax.jms.Message;

public class JmsMessageImpl extends JmsPropertyContextImpl implements Message
{
	/**
	 * No setter checks this flag, so properties of a received message stay writable here; under
	 * JMS, setting them throws MessageNotWriteableException.
	 */
	private boolean propertiesReadOnly = false;
	private String fMessageId;
	private String fCorrelationId;
	private Destination fReplyTo;
	private Destination fDestination;
	private int fDeliveryMode = 2;
	private int fPriority = 4;
	private long fExpiration;
	private long fTimestamp;
	private long fDeliveryTime;
	private String fType;
	private boolean fRedelivered;

	public String getJMSMessageID() { return fMessageId; }
	public void setJMSMessageID(String id) { fMessageId = id; }
	public long getJMSTimestamp() { return fTimestamp; }
	public void setJMSTimestamp(long timestamp) { fTimestamp = timestamp; }
	public byte[] getJMSCorrelationIDAsBytes() { return fCorrelationId == null ? null : fCorrelationId.getBytes(); }
	public void setJMSCorrelationIDAsBytes(byte[] correlationId) { fCorrelationId = new String(correlationId); }
	public String getJMSCorrelationID() { return fCorrelationId; }
	public void setJMSCorrelationID(String correlationId) { fCorrelationId = correlationId; }
	public Destination getJMSReplyTo() { return fReplyTo; }
	public void setJMSReplyTo(Destination replyTo) { fReplyTo = replyTo; }
	public Destination getJMSDestination() { return fDestination; }
	public void setJMSDestination(Destination destination) { fDestination = destination; }
	public int getJMSDeliveryMode() { return fDeliveryMode; }
	public void setJMSDeliveryMode(int deliveryMode) { fDeliveryMode = deliveryMode; }
	public boolean getJMSRedelivered() { return fRedelivered; }
	public void setJMSRedelivered(boolean redelivered) { fRedelivered = redelivered; }
	public String getJMSType() { return fType; }
	public void setJMSType(String type) { fType = type; }
	public long getJMSExpiration() { return fExpiration; }
	public void setJMSExpiration(long expiration) { fExpiration = expiration; }
	public long getJMSDeliveryTime() { return fDeliveryTime; }
	public void setJMSDeliveryTime(long deliveryTime) { fDeliveryTime = deliveryTime; }
	public int getJMSPriority() { return fPriority; }
	public void setJMSPriority(int priority) { fPriority = priority; }
	public byte getByteProperty(String name) { return Byte.parseByte(getStringProperty(name)); }
	public void setByteProperty(String name, byte value) { setObjectProperty(name, Byte.valueOf(value)); }
	public short getShortProperty(String name) { return Short.parseShort(getStringProperty(name)); }
	public void setShortProperty(String name, short value) { setObjectProperty(name, Short.valueOf(value)); }
	public long getLongProperty(String name) { return Long.parseLong(getStringProperty(name)); }
	public void setLongProperty(String name, long value) { setObjectProperty(name, Long.valueOf(value)); }
	public float getFloatProperty(String name) { return Float.parseFloat(getStringProperty(name)); }
	public void setFloatProperty(String name, float value) { setObjectProperty(name, Float.valueOf(value)); }
	public double getDoubleProperty(String name) { return Double.parseDouble(getStringProperty(name)); }
	public void setDoubleProperty(String name, double value) { setObjectProperty(name, Double.valueOf(value)); }
	/**
	 * Does nothing here; under JMS it acknowledges the session's consumed messages.
	 */
	public void acknowledge() throws JMSException { }
	/**
	 * Leaves the body as it is, where JMS empties it.
	 */
	public void clearBody() throws JMSException { }
	/**
	 * Always null in this stub; JMS returns the body as the given type.
	 */
	public <T> T getBody(Class<T> type) throws JMSException { return null; }
	/**
	 * Always false here, unlike JMS, which checks the body against the type.
	 */
	public boolean isBodyAssignableTo(Class type) throws JMSException { return false; }
}
