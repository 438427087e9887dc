/* Stand-in for the IBM MQ JMS client's JmsPropertyContextImpl (host class): named properties kept in memory. */
package com.ibm.msg.client.jms.internal;

import java.util.HashMap;
import java.util.Map;

public class JmsPropertyContextImpl
{
	private final Map<String, Object> fProperties = new HashMap<String, Object>();

	public Object getObjectProperty(String name)
	{
		return fProperties.get(name);
	}

	public void setObjectProperty(String name, Object value)
	{
		fProperties.put(name, value);
	}

	public String getStringProperty(String name)
	{
		Object value = fProperties.get(name);
		return value == null ? null : value.toString();
	}

	public void setStringProperty(String name, String value)
	{
		fProperties.put(name, value);
	}

	/** An absent property reads as 0. */
	public int getIntProperty(String name)
	{
		// An absent name gives 0 here, while JMS reads an absent property as int by throwing
		// NumberFormatException.
		Object value = fProperties.get(name);
		return value == null ? 0 : Integer.parseInt(value.toString());
	}

	public void setIntProperty(String name, int value)
	{
		fProperties.put(name, Integer.valueOf(value));
	}

	public boolean getBooleanProperty(String name)
	{
		return Boolean.parseBoolean(String.valueOf(fProperties.get(name)));
	}

	public void setBooleanProperty(String name, boolean value)
	{
		fProperties.put(name, Boolean.valueOf(value));
	}

	public boolean propertyExists(String name)
	{
		return fProperties.containsKey(name);
	}

	public void clearProperties()
	{
		fProperties.clear();
	}

	public java.util.Enumeration getPropertyNames()
	{
		return java.util.Collections.enumeration(new java.util.ArrayList<String>(fProperties.keySet()));
	}
}
