/* Stand-in for the IBM MQ client's MQEnvironment (host class): the client connection settings a new queue manager connection takes. No network is used: the queue managers are in memory. */
package com.ibm.mq;

import java.util.Hashtable;

public class MQEnvironment
{
	public static String hostname = null;
	public static int port = 1414;
	public static String channel = "";
	public static Hashtable properties = new Hashtable();
}
