/* Stand-in for the IBM MQ JMS client's JmsDestinationImpl (host class): a named destination with its properties. */
package com.ibm.msg.client.jms.admin;

import javax.jms.Destination;

import com.ibm.msg.client.jms.internal.JmsPropertyContextImpl;

public class JmsDestinationImpl extends JmsPropertyContextImpl implements Destination
{
	private final String fName;

	public JmsDestinationImpl(String name)
	{
		fName = name;
	}

	private String getName()
	{
		return fName;
	}

	public String getQueueName()
	{
		return fName;
	}

	public String toString()
	{
		return "queue:///" + fName;
	}
}
