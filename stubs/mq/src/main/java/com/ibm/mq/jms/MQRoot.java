/* Stand-in for the IBM MQ JMS client's MQRoot (host class): base of the JMS facade objects, with their connection properties (XMSC_WMQ_*). */
package com.ibm.mq.jms;

import com.ibm.msg.client.jms.internal.JmsPropertyContextImpl;

public class MQRoot extends JmsPropertyContextImpl
{
	void copyPropertiesFrom(MQRoot other)
	{
		for (java.util.Enumeration names = other.getPropertyNames(); names.hasMoreElements();)
		{
			String name = (String) names.nextElement();
			setObjectProperty(name, other.getObjectProperty(name));
		}
	}
}
