/* Stand-in for the IBM MQ client's MQManagedConnectionJ11 (host class): a queue manager connection and its properties. */
package com.ibm.mq;

import java.util.Hashtable;

public class MQManagedConnectionJ11
{
	private Hashtable properties;

	MQManagedConnectionJ11(Hashtable properties)
	{
		this.properties = properties;
	}
}
