/*
 * Works out the host, queue manager and destination names that label metrics for IBM MQ v7 JMS
 * producer and consumer calls, all read from the traced invocation object. Host and queue manager
 * names come from that object's JMS properties. The queue name is found by walking private fields
 * through reflection: the wrapper's common producer or consumer, then its destination and session.
 * From these it builds a "Queues|name", "Queues|Dynamic Queues" or "Topics|name" label. The
 * reflected Field handles are cached in static fields, so lookups by name happen only on the first
 * call that needs each one.
 */
package com.dorratra.powerpack.websphereMQ.agent.extensions.nameformatter.MonitoredClasses.v7;

import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.powerpack.websphereMQ.agent.extensions.nameformatter.MonitoredClasses.PlaceHolder;
import com.dorratra.powerpack.websphereMQ.agent.extensions.nameformatter.logger.MQPPLog;
import com.dorratra.powerpack.websphereMQ.agent.extensions.nameformatter.utils.CAMQUtils;
import com.dorratra.powerpack.websphereMQ.agent.extensions.nameformatter.utils.CAQueueUtils;
import com.dorratra.powerpack.websphereMQ.agent.extensions.tracer.TraceProperties;

import java.lang.reflect.Field;
import java.util.Hashtable;

/*
	- This class is used to find Queuename for IBM MQ v7 message producers and consumers
	  (MQMessageProducer, MQMessageConsumer and their queue/topic subclasses)
*/

public class CAMQ7QueueSender extends PlaceHolder
{
	private final int QUEUE_PREFIX_LENGTH = 6; // "Queues".length()
	/**
	 * Reflection handles cached across all instances and calls; each stays null until the branch
	 * that needs it first runs, and a failed lookup leaves it null so a later call tries again.
	 */
	private static Field fMQMessageProducer_commonProducer = null;
	private static Field fJmsQueueSenderImpl_queue = null;
	private static Field fJmsTopicPublisherImpl_topic = null;
	private static Field fJmsMessageProducerImpl_destination = null;
	private static Field fJmsMessageProducerImpl_session = null;
	private static Field fMQMessageConsumer_commonConsumer = null;
	private static Field fJmsQueueReceiverImpl_queue = null;
	private static Field fJmsTopicSubscriberImpl_topic = null;
	private static Field fJmsMessageConsumerImpl_destination = null;
	private static Field fJmsMessageConsumerImpl_session= null;

	/*
	- method to get the hostname at runtime from the invoked object
	*/
	 @Override
	 public String getHostName( InvocationData invocationdata)
	 {
			// The invocation object is read outside the try, so a null invocation object throws
			// NullPointerException to the caller instead of being logged.
			Object mqObject = invocationdata.getInvocationObject();
			Class mqQueueSenderClass = mqObject.getClass();
			MQPPLog.getLogger().debug(MQPPLog.getModule(),"CAMQ7QueueSender:getHostName:mqQueueSenderClass: "+ mqQueueSenderClass.getName());

		try
		{

			hostname = CAMQUtils.getJMSObjectProperty(mqObject,"XMSC_WMQ_HOST_NAME");
			// Localhost is substituted only when the host property is null or empty and the
			// connection mode property is "0"; if the mode property is null, the equals call
			// throws, and the catch keeps the null or empty host already assigned.
			if ( (hostname == null || hostname.equals("")) && 
					CAMQUtils.getJMSObjectProperty(mqObject, "XMSC_WMQ_CONNECTION_MODE").equals("0")) {
					// For bindings mode, the host name is not set. Defaults to local host.
					hostname = "localhost";
			}
		}
		catch (Exception e)
		{
			// On failure the method still returns hostname, holding whatever the property call
			// last assigned to it, or its earlier value if that call threw.
			MQPPLog.getLogger().warn(MQPPLog.getModule(),"CAMQ7QueueSender:getHostName:Exception:" + e.getMessage());
			MQPPLog.getLogger().debug(e);
		}

		MQPPLog.getLogger().debug(MQPPLog.getModule(),"CAMQ7QueueSender:getHostName:Host Name: " + hostname);

		return hostname;
	}


	/*
		- method to get the Queue Manager Name at runtime from the invoked object
	*/
	@Override
	public String getQueueManagerName( InvocationData invocationdata)
	{
		Object mqObject = invocationdata.getInvocationObject();
		Class mqQueueSenderClass = mqObject.getClass();
		MQPPLog.getLogger().debug(MQPPLog.getModule(),"CAMQ7QueueSender:getQueueManagerName:mqQueueSenderClass: "+ mqQueueSenderClass.getName());
		try
		{

			// If this lookup throws, qmname keeps its earlier value and is returned after the
			// warning.
			qmname = CAMQUtils.getJMSObjectProperty(mqObject,"XMSC_WMQ_QUEUE_MANAGER");

		}
		catch (Exception e)
		{
			
			MQPPLog.getLogger().warn(MQPPLog.getModule(),"CAMQ7QueueSender:getQueueManagerName:Exception:" + e.getMessage());
			MQPPLog.getLogger().debug (e);
		}

		
		MQPPLog.getLogger().debug(MQPPLog.getModule(),"CAMQ7QueueSender:getQueueManagerName:Queue Manager Name: " + qmname);
		
		return qmname;
	}



	/*
	- method to get the Queuename at runtime from the invoked object
	*/ 
	@Override
	 public String getQueueName( InvocationData invocationdata)
	 {
		// Queue is the default, so a destination whose class matches none of the names checked
		// below takes the queue path.
		boolean isQueue = true;

		boolean isTempQueue = false;

		Object mqObject = invocationdata.getInvocationObject();
		Class mqQueueSenderClass = mqObject.getClass();
		MQPPLog.getLogger().debug(MQPPLog.getModule(),"CAMQ7QueueSender:getQueueName:mqQueueSenderClass: "+ mqQueueSenderClass.getName());

		try
		{

			// These four classes are stepped up one level so that the following checks, which
			// compare only against MQMessageProducer and MQMessageConsumer, can match them; any
			// other class is compared as it is.
			if (mqQueueSenderClass.getName().equals("com.ibm.mq.jms.MQQueueSender") ||
				mqQueueSenderClass.getName().equals("com.ibm.mq.jms.MQTopicPublisher") ||
				mqQueueSenderClass.getName().equals("com.ibm.mq.jms.MQQueueReceiver") ||
				mqQueueSenderClass.getName().equals("com.ibm.mq.jms.MQTopicSubscriber"))
			{
				mqQueueSenderClass = mqQueueSenderClass.getSuperclass();
			}

			Object jmsDestinationObject = null;
			Object jmsSessionObject = null;
			if ("com.ibm.mq.jms.MQMessageProducer".equals(mqQueueSenderClass.getName())) {
				if (fMQMessageProducer_commonProducer == null) {
					fMQMessageProducer_commonProducer = mqQueueSenderClass.getDeclaredField("commonProducer");
				}
				// Unlike the other cached handles, this one is made accessible on every call, not
				// only when first looked up.
				fMQMessageProducer_commonProducer.setAccessible(true);
				Object jmsMessageProducerObject = fMQMessageProducer_commonProducer.get(mqObject);
				Class jmsMessageProducerClass = jmsMessageProducerObject.getClass();
				String jmsMessageProducerClassName = jmsMessageProducerClass.getName();
				// The queue and topic implementations hold the destination in their own field and
				// then step to their superclass, because the session field is looked up on the
				// class the variable holds at that point.
				if ("com.ibm.msg.client.jms.internal.JmsQueueSenderImpl".equals(jmsMessageProducerClassName)) {
					if (fJmsQueueSenderImpl_queue == null) {
						fJmsQueueSenderImpl_queue = jmsMessageProducerClass.getDeclaredField("queue");
						fJmsQueueSenderImpl_queue.setAccessible(true);
					}
					jmsDestinationObject = fJmsQueueSenderImpl_queue.get(jmsMessageProducerObject);
					jmsMessageProducerClass = jmsMessageProducerClass.getSuperclass();
				} else if ("com.ibm.msg.client.jms.internal.JmsTopicPublisherImpl".equals(jmsMessageProducerClassName)) {
					if (fJmsTopicPublisherImpl_topic == null) {
						fJmsTopicPublisherImpl_topic = jmsMessageProducerClass.getDeclaredField("topic");
						fJmsTopicPublisherImpl_topic.setAccessible(true);
					}
					jmsDestinationObject = fJmsTopicPublisherImpl_topic.get(jmsMessageProducerObject);
					jmsMessageProducerClass = jmsMessageProducerClass.getSuperclass();
				} else if ("com.ibm.msg.client.jms.internal.JmsMessageProducerImpl".equals(jmsMessageProducerClassName)) {
					if (fJmsMessageProducerImpl_destination == null) {
						fJmsMessageProducerImpl_destination = jmsMessageProducerClass.getDeclaredField("destination");
						fJmsMessageProducerImpl_destination.setAccessible(true);
					}
					jmsDestinationObject = fJmsMessageProducerImpl_destination.get(jmsMessageProducerObject);
				}
				// The session handle is resolved once, from whichever producer class the first
				// call reached, and reused afterwards; if that class does not declare "session",
				// NoSuchFieldException goes to the general catch.
				if (fJmsMessageProducerImpl_session == null) {
					fJmsMessageProducerImpl_session = jmsMessageProducerClass.getDeclaredField("session");
					fJmsMessageProducerImpl_session.setAccessible(true);
				}
				jmsSessionObject = fJmsMessageProducerImpl_session.get(jmsMessageProducerObject);
			} else if ("com.ibm.mq.jms.MQMessageConsumer".equals(mqQueueSenderClass.getName())) {
				if (fMQMessageConsumer_commonConsumer == null) {
					fMQMessageConsumer_commonConsumer = mqQueueSenderClass.getDeclaredField("commonConsumer");
					fMQMessageConsumer_commonConsumer.setAccessible(true);
				}
				Object jmsMessageConsumerObject = fMQMessageConsumer_commonConsumer.get(mqObject);
				Class jmsMessageConsumerClass = jmsMessageConsumerObject.getClass();
				String jmsMessageConsumerClassName = jmsMessageConsumerClass.getName();
				if ("com.ibm.msg.client.jms.internal.JmsQueueReceiverImpl".equals(jmsMessageConsumerClassName)) {
					if (fJmsQueueReceiverImpl_queue == null) {
						fJmsQueueReceiverImpl_queue = jmsMessageConsumerClass.getDeclaredField("queue");
						fJmsQueueReceiverImpl_queue.setAccessible(true);
					}
					jmsDestinationObject = fJmsQueueReceiverImpl_queue.get(jmsMessageConsumerObject);
					jmsMessageConsumerClass = jmsMessageConsumerClass.getSuperclass();
				} else if ("com.ibm.msg.client.jms.internal.JmsTopicSubscriberImpl".equals(jmsMessageConsumerClassName)) {
					if (fJmsTopicSubscriberImpl_topic == null) {
						fJmsTopicSubscriberImpl_topic = jmsMessageConsumerClass.getDeclaredField("topic");
						fJmsTopicSubscriberImpl_topic.setAccessible(true);
					}
					jmsDestinationObject = fJmsTopicSubscriberImpl_topic.get(jmsMessageConsumerObject);
					jmsMessageConsumerClass = jmsMessageConsumerClass.getSuperclass();
				} else if ("com.ibm.msg.client.jms.internal.JmsMessageConsumerImpl".equals(jmsMessageConsumerClassName)) {
					if (fJmsMessageConsumerImpl_destination == null) {
						fJmsMessageConsumerImpl_destination = jmsMessageConsumerClass.getDeclaredField("destination");
						fJmsMessageConsumerImpl_destination.setAccessible(true);
					}
					jmsDestinationObject = fJmsMessageConsumerImpl_destination.get(jmsMessageConsumerObject);
				}
				if (fJmsMessageConsumerImpl_session == null) {
					fJmsMessageConsumerImpl_session = jmsMessageConsumerClass.getDeclaredField("session");
					fJmsMessageConsumerImpl_session.setAccessible(true);
				}
				jmsSessionObject = fJmsMessageConsumerImpl_session.get(jmsMessageConsumerObject);
			}
			
			// When no destination came from the object's fields, the first call argument is used
			// for calls with two or five arguments, the shapes of the JMS send overloads that take
			// the destination first.
			if ((jmsDestinationObject == null) && 
				((invocationdata.getInvocationParameterCount() == 2) || (invocationdata.getInvocationParameterCount() == 5))) {
				jmsDestinationObject = invocationdata.getInvocationParameterAsObject(0);
			}
			if (jmsDestinationObject != null) {
				Class jmsDestinationClass = jmsDestinationObject.getClass();
				String jmsDestinationClassName = jmsDestinationClass.getName();
				// Generic destinations are tried as a queue first; a blank queue name marks them
				// as a topic. A null queue name makes trim throw NullPointerException, handled by
				// the first catch.
				if ("com.ibm.msg.client.jms.admin.JmsDestinationImpl".equals(jmsDestinationClassName) || 
					"com.ibm.mq.jms.MQDestination".equals(jmsDestinationClassName)) {
					queuename = CAQueueUtils.getDestinationQueueName(jmsDestinationObject);
					if (queuename.trim().length() != 0) {
						isQueue = true;		
					} else {
						isQueue = false;
						queuename = CAQueueUtils.getDestinationTopicName(jmsDestinationObject);
					}
				} else if ("com.ibm.mq.jms.MQQueue".equals(jmsDestinationClassName)) {
					isQueue = true;		
					queuename = CAQueueUtils.getJMSBaseQueueName(jmsDestinationObject);
				} else if ("com.ibm.mq.jms.MQTopic".equals(jmsDestinationClassName)) {
					isQueue = false;		
					queuename = CAQueueUtils.getJMSBaseTopicName(jmsDestinationObject);
				} else if ("com.ibm.mq.jms.MQTemporaryQueue".equals(jmsDestinationClassName) || 
					"com.ibm.msg.client.jms.internal.JmsTemporaryQueueImpl".equals(jmsDestinationClassName)) {
					// Temporary queues need no name lookup because they are always reported under
					// the shared dynamic queue label below.
					isTempQueue = true;		
					isQueue = true;		
				} else if ("com.ibm.mq.jms.MQTemporaryTopic".equals(jmsDestinationClassName) || 
					"com.ibm.msg.client.jms.internal.JmsTemporaryTopicImpl".equals(jmsDestinationClassName)) {
					isQueue = false;		
					queuename = CAQueueUtils.getDestinationTopicName(jmsDestinationObject);
				}
			}

			Object mqQueueManagerObject = null;
			// The queue manager is fetched from the session only for named, non-temporary queues,
			// and only to decide below whether the queue is dynamic.
			if (isQueue && !isTempQueue && (jmsSessionObject != null)) {
				mqQueueManagerObject = CAMQUtils.getJMSSessionQueueManager(jmsSessionObject);
			}

			Hashtable props = null;
			// Without a queue manager, JMS properties from the object and destination are gathered
			// so the dynamic queue check can run on them.
			if (isQueue && !isTempQueue && (mqQueueManagerObject == null)) {
				props = CAMQUtils.getJMSObjectProperties(mqObject, jmsDestinationObject);
			}

			// Checks run in order: temporary queue, dynamic by queue manager, dynamic by JMS
			// properties, then plain queue, with topics last. For example, a non-dynamic queue
			// "ORDERS" becomes "Queues|ORDERS" and a topic "prices" becomes "Topics|prices".
			if (isQueue && isTempQueue) {
				queuename = "Queues|Dynamic Queues";
			} else if (isQueue && (mqQueueManagerObject != null) && CAQueueUtils.isDynamicQueue(mqQueueManagerObject, queuename)) {
				queuename = "Queues|Dynamic Queues";
			} else if (isQueue && (mqQueueManagerObject == null) && CAQueueUtils.isJMSDynamicQueue(jmsDestinationObject, queuename, props)) {
				queuename = "Queues|Dynamic Queues";
			} else if (isQueue) {
				queuename = "Queues|" + queuename;			
			} else {
				queuename = "Topics|" + queuename;
			}

		} catch (NullPointerException npe) {
			if (TraceProperties.MQNAMEFORMATTER_QM_CONNECTION) {
				MQPPLog.getLogger().warn(MQPPLog.getModule(),"CAMQ7ConnectionConsumer:getQueueName:Exception: " + npe.getMessage());
			}
		} catch (Exception e) {
			MQPPLog.getLogger().warn(MQPPLog.getModule(),"CAMQ7QueueSender:getQueueName:Exception:" + e.getMessage());
			MQPPLog.getLogger().debug(e);
		}

		// Runs on every path, including after a caught exception, so the returned value always
		// passes through this call.
		queuename = CAMQUtils.checkMultipleQueues(queuename);
		
		MQPPLog.getLogger().debug(MQPPLog.getModule(),"CAMQ7QueueSender:getQueueName:Queue Name: " + queuename);

		return queuename;
	 }
}
