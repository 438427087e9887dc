/*
 * Resolves names for an intercepted com.ibm.mq.jms session object. Host and queue manager come
 * from CAMQUtils, with CAQueueManagerUtils as the fallback for the queue manager name. The queue
 * name is reached by reflection through three steps: the session's messageListener, that
 * listener's jmsDest field, then the destination's baseQueueName. Field handles are cached in
 * static fields on first use and shared by all instances. Each method logs and swallows exceptions
 * and returns the inherited field's previous value on failure.
 */
package com.dorratra.powerpack.websphereMQ.agent.extensions.nameformatter.MonitoredClasses;

import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.powerpack.websphereMQ.agent.extensions.nameformatter.logger.MQPPLog;
import com.dorratra.powerpack.websphereMQ.agent.extensions.nameformatter.utils.CAMQUtils;
import com.dorratra.powerpack.websphereMQ.agent.extensions.nameformatter.utils.CAQueueManagerUtils;

import java.lang.reflect.Field;

public class CAMQQueueSession extends PlaceHolder {

	/**
	 * Set once, from the class of the first object seen, and reused for every later session and
	 * listener without rechecking the class.
	 */
	private static Field fMQSession_messageListener = null;
	private static Field fMDBWrapper_jmsDest = null;
	private static Field fJMS_MQQueue_baseQueueName = null;
		
	public CAMQQueueSession() {
		super();
	}
	@Override
	public String getHostName(InvocationData invocationdata) {
		Object mqObject = invocationdata.getInvocationObject();
		Class mqSessionClass = mqObject.getClass();
		MQPPLog.getLogger().debug(MQPPLog.getModule(), "CAMQQueueSession:getHostName:mqSessionClass: " + mqSessionClass.getName());
		try {
			hostname = CAMQUtils.getMQSessionHostName(mqObject);
		} catch (Exception e) {
			MQPPLog.getLogger().warn(MQPPLog.getModule(), "CAMQQueueSession:getHostName:Exception: " + e.getMessage());
			MQPPLog.getLogger().debug(e);
		}
		MQPPLog.getLogger().debug(MQPPLog.getModule(), "CAMQQueueSession:getHostName:Host Name: " + hostname);
		return hostname;
	}
	
	@Override
	public String getQueueManagerName(InvocationData invocationdata) {
		Object mqObject = invocationdata.getInvocationObject();
		Class mqSessionClass = mqObject.getClass();
		MQPPLog.getLogger().debug(MQPPLog.getModule(), "CAMQQueueSession:getQueueManagerName:mqSessionClass: " + mqSessionClass.getName());
		try {
			// fall back to the name of the session's queue manager object
			qmname = CAMQUtils.getMQSessionQueueManagerName(mqObject);
			// A null or whitespace-only name triggers the lookup of the session's queue manager
			// object, whose name is taken instead.
			if(qmname == null || qmname.trim().length() == 0) {
				Object mqQueueManagerObject = CAMQUtils.getMQSessionQueueManager(mqObject);
				qmname = CAQueueManagerUtils.getQMName(mqQueueManagerObject);
			}
		} catch (Exception e) {
			MQPPLog.getLogger().warn(MQPPLog.getModule(), "CAMQQueueSession:getQueueManagerName:Exception: " + e.getMessage());
			MQPPLog.getLogger().debug(e);
		}
		MQPPLog.getLogger().debug(MQPPLog.getModule(), "CAMQQueueSession:getQueueManagerName:Queue Manager Name: " + qmname);
		return qmname;		
	}
	
	@Override
	public String getQueueName(InvocationData invocationdata) {
		Object mqObject = invocationdata.getInvocationObject();
		Class mqSessionClass = mqObject.getClass();
		String mqSessionClassName = mqSessionClass.getName();
		MQPPLog.getLogger().debug(MQPPLog.getModule(), "CAMQQueueSession:getQueueName:mqSessionClass: " + mqSessionClassName);
		// getDeclaredField does not search superclasses, so the messageListener lookup starts one
		// level up for these session types and two levels up for the XA queue and topic sessions.
		if(mqSessionClassName.equals("com.ibm.mq.jms.MQXASession") ||
				mqSessionClassName.equals("com.ibm.mq.jms.MQQueueSession") ||
				mqSessionClassName.equals("com.ibm.mq.jms.MQTopicSession")) {
			mqSessionClass = mqSessionClass.getSuperclass();
		} else if(mqSessionClassName.equals("com.ibm.mq.jms.MQXAQueueSession") ||
				mqSessionClassName.equals("com.ibm.mq.jms.MQXATopicSession")) {
			mqSessionClass = mqSessionClass.getSuperclass().getSuperclass();
		}
		try{
			if (fMQSession_messageListener==null) {
				fMQSession_messageListener = mqSessionClass.getDeclaredField("messageListener");
				fMQSession_messageListener.setAccessible(true);
			}
			Object mdbWrapperObject = fMQSession_messageListener.get(mqObject);
			if(mdbWrapperObject != null) {
				if (fMDBWrapper_jmsDest==null) {
					// The handle comes from the listener's runtime class. A listener of a class
					// without a jmsDest field throws NoSuchFieldException, which is caught below.
					fMDBWrapper_jmsDest = mdbWrapperObject.getClass().getDeclaredField("jmsDest");
					fMDBWrapper_jmsDest.setAccessible(true);
				}
				Object jmsDestination = fMDBWrapper_jmsDest.get(mdbWrapperObject);
				if(jmsDestination != null) {
					// The temporary-queue check happens only while caching the handle; later
					// destinations reuse it whatever their class.
					if (fJMS_MQQueue_baseQueueName==null) {
						Class jmsDestinationClass = jmsDestination.getClass();
						if(jmsDestinationClass.getName().equals("com.ibm.mq.jms.MQTemporaryQueue")) {
							jmsDestinationClass = jmsDestinationClass.getSuperclass();
						}
						fJMS_MQQueue_baseQueueName = jmsDestinationClass.getDeclaredField("baseQueueName");
						fJMS_MQQueue_baseQueueName.setAccessible(true);
					}
					// A destination whose class lacks baseQueueName, or whose name is null, throws
					// here; queuename is then left unchanged.
					queuename = ((String)fJMS_MQQueue_baseQueueName.get(jmsDestination)).trim();
				}
			}
		} catch (Exception e) {
			MQPPLog.getLogger().warn(MQPPLog.getModule(), "CAMQQueueSession:getQueueName:Exception: " + e.getMessage());
			MQPPLog.getLogger().debug(e);
		}		
		MQPPLog.getLogger().debug(MQPPLog.getModule(), "CAMQQueueSession:getQueueName:Queue Name: " + queuename);
		return queuename;		
	}
}
