package com.ibm.mq;

/* Stand-in for the IBM MQ client's MQGetMessageOptions (host class). */
public class MQGetMessageOptions
{
	public int options = 0;
	public int matchOptions = 3;
}
