/*
 * Holds the state of one distribution list: a queue manager object and its name, the list of
 * target queues, three per-item lookups (queue object, queue name and remote queue manager name),
 * and the raw item array. The getters return the live list, maps and array rather than copies, so
 * any change made through them alters this object directly.
 */
package com.dorratra.powerpack.websphereMQ.agent.extensions.tracer;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

public class MQDistributionListVO 
{
    private Object qmr = null;
	/**
	 * Starts as an empty string, not null, so callers see "" until setQueueManagerName is called.
	 */
	private String queueManagerName = "";
	/**
	 * An ArrayList, so the same queue can be added twice, and removeDistributionQueue drops only
	 * the first equal entry.
	 */
	private List distributionQueues = new ArrayList();
	/**
	 * The three item maps are WeakHashMaps keyed by the distribution item, so an entry disappears
	 * once nothing else holds a strong reference to its item; keys are matched by equals and
	 * hashCode.
	 */
	private Map distributionItemQueues = new WeakHashMap();
	private Map distributionItemQueueNames = new WeakHashMap();
	private Map distributionItemRemoteQMNames = new WeakHashMap();
	/**
	 * Stays null until setDistributionListItems is called, and the getter then returns the same
	 * array that was passed in.
	 */
	private Object[] distributionListItems = null;


	public Object getQueueManager()
	{
		return qmr;
	}
	public String getQueueManagerName()
	{
		return queueManagerName;
	}
	public Map getDistributionItemQueues()
	{
		return distributionItemQueues;
	}
	public List getDistributionQueues()
	{
		return distributionQueues;
	}
	public void addDistributionQueue(Object distributionQueue)
	{
		distributionQueues.add(distributionQueue);
	}
	public void removeDistributionQueue(Object distributionQueue)
	{
		distributionQueues.remove(distributionQueue);
	}
	public Map getDistributionItemQueueNames()
	{
		return distributionItemQueueNames;
	}
	public Object getDistributionItemQueueName(Object distributionItem)
	{
		return distributionItemQueueNames.get(distributionItem);
	}
	public void addDistributionItemQueueName(Object distributionItem, Object queueName)
	{
		distributionItemQueueNames.put(distributionItem, queueName);
	}
	public void removeDistributionItemQueueName(Object distributionItem)
	{
		distributionItemQueueNames.remove(distributionItem);
	}
	public Map getDistributionItemRemoteQMNames()
	{
		return distributionItemRemoteQMNames;
	}
	public Object getDistributionItemRemoteQMName(Object distributionItem)
	{
		return distributionItemRemoteQMNames.get(distributionItem);
	}
	public void addDistributionItemRemoteQMName(Object distributionItem, Object remoteQMName)
	{
		distributionItemRemoteQMNames.put(distributionItem, remoteQMName);
	}
	public void removeDistributionItemRemoteQMName(Object distributionItem)
	{
		distributionItemRemoteQMNames.remove(distributionItem);
	}
	public Object getDistributionItemQueue(Object distributionItem)
	{
		return distributionItemQueues.get(distributionItem);
	}
	public void addDistributionItemQueue(Object distributionItem, Object distributionItemQueue)
	{
		distributionItemQueues.put(distributionItem, distributionItemQueue);
	}
	public void removeDistributionItemQueue(Object distributionItem)
	{
		distributionItemQueues.remove(distributionItem);
	}
	public Object[] getDistributionListItems()
	{
		return distributionListItems;
	}
	public void setQueueManager(Object qm)
	{
		qmr = qm;
	}
	public void setQueueManagerName(String qmName)
	{
		queueManagerName = qmName;
	}
	public void setDistributionListItems(Object[] items)
	{
		distributionListItems = items;
	}


}
