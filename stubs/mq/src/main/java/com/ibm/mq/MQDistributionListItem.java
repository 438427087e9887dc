package com.ibm.mq;

/* Stand-in for the IBM MQ client's MQDistributionListItem (host class): one destination of a distribution list. */
public class MQDistributionListItem extends MQMessageTracker
{
	public String queueName = "";
	public String queueManagerName = "";
}
