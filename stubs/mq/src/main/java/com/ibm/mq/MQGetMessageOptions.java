/* Stand-in for the IBM MQ client's MQGetMessageOptions (host class). */
package com.ibm.mq;

public class MQGetMessageOptions
{
	public int options = 0;
	/** Milliseconds a get with option MQGMO_WAIT (1) waits for a matching message; -1 waits without limit. */
	public int waitInterval = 0;
}
