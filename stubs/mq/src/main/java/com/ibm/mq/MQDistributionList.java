/* Stand-in for the IBM MQ client's MQDistributionList (host class): the destinations of one queue manager a message goes to. */
package com.ibm.mq;

public class MQDistributionList extends MQManagedObject
{
	private MQQueueManager mgr;
	private MQDistributionListItem[] items;

	public MQDistributionList(MQQueueManager qMgr, MQDistributionListItem[] litems, int openOptions, String alternateUserId) throws MQException
	{
		// Only stores; MQ opens the list.
		mgr = qMgr;
		items = litems;
		this.openOptions = openOptions;
	}
}
