/* Stand-in for the IBM MQ client's MQMessageTracker (host class): ids of a message put to one destination. */
package com.ibm.mq;

public class MQMessageTracker
{
	public byte[] messageId = new byte[24];
	public byte[] correlationId = new byte[24];
}
