/* Stand-in for the IBM MQ JMS client's WMQSession (host class): the MQ provider's side of a JMS session. */
package com.ibm.msg.client.wmq.internal;

public class WMQSession
{
}
