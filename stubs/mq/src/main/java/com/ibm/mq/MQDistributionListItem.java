/* Stand-in for the IBM MQ client's MQDistributionListItem (host class): one destination of a distribution list. */
package com.ibm.mq;

public class MQDistributionListItem extends MQMessageTracker
{
	public String queueName = "";
	public String queueManagerName = "";
}
