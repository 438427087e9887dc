package com.ibm.msg.client.wmq.internal;

/* Stand-in for the IBM MQ JMS client's WMQSession (host class): the MQ provider's side of a JMS session. */
public class WMQSession
{
}
