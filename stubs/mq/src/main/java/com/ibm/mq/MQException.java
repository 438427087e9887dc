/* Stand-in for the IBM MQ client's MQException (host class): completion and reason code of a failed MQ call. */
package com.ibm.mq;

public class MQException extends Exception
{
	public int completionCode;
	public int reasonCode;

	public MQException(int completionCode, int reasonCode, Object source)
	{
		super("MQ call failed: completion code " + completionCode + ", reason " + reasonCode);
		this.completionCode = completionCode;
		this.reasonCode = reasonCode;
	}
}
