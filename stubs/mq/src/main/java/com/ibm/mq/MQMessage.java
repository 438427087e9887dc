/* Stand-in for the IBM MQ client's MQMessage (host class): descriptor, text body and message properties, in memory. */
package com.ibm.mq;

import java.util.Hashtable;

public class MQMessage extends MQMD
{
	private StringBuilder fData = new StringBuilder();
	private int fDataOffset = 0;
	private Hashtable properties = new Hashtable();

	public void writeString(String text)
	{
		fData.replace(fDataOffset, Math.min(fData.length(), fDataOffset + text.length()), text);
		fDataOffset += text.length();
	}

	public String readString(int length)
	{
		// Gives fewer characters at the body's end; MQ's readString throws EOFException.
		String text = fData.substring(fDataOffset, Math.min(fData.length(), fDataOffset + length));
		fDataOffset += text.length();
		return text;
	}

	/** The text up to the next line end or the end of the body. */
	public String readLine()
	{
		int end = fData.indexOf("\n", fDataOffset);
		String line = fData.substring(fDataOffset, end < 0 ? fData.length() : end);
		fDataOffset = end < 0 ? fData.length() : end + 1;
		return line;
	}

	/** Writes the object serialized, one body character per byte. */
	public void writeObject(Object object) throws java.io.IOException
	{
		java.io.ByteArrayOutputStream bytes = new java.io.ByteArrayOutputStream();
		java.io.ObjectOutputStream out = new java.io.ObjectOutputStream(bytes);
		out.writeObject(object);
		out.close();
		writeString(new String(bytes.toByteArray(), "ISO-8859-1"));
	}

	/** Reads an object that writeObject wrote, from the rest of the body. */
	public Object readObject() throws java.io.IOException, ClassNotFoundException
	{
		byte[] bytes = readString(getDataLength()).getBytes("ISO-8859-1");
		return new java.io.ObjectInputStream(new java.io.ByteArrayInputStream(bytes)).readObject();
	}

	public int getDataLength()
	{
		return fData.length() - fDataOffset;
	}

	public int getMessageLength()
	{
		// Counts characters; MQ counts bytes in the message's character set.
		return fData.length();
	}

	public void setDataOffset(int offset)
	{
		fDataOffset = offset;
	}

	/** Fails with reason 2471 (property not available) when the message has no such property. */
	public String getStringProperty(String name) throws MQException
	{
		Object value = properties.get(name);
		if (value == null)
		{
			throw new MQException(2, 2471, this);
		}
		return value.toString();
	}

	public void setStringProperty(String name, String value) throws MQException
	{
		properties.put(name, value);
	}

	/** Fails with reason 2471 (property not available) when the message has no such property. */
	public Object getObjectProperty(String name) throws MQException
	{
		Object value = properties.get(name);
		if (value == null)
		{
			throw new MQException(2, 2471, this);
		}
		return value;
	}

	public void setObjectProperty(String name, Object value) throws MQException
	{
		properties.put(name, value);
	}

	/** Names of the message's properties ('%' alone matches all). */
	public java.util.Enumeration<String> getPropertyNames(String name) throws MQException
	{
		java.util.Vector<String> names = new java.util.Vector<String>();
		for (Object key : properties.keySet())
		{
			// Exact name or '%' alone only; MQ also takes a trailing '%' as prefix wildcard.
			if ("%".equals(name) || name.equals(key))
			{
				names.add((String) key);
			}
		}
		return names.elements();
	}

	public void deleteProperty(String name) throws MQException
	{
		properties.remove(name);
	}

	/** A copy as a queue keeps it: descriptor, body and properties. */
	MQMessage copy()
	{
		MQMessage copy = new MQMessage();
		copy.copyFrom(this);
		return copy;
	}

	void copyFrom(MQMessage other)
	{
		report = other.report;
		messageType = other.messageType;
		expiry = other.expiry;
		feedback = other.feedback;
		format = other.format;
		priority = other.priority;
		persistence = other.persistence;
		messageId = other.messageId.clone();
		correlationId = other.correlationId.clone();
		replyToQueueName = other.replyToQueueName;
		userId = other.userId;
		putDateTime = other.putDateTime;
		fData = new StringBuilder(other.fData);
		fDataOffset = 0;
		properties = new Hashtable(other.properties);
	}
}
