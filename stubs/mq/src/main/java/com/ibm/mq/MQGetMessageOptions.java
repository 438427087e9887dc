package com.ibm.mq;

/* Stand-in for the IBM MQ client's MQGetMessageOptions (host class). */
public class MQGetMessageOptions
{
	public int options = 0;
	public int matchOptions = 3;
	/** Milliseconds a get with option MQGMO_WAIT (1) waits for a matching message; -1 waits without limit. */
	public int waitInterval = 0;
}
