/*
 * Derives the host name, queue manager name and queue name for an intercepted IBM MQ consumer
 * shadow object by reading private fields through reflection. Each method accepts only four
 * specific runtime class names, looks up the field on the direct superclass (two levels up for the
 * anonymous WMQSession$1 class), caches that Field in a static and reads it from the invocation
 * object. Host and queue manager names come from the jmsProps object through CAMQUtils. The queue
 * name comes from the destination object and is prefixed into a "Queues|" or "Topics|" path. Any
 * exception is logged, and the inherited result field keeps its previous value.
 */
package com.dorratra.powerpack.websphereMQ.agent.extensions.nameformatter.MonitoredClasses.v7;

import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.powerpack.websphereMQ.agent.extensions.nameformatter.MonitoredClasses.PlaceHolder;
import com.dorratra.powerpack.websphereMQ.agent.extensions.nameformatter.logger.MQPPLog;
import com.dorratra.powerpack.websphereMQ.agent.extensions.nameformatter.utils.CAMQUtils;
import com.dorratra.powerpack.websphereMQ.agent.extensions.nameformatter.utils.CAQueueUtils;

import java.lang.reflect.Field;

public class CAMQ7WMQConsumerShadow extends PlaceHolder {

	/**
	 * Reflection handles are shared by all instances and filled lazily on first use, so the lookup
	 * cost is paid once. Each one is resolved from the first matching object seen and then reused
	 * for every later call, whichever of the four accepted classes it comes from.
	 */
	private static Field fWMQConsumerShadow_destination = null;
	private static Field fWMQConsumerShadow_jmsProps = null;
	private static Field fWMQDestination_destType = null;
	private static Field fWMQDestination_isTemporary = null;

	@Override
	public String getHostName(InvocationData invocationData) {
		Object wmqConsumerShadowObject = invocationData.getInvocationObject();
		Class<? extends Object> wmqConsumerShadowClass = wmqConsumerShadowObject
				.getClass();
		String wmqConsumerShadowClassName = wmqConsumerShadowClass.getName();
		MQPPLog.getLogger().debug(
				MQPPLog.getModule(),
				"CAMQ7WMQConsumerShadow:getHostName:wmqConsumerShadowClass "
						+ wmqConsumerShadowClass.getName());
		try {

			Object jmsPropsObject = null;

			// For any other class name, jmsPropsObject stays null and is still passed to
			// CAMQUtils.
			if ((wmqConsumerShadowClassName
					.equals("com.ibm.msg.client.wmq.internal.WMQConsumerShadow"))
					|| (wmqConsumerShadowClassName
							.equals("com.ibm.msg.client.wmq.internal.WMQSyncConsumerShadow"))
					|| (wmqConsumerShadowClassName
							.equals("com.ibm.msg.client.wmq.internal.WMQAsyncConsumerShadow"))
					|| (wmqConsumerShadowClassName
							.equals("com.ibm.msg.client.wmq.internal.WMQSession$1"))) {
				if (fWMQConsumerShadow_jmsProps == null) {
					// jmsProps is declared on the superclass, not on the concrete shadow class, so
					// getDeclaredField on the runtime class would not find it. WMQSession$1 is one
					// level deeper and needs a second step up.
					wmqConsumerShadowClass = wmqConsumerShadowClass
							.getSuperclass();
					if (wmqConsumerShadowClassName
							.equals("com.ibm.msg.client.wmq.internal.WMQSession$1"))
						wmqConsumerShadowClass = wmqConsumerShadowClass
								.getSuperclass();
					fWMQConsumerShadow_jmsProps = wmqConsumerShadowClass
							.getDeclaredField("jmsProps");
					fWMQConsumerShadow_jmsProps.setAccessible(true);
				}
				jmsPropsObject = fWMQConsumerShadow_jmsProps
						.get(wmqConsumerShadowObject);
			}
			// hostname is not declared in this class, so it is an inherited PlaceHolder field. It
			// keeps whatever value it held if this call throws.
			hostname = CAMQUtils.getWMQObjectProperty(jmsPropsObject,
					"XMSC_WMQ_HOST_NAME");
		} catch (Exception e) {
			MQPPLog.getLogger().warn(
					MQPPLog.getModule(),
					"CAMQ7WMQConsumerShadow:getHostName:Exception: "
							+ e.getMessage());
			MQPPLog.getLogger().debug(e);
		}
		MQPPLog.getLogger().debug(MQPPLog.getModule(),
				"CAMQ7WMQConsumerShadow:getHostName:Host Name: " + hostname);
		return hostname;
	}

	@Override
	public String getQueueManagerName(InvocationData invocationData) {

		Object wmqConsumerShadowObject = invocationData.getInvocationObject();
		Class<? extends Object> wmqConsumerShadowClass = wmqConsumerShadowObject
				.getClass();
		String wmqConsumerShadowClassName = wmqConsumerShadowClass.getName();
		MQPPLog.getLogger().debug(
				MQPPLog.getModule(),
				"CAMQ7WMQConsumerShadow:getQueueManagerName:mqFacadeListnerClass "
						+ wmqConsumerShadowClassName);
		try {

			Object wmqDestinationObject = null;

			if ((wmqConsumerShadowClassName
					.equals("com.ibm.msg.client.wmq.internal.WMQConsumerShadow"))
					|| (wmqConsumerShadowClassName
							.equals("com.ibm.msg.client.wmq.internal.WMQSyncConsumerShadow"))
					|| (wmqConsumerShadowClassName
							.equals("com.ibm.msg.client.wmq.internal.WMQAsyncConsumerShadow"))
					|| (wmqConsumerShadowClassName
							.equals("com.ibm.msg.client.wmq.internal.WMQSession$1"))) {
				if (fWMQConsumerShadow_jmsProps == null) {
					wmqConsumerShadowClass = wmqConsumerShadowClass
							.getSuperclass();
					if (wmqConsumerShadowClassName
							.equals("com.ibm.msg.client.wmq.internal.WMQSession$1"))
						wmqConsumerShadowClass = wmqConsumerShadowClass
								.getSuperclass();
					fWMQConsumerShadow_jmsProps = wmqConsumerShadowClass
							.getDeclaredField("jmsProps");
					fWMQConsumerShadow_jmsProps.setAccessible(true);
				}
				wmqDestinationObject = fWMQConsumerShadow_jmsProps
						.get(wmqConsumerShadowObject);
			}
			// The object read from jmsProps is the same one getHostName uses. Here it is queried
			// for the queue manager key.
			qmname = CAMQUtils.getWMQObjectProperty(wmqDestinationObject,
					"XMSC_WMQ_QUEUE_MANAGER");
		} catch (Exception e) {
			MQPPLog.getLogger().warn(
					MQPPLog.getModule(),
					"CAMQ7WMQConsumerShadow:getQueueManagerName:Exception: "
							+ e.getMessage());
			MQPPLog.getLogger().debug(e);
		}
		MQPPLog.getLogger().debug(
				MQPPLog.getModule(),
				"CAMQ7WMQConsumerShadow:getQueueManagerName:Queue Manager Name: "
						+ qmname);
		return qmname;
	}

	@Override
	public String getQueueName(InvocationData invocationData) {
		// These defaults apply when no WMQDestination can be read. The name is then still treated
		// as a non-temporary queue and gets the "Queues|" prefix.
		boolean isQueue = true;
		boolean isTempQueue = false;			
		Object wmqConsumerShadowObject = invocationData.getInvocationObject();
		Class<? extends Object> wmqConsumerShadowClass = wmqConsumerShadowObject
				.getClass();
		String wmqConsumerShadowClassName = wmqConsumerShadowClass.getName();
		MQPPLog.getLogger().debug(
				MQPPLog.getModule(),
				"CAMQ7WMQConsumerShadow:getQueueName:mqFacadeListnerClass "
						+ wmqConsumerShadowClassName);
		try {

			Object wmqDestination = null;
			
			if (
					wmqConsumerShadowClassName.equals("com.ibm.msg.client.wmq.internal.WMQConsumerShadow") ||
					wmqConsumerShadowClassName.equals("com.ibm.msg.client.wmq.internal.WMQSyncConsumerShadow") ||
					wmqConsumerShadowClassName.equals("com.ibm.msg.client.wmq.internal.WMQAsyncConsumerShadow") ||
					wmqConsumerShadowClassName.equals("com.ibm.msg.client.wmq.internal.WMQSession$1")) {
				if (fWMQConsumerShadow_destination == null) {
					wmqConsumerShadowClass = wmqConsumerShadowClass.getSuperclass();
					if (wmqConsumerShadowClassName.equals("com.ibm.msg.client.wmq.internal.WMQSession$1"))
						wmqConsumerShadowClass = wmqConsumerShadowClass.getSuperclass();
					// The destination field is cached separately from jmsProps, using the same
					// superclass walk.
					fWMQConsumerShadow_destination = wmqConsumerShadowClass.getDeclaredField("destination");
					fWMQConsumerShadow_destination.setAccessible(true);
				}
				wmqDestination = fWMQConsumerShadow_destination.get(wmqConsumerShadowObject);			
			}
				
			if (wmqDestination != null) {
				Class<? extends Object> wmqDestinationClass = wmqDestination.getClass();
				String wmqDestinationClassName = wmqDestinationClass.getName();
				// Only this exact class name is inspected. Any other destination type leaves
				// queuename as it was before this call, and it is then prefixed with "Queues|".
				if (wmqDestinationClassName.equals("com.ibm.msg.client.wmq.common.internal.WMQDestination")) {
					queuename = CAQueueUtils.getWMQDestinationName(wmqDestination);

					// These handles are taken from the destination's own runtime class, not from a
					// superclass.
					if (fWMQDestination_destType == null) {
						fWMQDestination_destType = wmqDestinationClass.getDeclaredField("destType");
						fWMQDestination_destType.setAccessible(true);
					}
					if (fWMQDestination_isTemporary == null) {
						fWMQDestination_isTemporary = wmqDestinationClass.getDeclaredField("isTemporary");
						fWMQDestination_isTemporary.setAccessible(true);
					}
					
					// Both the casts and the unboxing throw if the fields hold another type. The
					// catch block then skips the prefixing below, so the raw name set above is
					// returned.
					int destType = (Integer) fWMQDestination_destType.get(wmqDestination);
					// Only destType 1 counts as a queue. For example, destType 1 with name
					// "ORDERS" and isTemporary false gives "Queues|ORDERS", while any other
					// destType gives "Topics|ORDERS".
					isQueue = (destType == 1);
					isTempQueue = (Boolean) fWMQDestination_isTemporary.get(wmqDestination);
				}	
			}

			// Temporary queues are grouped under one fixed name rather than their own names. A
			// temporary topic is not grouped this way, because isQueue is false.
			if (isQueue && isTempQueue) {
				queuename = "Queues|Dynamic Queues";
			} else if (isQueue) {
				queuename = "Queues|" + queuename;
			} else {
				queuename = "Topics|" + queuename;
			}
			
		} catch (Exception e) {
			MQPPLog.getLogger().warn(
					MQPPLog.getModule(),
					"CAMQ7WMQConsumerShadow:getQueueName:Exception: "
							+ e.getMessage());
			MQPPLog.getLogger().debug(e);
		}
		MQPPLog.getLogger().debug(MQPPLog.getModule(),
				"CAMQ7WMQConsumerShadow:getQueueName:Queue Name: " + queuename);
		return queuename;
	}

}
