/*
 * Plain holder for one queue's details: the queue manager object and name, the queue and base
 * queue names, and the queue type, base type, definition type and open options. The three int
 * fields start at -1, so a value never set reads as -1 rather than 0. The strings start empty, not
 * null. The setters store values with no checks, and nothing here keeps the fields consistent with
 * each other.
 */
package com.dorratra.powerpack.websphereMQ.agent.extensions.tracer;

public class MQQueueVO {
	/**
	 * Untyped so the holder does not depend on a specific MQ client class.
	 */
	private Object qmr = null;
	private String queueManagerName = "";
	private String queueName = "";
	private String baseQueueName = "";
	private int queuetype = -1;
	private int baseQueuetype = -1;
	private int queueDefinitionType = -1;
	private int queueOpenOptions = -1;
	
	public Object getQueueManager() {
		return qmr;
	}
	
	public String getQueueManagerName() {
		return queueManagerName;
	}
	
	public String getQueueName() {
		return queueName;
	}
	
	public String getBaseQueueName() {
		return baseQueueName;
	}
	
	public int getQueueType() {
		return queuetype ;
	}
	
	public int getBaseQueueType() {
		return baseQueuetype ;
	}
	
	public int getQueueDefinitionType() {
		return queueDefinitionType;
	}

	public int getQueueOpenOptions() {
		return queueOpenOptions;
	}
	
	public void setQueueManager(Object qm) {
		qmr = qm;
	}
	
	public void setQueueManagerName(String qmName) {
		queueManagerName = qmName;
	}
	
	public void setQueueName(String qName) {
		queueName = qName;
	}
	
	public void setBaseQueueName(String baseQName) {
		baseQueueName = baseQName;
	}
	
	public void setQueueType(int qType) {
		queuetype = qType;
	}
	
	public void setBaseQueueType(int baseQType) {
		baseQueuetype = baseQType;
	}
	
	public void setQueueDefinitionType(int definitionType) {
		queueDefinitionType = definitionType;
	}

	public void setQueueOpenOptions(int openOptions) {
		queueOpenOptions = openOptions;
	}
}
