/* Stand-in for the IBM MQ client's MQMD (host class): the message descriptor fields. */
package com.ibm.mq;

import java.util.GregorianCalendar;

public class MQMD
{
	public int report = 0;
	public int messageType = 8;
	public int expiry = -1;
	public int feedback = 0;
	public String format = "        ";
	public int priority = -1;
	public int persistence = 2;
	public byte[] messageId = new byte[24];
	public byte[] correlationId = new byte[24];
	public String replyToQueueName = "";
	public String userId = "";
	public GregorianCalendar putDateTime = null;
}
