/* Stand-in for the IBM MQ client's MQPutMessageOptions (host class). */
package com.ibm.mq;

public class MQPutMessageOptions
{
	public int options = 0;
	public int recordFields = 0;
}
