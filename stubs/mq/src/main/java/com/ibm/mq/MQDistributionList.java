package com.ibm.mq;

/* Stand-in for the IBM MQ client's MQDistributionList (host class): puts one message to each of its queues. */
public class MQDistributionList extends MQManagedObject
{
	private MQQueueManager mgr;
	private MQDistributionListItem[] items;

	public MQDistributionList(MQQueueManager qMgr, MQDistributionListItem[] litems, int openOptions, String alternateUserId) throws MQException
	{
		mgr = qMgr;
		items = litems;
		this.openOptions = openOptions;
	}

	public void put(MQMessage message, MQPutMessageOptions putMessageOptions) throws MQException
	{
		for (MQDistributionListItem item : items)
		{
			message.messageId = new byte[24];
			mgr.accessQueue(item.queueName, 16).put(message, putMessageOptions);
			item.messageId = message.messageId.clone();
			item.correlationId = message.correlationId.clone();
		}
	}
}
