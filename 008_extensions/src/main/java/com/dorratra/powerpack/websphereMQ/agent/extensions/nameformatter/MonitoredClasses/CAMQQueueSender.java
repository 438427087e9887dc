/*
 * Resolves the host name, queue manager name and destination name for an intercepted
 * com.ibm.mq.jms sender, publisher, receiver or subscriber by reading its private fields through
 * reflection. Each method takes the invocation's target object and climbs from the concrete class
 * to MQMessageProducer or MQMessageConsumer. It reads the session or destination fields there and
 * hands session-level lookups to CAMQUtils. Field handles are looked up once and kept in static
 * fields shared by every instance and call. Results go into the inherited hostname, qmname and
 * queuename fields and are also returned, so a lookup that throws leaves the field's previous
 * value in place.
 */
package com.dorratra.powerpack.websphereMQ.agent.extensions.nameformatter.MonitoredClasses;

import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.powerpack.websphereMQ.agent.extensions.nameformatter.logger.MQPPLog;
import com.dorratra.powerpack.websphereMQ.agent.extensions.nameformatter.utils.CAMQUtils;
import com.dorratra.powerpack.websphereMQ.agent.extensions.nameformatter.utils.CAQueueManagerUtils;
import com.dorratra.powerpack.websphereMQ.agent.extensions.nameformatter.utils.CAQueueUtils;

import java.lang.reflect.Field;
import java.util.Enumeration;
import java.util.Vector;

public class CAMQQueueSender extends PlaceHolder {
	/**
	 * Reflective handles shared by all instances. Each is set the first time it is null, from
	 * whichever class the first call sees, and is reused afterwards without checking the class of
	 * later objects.
	 */
	private static Field fMQSession_messageProducers = null;
	private static Field fMQSession_messageConsumers = null;
	private static Field fMQMessageProducer_session = null;
	private static Field fMQMessageProducer_queueSpec = null;
	private static Field fMQMessageProducer_TopicSpec = null;
	private static Field fMQMessageProducer_queue = null;
	private static Field fMQMessageConsumer_session = null;
	private static Field fMQMessageConsumer_queueSpec = null;
	private static Field fMQMessageConsumer_topicSpec = null;
	private static Field fMQMessageConsumer_queue = null;
	private static Field fJMS_MQQueue_baseQueueName = null;
	private static Field fJMS_MQTopic_baseTopicName = null;
	
	public CAMQQueueSender() {
		super();
	}
	
	@Override
	public String getHostName(InvocationData invocationdata) {
		Object mqObject = invocationdata.getInvocationObject();
		Class mqQueueSenderClass = mqObject.getClass();
		MQPPLog.getLogger().debug(MQPPLog.getModule(), "CAMQQueueSender:getHostName:mqQueueSenderClass: " + mqQueueSenderClass.getName());
		try {
			Object mqSessionObject = null;
			// getDeclaredField searches only the class it is called on, so for these four concrete
			// classes the lookup moves one level up, to the superclass where the session field is
			// read.
			if(mqQueueSenderClass.getName().equals("com.ibm.mq.jms.MQQueueSender") ||
					mqQueueSenderClass.getName().equals("com.ibm.mq.jms.MQTopicPublisher") ||
					mqQueueSenderClass.getName().equals("com.ibm.mq.jms.MQQueueReceiver") ||
					mqQueueSenderClass.getName().equals("com.ibm.mq.jms.MQTopicSubscriber")) {
				mqQueueSenderClass = mqQueueSenderClass.getSuperclass();
			}
			if(mqQueueSenderClass.getName().equals("com.ibm.mq.jms.MQMessageProducer")) {
				if (fMQMessageProducer_session==null) {
					fMQMessageProducer_session = mqQueueSenderClass.getDeclaredField("session");
					fMQMessageProducer_session.setAccessible(true);
				}
				mqSessionObject = (Object)fMQMessageProducer_session.get(mqObject);				
			} else if(mqQueueSenderClass.getName().equals("com.ibm.mq.jms.MQMessageConsumer")) {
				if (fMQMessageConsumer_session==null) {
					fMQMessageConsumer_session = mqQueueSenderClass.getDeclaredField("session");
					fMQMessageConsumer_session.setAccessible(true);
				}
				mqSessionObject = (Object)fMQMessageConsumer_session.get(mqObject);
			}
			hostname = CAMQUtils.getMQSessionHostName(mqSessionObject);
		} catch (Exception e) {
			MQPPLog.getLogger().warn(MQPPLog.getModule(), "CAMQQueueSender:getHostName:Exception: " + e.getMessage());
			MQPPLog.getLogger().debug(e);
		}
		MQPPLog.getLogger().debug(MQPPLog.getModule(), "CAMQQueueSender:getHostName:Host Name: " + hostname);
		return hostname;
	}
	
	@Override
	public String getQueueManagerName(InvocationData invocationdata) {
		Object mqObject = invocationdata.getInvocationObject();
		Class mqQueueSenderClass = mqObject.getClass();
		MQPPLog.getLogger().debug(MQPPLog.getModule(), "CAMQQueueSender:getQueueManagerName:mqQueueSenderClass: " + mqQueueSenderClass.getName());
		try {
			Object mqSessionObject = null;
			if(mqQueueSenderClass.getName().equals("com.ibm.mq.jms.MQQueueSender") ||
					mqQueueSenderClass.getName().equals("com.ibm.mq.jms.MQTopicPublisher") ||
					mqQueueSenderClass.getName().equals("com.ibm.mq.jms.MQQueueReceiver") ||
					mqQueueSenderClass.getName().equals("com.ibm.mq.jms.MQTopicSubscriber")) {
				mqQueueSenderClass = mqQueueSenderClass.getSuperclass();
			}
			if(mqQueueSenderClass.getName().equals("com.ibm.mq.jms.MQMessageProducer")) {
				if (fMQMessageProducer_session==null) {
					fMQMessageProducer_session = mqQueueSenderClass.getDeclaredField("session");
					fMQMessageProducer_session.setAccessible(true);
				}
				mqSessionObject = (Object)fMQMessageProducer_session.get(mqObject);				
			} else if(mqQueueSenderClass.getName().equals("com.ibm.mq.jms.MQMessageConsumer")) {
				if (fMQMessageConsumer_session==null) {
					fMQMessageConsumer_session = mqQueueSenderClass.getDeclaredField("session");
					fMQMessageConsumer_session.setAccessible(true);
				}
				mqSessionObject = (Object)fMQMessageConsumer_session.get(mqObject);
			}
			// fall back to the name of the session's queue manager object
			qmname = CAMQUtils.getMQSessionQueueManagerName(mqSessionObject);
			// A whitespace-only name such as "  " trims to length 0 and is treated the same as
			// null.
			if(qmname == null || qmname.trim().length() == 0) {
				Object mqQueueManagerObject = CAMQUtils.getMQSessionQueueManager(mqSessionObject);
				qmname = CAQueueManagerUtils.getQMName(mqQueueManagerObject);
			}
		} catch (Exception e) {
			MQPPLog.getLogger().warn(MQPPLog.getModule(), "CAMQQueueSender:getQueueManagerName:Exception: " + e.getMessage());
			MQPPLog.getLogger().debug(e);
		}
		MQPPLog.getLogger().debug(MQPPLog.getModule(), "CAMQQueueSender:getQueueManagerName:Queue Manager Name: " + qmname);
		return qmname;		
	}
	
	@Override
	public String getQueueName(InvocationData invocationdata) {
		// Only the two topic classes clear this flag, so every other class, including one that
		// matches none of the names, is handled as a queue.
		boolean isQueue = true;
		Object mqObject = invocationdata.getInvocationObject();
		Class mqQueueSenderClass = mqObject.getClass();
		MQPPLog.getLogger().debug(MQPPLog.getModule(), "CAMQQueueSender:getQueueName:mqQueueSenderClass: " + mqQueueSenderClass.getName());
		try{
			Object jmsMQQueueObject = null;
			Object mqQueueObject = null;
			Object jmsMQTopicObject = null;
			Object mqSessionObject = null;
			if(mqQueueSenderClass.getName().equals("com.ibm.mq.jms.MQQueueSender") ||
					mqQueueSenderClass.getName().equals("com.ibm.mq.jms.MQQueueReceiver")) {
				isQueue = true;
				mqQueueSenderClass = mqQueueSenderClass.getSuperclass();
			} else if(mqQueueSenderClass.getName().equals("com.ibm.mq.jms.MQTopicPublisher") ||
					mqQueueSenderClass.getName().equals("com.ibm.mq.jms.MQTopicSubscriber")) {
				isQueue = false;
				mqQueueSenderClass = mqQueueSenderClass.getSuperclass();
			}
			// The producer's topic field is spelled TopicSpec while the consumer's is topicSpec;
			// each getDeclaredField name must match its declaring class exactly, or
			// NoSuchFieldException is thrown and caught below.
			if(mqQueueSenderClass.getName().equals("com.ibm.mq.jms.MQMessageProducer")) {
				if (fMQMessageProducer_queueSpec==null) {
					fMQMessageProducer_queueSpec = mqQueueSenderClass.getDeclaredField("queueSpec");
					fMQMessageProducer_queueSpec.setAccessible(true);			
				}
				if (fMQMessageProducer_queue==null) {
					fMQMessageProducer_queue = mqQueueSenderClass.getDeclaredField("queue");
					fMQMessageProducer_queue.setAccessible(true);
				}	
				if (fMQMessageProducer_TopicSpec==null) {
					fMQMessageProducer_TopicSpec = mqQueueSenderClass.getDeclaredField("TopicSpec");
					fMQMessageProducer_TopicSpec.setAccessible(true);
				}	
				jmsMQQueueObject = (Object)fMQMessageProducer_queueSpec.get(mqObject);
				jmsMQTopicObject = (Object)fMQMessageProducer_TopicSpec.get(mqObject);
				mqQueueObject = (Object)fMQMessageProducer_queue.get(mqObject);
				// The session is read only when a queue field is still null. This is the only
				// place mqSessionObject is set, so the queue manager fallback further down depends
				// on it.
				if(jmsMQQueueObject == null || mqQueueObject == null) {
					if (fMQMessageProducer_session==null) {
						fMQMessageProducer_session = mqQueueSenderClass.getDeclaredField("session");
						fMQMessageProducer_session.setAccessible(true);
					}
					mqSessionObject = (Object)fMQMessageProducer_session.get(mqObject);					
					if(mqSessionObject != null) {
						Class mqSessionClass = mqSessionObject.getClass();
						String mqSessionClassName = mqSessionClass.getName();
						// The messageProducers field is read from the session base class: one
						// level up for these three session types, two levels up for the XA queue
						// and topic sessions.
						if(mqSessionClassName.equals("com.ibm.mq.jms.MQXASession") ||
								mqSessionClassName.equals("com.ibm.mq.jms.MQQueueSession") ||
								mqSessionClassName.equals("com.ibm.mq.jms.MQTopicSession")) {
							mqSessionClass = mqSessionClass.getSuperclass();
						} else if(mqSessionClassName.equals("com.ibm.mq.jms.MQXAQueueSession") ||
								mqSessionClassName.equals("com.ibm.mq.jms.MQXATopicSession")) {
							mqSessionClass = mqSessionClass.getSuperclass().getSuperclass();
						}
						if (fMQSession_messageProducers==null) {
							fMQSession_messageProducers = mqSessionClass.getDeclaredField("messageProducers");
							fMQSession_messageProducers.setAccessible(true);
						}
						// A null list makes elements() throw, and a list of another type fails the
						// Vector cast; both end in the catch below.
						Vector messageProducers = (Vector)fMQSession_messageProducers.get(mqSessionObject);
						Enumeration en = messageProducers.elements();
						while(en.hasMoreElements()) {
							en.nextElement();
							jmsMQQueueObject = (Object)fMQMessageProducer_queueSpec.get(mqObject);
							jmsMQTopicObject = (Object)fMQMessageProducer_TopicSpec.get(mqObject);
							mqQueueObject = (Object)fMQMessageProducer_queue.get(mqObject);
							if(jmsMQQueueObject != null) {
								break;
							}
						}
					}
				}
			} else if(mqQueueSenderClass.getName().equals("com.ibm.mq.jms.MQMessageConsumer")) {
				if (fMQMessageConsumer_queueSpec==null) {
					fMQMessageConsumer_queueSpec = mqQueueSenderClass.getDeclaredField("queueSpec");
					fMQMessageConsumer_queueSpec.setAccessible(true);
				}
				if (fMQMessageConsumer_queue==null) {
					fMQMessageConsumer_queue = mqQueueSenderClass.getDeclaredField("queue");
					fMQMessageConsumer_queue.setAccessible(true);
				}
				if (fMQMessageConsumer_topicSpec==null) {
					fMQMessageConsumer_topicSpec = mqQueueSenderClass.getDeclaredField("topicSpec");
					fMQMessageConsumer_topicSpec.setAccessible(true);
				}	
				jmsMQQueueObject = (Object)fMQMessageConsumer_queueSpec.get(mqObject);
				mqQueueObject = (Object)fMQMessageConsumer_queue.get(mqObject);
				jmsMQTopicObject = (Object)fMQMessageConsumer_topicSpec.get(mqObject);
				// Consumer path mirrors the producer path, using the consumer's own cached fields
				// and the session's messageConsumers list.
				if(jmsMQQueueObject == null || mqQueueObject == null) {
					if (fMQMessageConsumer_session==null) {
						fMQMessageConsumer_session = mqQueueSenderClass.getDeclaredField("session");
						fMQMessageConsumer_session.setAccessible(true);
					}
					mqSessionObject = (Object)fMQMessageConsumer_session.get(mqObject);
					if(mqSessionObject != null) {
						Class mqSessionClass = mqSessionObject.getClass();
						String mqSessionClassName = mqSessionClass.getName();
						if(mqSessionClassName.equals("com.ibm.mq.jms.MQXASession") ||
								mqSessionClassName.equals("com.ibm.mq.jms.MQQueueSession") ||
								mqSessionClassName.equals("com.ibm.mq.jms.MQTopicSession")) {
							mqSessionClass = mqSessionClass.getSuperclass();
						} else if(mqSessionClassName.equals("com.ibm.mq.jms.MQXAQueueSession") ||
								mqSessionClassName.equals("com.ibm.mq.jms.MQXATopicSession")) {
							mqSessionClass = mqSessionClass.getSuperclass().getSuperclass();
						}
						if (fMQSession_messageConsumers==null) {
							fMQSession_messageConsumers = mqSessionClass.getDeclaredField("messageConsumers");
							fMQSession_messageConsumers.setAccessible(true);
						}
						Vector messageConsumers = (Vector)fMQSession_messageConsumers.get(mqSessionObject);
						Enumeration en = messageConsumers.elements();
						while(en.hasMoreElements()) {
							en.nextElement();
							jmsMQQueueObject = (Object)fMQMessageConsumer_queueSpec.get(mqObject);
							mqQueueObject = (Object)fMQMessageConsumer_queue.get(mqObject);
							jmsMQTopicObject = (Object)fMQMessageConsumer_topicSpec.get(mqObject);
							if(jmsMQQueueObject != null) {
								break;
							}
						}
					}
				}	
			}
			// This is the object isDynamicQueue receives: normally the queue object, but the
			// session's queue manager when the fallback below runs.
			Object mqQorQMObject = mqQueueObject;
			if(isQueue) {
				// For a queue, the fallback runs only when both queue fields are null. For a
				// topic, it runs whenever the topic field is null.
				if(jmsMQQueueObject == null && mqQueueObject == null) {
					// no queue found: use the session's queue manager and the destination argument
					mqQorQMObject = CAMQUtils.getMQSessionQueueManager(mqSessionObject);
					jmsMQQueueObject = (Object)invocationdata.getInvocationParameterAsObject(0);					
				}
			} else {
				if(jmsMQTopicObject == null) {
					// no topic found: use the session's queue manager and the destination argument
					mqQorQMObject = CAMQUtils.getMQSessionQueueManager(mqSessionObject);
					jmsMQTopicObject = (Object)invocationdata.getInvocationParameterAsObject(0);
				}
			}

			// A queue destination takes precedence over a topic destination. For an
			// MQTemporaryQueue the name field is looked up on its superclass, and the value is
			// trimmed, so "ORDERS  " becomes "ORDERS". A null name throws and is caught below.
			if(jmsMQQueueObject != null) {
				if (fJMS_MQQueue_baseQueueName==null) {
					Class jmsMQQueueClass = jmsMQQueueObject.getClass();
					if(jmsMQQueueClass.getName().equals("com.ibm.mq.jms.MQTemporaryQueue")) {
						jmsMQQueueClass = jmsMQQueueClass.getSuperclass();
					}
					fJMS_MQQueue_baseQueueName = jmsMQQueueClass.getDeclaredField("baseQueueName");
					fJMS_MQQueue_baseQueueName.setAccessible(true);
				}
				queuename = ((String)fJMS_MQQueue_baseQueueName.get(jmsMQQueueObject)).trim();
			} else if(jmsMQTopicObject != null) {
				// The temporary-topic class check runs on every call, but its result is used only
				// when the field handle is first cached.
				Class jmsMQTopicClass = jmsMQTopicObject.getClass();
				if(jmsMQTopicClass.getName().equals("com.ibm.mq.jms.MQTemporaryTopic")) {
					jmsMQTopicClass = jmsMQTopicClass.getSuperclass();
				}
				if (fJMS_MQTopic_baseTopicName==null) {					
					fJMS_MQTopic_baseTopicName = jmsMQTopicClass.getDeclaredField("baseTopicName");
					fJMS_MQTopic_baseTopicName.setAccessible(true);
				}		
				queuename = ((String)fJMS_MQTopic_baseTopicName.get(jmsMQTopicObject)).trim();
			}	
			// Worked example: queue "ORDERS" gives "Queues|ORDERS" and topic "PRICES" gives
			// "Topics|PRICES". A queue that CAQueueUtils reports as dynamic collapses to the
			// single name "Queues|Dynamic Queues", whatever its own name.
			if(isQueue && CAQueueUtils.isDynamicQueue(mqQorQMObject, queuename)) {
				queuename = "Queues|Dynamic Queues";
			} else if (isQueue) {
				queuename = "Queues|"+queuename;
			} else {
				queuename = "Topics|"+queuename;
			}						
		} catch (Exception e) {
			MQPPLog.getLogger().warn(MQPPLog.getModule(), "CAMQQueueSender:getQueueName:Exception: " + e.getMessage(), e);
			MQPPLog.getLogger().debug(e);
		}				
		// Runs even after an exception, on whatever value queuename then holds.
		queuename = CAMQUtils.checkMultipleQueues(queuename);
		MQPPLog.getLogger().debug(MQPPLog.getModule(), "CAMQQueueSender:getQueueName:Queue Name: " + queuename);
		return queuename;
	}
}
