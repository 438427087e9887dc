/*
 * Holds one queue manager's name and a cache of queue objects keyed by queue name. The activity
 * queue is stored in the same map under the fixed key "SYSTEM.ADMIN.ACTIVITY.QUEUE", so getQueue
 * with that name returns it too.
 */
package com.dorratra.powerpack.websphereMQ.agent.extensions.tracer;

import java.util.HashMap;
import java.util.Map;

public class MQQueueManagerVO {
	private String queueManagerName = "";
	/**
	 * Raw map: adding a name again replaces the earlier queue object, and a missing name returns
	 * null.
	 */
	private Map queuesMap = new HashMap();
	
	public Map getQueuesMap() {
		return queuesMap;
	}
	
	public String getQueueManagerName() {
		return queueManagerName;
	}
	
	public Object getQueue(String qName) {
		return queuesMap.get(qName);
	}
	
	public Object getActivityQueue() {
		return queuesMap.get("SYSTEM.ADMIN.ACTIVITY.QUEUE");
	}
	public void addQueueToMap(String qName, Object queue) {
		queuesMap.put(qName, queue);
	}
	
	public void setActivityQueue(Object queue) {
		queuesMap.put("SYSTEM.ADMIN.ACTIVITY.QUEUE", queue);
	}
	
	public void removeQueueFromMap(String qName) {
		queuesMap.remove(qName);
	}
	
	public void clearQueueMap() {
		queuesMap.clear();
	}
	
	public void setQueueManagerName(String qmName) {
		queueManagerName = qmName;
	}	
}
