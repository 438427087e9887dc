/*
 * Shared constants for the discovery classes, which implement this interface to use them
 * unqualified. Every field here is implicitly public, static and final, including the shared
 * packet list and the discoveryModule log tag that each discovery class passes to its logger.
 */
package com.dorratra.powerpack.websphereMQ.agent.extensions.tracer.discovery;

import com.dorratra.util.feedback.Module;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public interface MQDiscoveryConstants {

public static final String DELIMETER = "-|-";
	
	public static final String MQCLIENT_AGENT_START_STRING = "MQCLIENT_AGENT_START_STRING";
	public static final String MQMONITOR_AGENT_START_STRING = "MQMONITOR_AGENT_START_STRING";
	public static final int QUEUETYPE_LOCAL = 1;
	public static final int MILLISECONDS_BEFORE_ATTEMPTING_CONNECTION = 60000; //1 minute
	public static final int QUEUETYPE_REMOTE = 6;
	public static final int QUEUETYPE_MODEL = 2;
	public static final int QUEUETYPE_ALIAS = 3;
	public static final int QUEUETYPE_CLUSTER = 7; 
	public static final int QUEUETYPE_PREDEFINED = 1;
	public static final int QUEUEDEFTYPE_TEMPORARY_DYNAMIC = 3;
	public static final int QUEUETYPE_PERMANENT_DYNAMIC = 2;
	
	public static final String DEFAULT_QUEUE = "SYSTEM.DEFAULT.LOCAL.QUEUE";
	
	public static final int QUEUEPACKET_RETRY_INTERVAL = 30000; // 30 seconds
	public static final int QUEUEPACKET_BATCH_SEND_INTERVAL = 300000; // 5 mins
	public static final int PERIOD_TO_RESEND_QUEUEPACKET = 3600000; // 1 hour
	public static final int AUTODISCOVERY_PROPERTIES_REALOAD_INTERVAL = 1800000; // 30 mins
	public static final int AUTODISCOVERY_MQCLIENT_KEEPALIVE_SLEEP_INERVAL = 82800000; // 23 hours
	/**
	 * Computed at compile time from the two intervals; the division is exact here.
	 */
	public static final int COUNT = AUTODISCOVERY_MQCLIENT_KEEPALIVE_SLEEP_INERVAL/QUEUEPACKET_RETRY_INTERVAL; // 2760 times.
	
	/**
	 * String literals are already interned, so intern() returns the same canonical instance as the
	 * literal itself.
	 */
	public static final String ENABLE = "enable".intern();
	public static final String DISABLE = "disable".intern();
	
	public static final String PROPERTY_NAME_AUTODISCOVERY_QUEUE_NAME = "mq.autodiscovery.queue";
	public static final String AUTODISCOVERY_QUEUE_NAME_DEFAULT = "CA_WILY_AUTODISCOVERY";
	public static final String PROPERTY_NAME_MQ_AUTODISCOVERY_ENABLE = "mq.autodiscovery.enabled";
	public static final String MQ_AUTODISCOVERY_ENABLE_DEFAULT = "true";
	
	/**
	 * One list instance is shared by every implementing class; the wrapper synchronizes single
	 * calls, but iterating it still needs a lock on the list.
	 */
	List queuePackets = Collections.synchronizedList(new ArrayList());

	int MESSAGE_EXPIRY = 36000;

	//properties local to the auto discovery code
	Module discoveryModule = new Module("MQDiscovery");
}
