/* Stand-in for the IBM MQ client's MQDestination (host class): a destination; reason holds the last call's reason code. */
package com.ibm.mq;

public class MQDestination extends MQManagedObject
{
	private Pint reason = new Pint();

	void setReason(int reasonCode)
	{
		reason.x = reasonCode;
	}
}
