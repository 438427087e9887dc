/* Stand-in for the IBM MQ client's MQMsg2 (host class): message descriptor reached through accessors. */
package com.ibm.mq;

public class MQMsg2
{
	private final MQMD fDescriptor = new MQMD();

	public byte[] getMessageId() { return fDescriptor.messageId; }
	public byte[] getCorrelationId() { return fDescriptor.correlationId; }
	public String getReplyToQueueName() { return fDescriptor.replyToQueueName; }
	public void setReplyToQueueName(String name) { fDescriptor.replyToQueueName = name; }
	public int getReport() { return fDescriptor.report; }
	public void setReport(int report) { fDescriptor.report = report; }
	public String getUserId() { return fDescriptor.userId; }
	public void setUserId(String userId) { fDescriptor.userId = userId; }
	public int getPersistence() { return fDescriptor.persistence; }
	public int getPriority() { return fDescriptor.priority; }
	public int getExpiry() { return fDescriptor.expiry; }
	public long getPutTimeMillis() { return fDescriptor.putDateTime == null ? 0L : fDescriptor.putDateTime.getTimeInMillis(); }
	public int getFeedback() { return fDescriptor.feedback; }
	public void setFeedback(int feedback) { fDescriptor.feedback = feedback; }
	public int getMessageType() { return fDescriptor.messageType; }
}
