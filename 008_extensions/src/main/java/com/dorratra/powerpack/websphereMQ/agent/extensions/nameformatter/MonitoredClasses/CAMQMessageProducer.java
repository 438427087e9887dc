/*
 * Derives the host, queue manager and destination names for an instrumented MQ JMS message
 * producer or consumer by reading private fields of the invocation object through reflection. Each
 * getter takes the object from InvocationData and reaches into it with a Field handle that is
 * looked up once and then kept in a static. It hands the extracted object to CAMQUtils,
 * CAQueueManagerUtils or CAQueueUtils. Results are stored in the inherited hostname, qmname and
 * queuename fields before being returned, so a failed lookup logs the exception and returns
 * whatever those fields already held.
 */
package com.dorratra.powerpack.websphereMQ.agent.extensions.nameformatter.MonitoredClasses;

import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.powerpack.websphereMQ.agent.extensions.nameformatter.logger.MQPPLog;
import com.dorratra.powerpack.websphereMQ.agent.extensions.nameformatter.utils.CAMQUtils;
import com.dorratra.powerpack.websphereMQ.agent.extensions.nameformatter.utils.CAQueueManagerUtils;
import com.dorratra.powerpack.websphereMQ.agent.extensions.nameformatter.utils.CAQueueUtils;

import java.lang.reflect.Field;

public class CAMQMessageProducer extends PlaceHolder {

	
	/**
	 * Reflective handles shared by every instance and call: each is null until the first call that
	 * needs it and is then kept, so its declaring class is resolved from the first object seen.
	 */
	private static Field fMQMessageProducer_session	= null;
	private static Field fMQMessageProducer_queueSpec	= null;
	private static Field fMQMessageProducer_TopicSpec	= null;
	private static Field fMQMessageProducer_queue		= null;
	private static Field fMQMessageConsumer_queueSpec	= null;
	private static Field fMQMessageConsumer_topicSpec	= null;
	private static Field fMQMessageConsumer_queue		= null;
	/**
	 * Handles on the name fields of the queue and topic destination objects, not of the producer
	 * or consumer itself.
	 */
	private static Field fJMS_MQQueue_baseQueueName	= null;
	private static Field fJMS_MQTopic_baseTopicName	= null;
	
	public CAMQMessageProducer(){
	}

	/**
	 * Retrieves the Host Name.
	 *
	 * @param a_invocationData Parameter of type InvocationData.
	 * @return The Host name.
	 */
	@Override
	public String getHostName(InvocationData a_invocationData) {
        Object mqObject = a_invocationData.getInvocationObject();
        Class mqMessageProducerClass = mqObject.getClass();
        MQPPLog.getLogger().debug(MQPPLog.getModule(), "CAMQMessageProducer:getHostName:mqMessageProducerClass: " + mqMessageProducerClass.getName());
		try{
			// getDeclaredField finds only fields declared on that exact class, and setAccessible
			// is needed to read it from outside. getQueueManagerName repeats this setup, so either
			// getter may run first.
			if (fMQMessageProducer_session == null) {
				fMQMessageProducer_session = mqMessageProducerClass.getDeclaredField("session");
				fMQMessageProducer_session.setAccessible(true);
			}

			Object mqSessionObject = fMQMessageProducer_session.get(mqObject);
			hostname = CAMQUtils.getMQSessionHostName(mqSessionObject);
		} catch (Exception e) {
			MQPPLog.getLogger().warn(MQPPLog.getModule(), "CAMQMessageProducer:getHostName:Exception: " + e.getMessage());
			MQPPLog.getLogger().debug(e);
		}
		MQPPLog.getLogger().debug(MQPPLog.getModule(), "CAMQJMSSession:getHostName:Host Name: " + hostname);
		// The inherited field is returned even when the try block failed, so the caller then gets
		// the value left from an earlier call.
		return hostname;
	}
	
	/**
	 * Retrieves the Queue Manager Name.
	 *
	 * @param a_invocationData Parameter of type InvocationData.
	 * @return the Queue Manager name
	 * @see com.dorratra.powerpack.websphereMQ.agent.extensions.nameformatter.MonitoredClasses.PlaceHolder#getQueueManagerName(com.dorratra.introscope.agent.trace.InvocationData)
	 */
	@Override
	public String getQueueManagerName(InvocationData a_invocationData) {
        Object mqObject = a_invocationData.getInvocationObject();
        Class mqMessageProducerClass = mqObject.getClass();
        MQPPLog.getLogger().debug(MQPPLog.getModule(), "CAMQMessageProducer:getQueueManagerName:mqMessageProducerClass: " + mqMessageProducerClass.getName());
		try{
			if (fMQMessageProducer_session == null) {
				fMQMessageProducer_session = mqMessageProducerClass.getDeclaredField("session");
				fMQMessageProducer_session.setAccessible(true);
			}

			Object mqSessionObject = fMQMessageProducer_session.get(mqObject);
			qmname = CAMQUtils.getMQSessionQueueManagerName(mqSessionObject);
			
			// A null name, or one of only whitespace such as "   " that trims to length 0, falls
			// through to the fallback; a non-blank session name is kept as is.
			if ((qmname != null) && (qmname.trim().length() != 0)) {
				// nothing to do ...
			} else {
				// Fallback: fetch the session's queue manager object and ask CAQueueManagerUtils
				// for its name.
				Object mqQueueManagerObject = CAMQUtils.getMQSessionQueueManager(mqSessionObject);
				qmname = CAQueueManagerUtils.getQMName(mqQueueManagerObject);
			}
		} catch (Exception e) {
			MQPPLog.getLogger().warn(MQPPLog.getModule(), "CAMQMessageProducer:getQueueManagerName:Exception: " + e.getMessage());
			MQPPLog.getLogger().debug(e);
		} 
		MQPPLog.getLogger().debug(MQPPLog.getModule(), "CAMQQueueSession:getQueueManagerName:Queue Manager Name: " + qmname);
        return qmname;
	}

	

     /**
     * Retrieves the Queue Name, prefixed with "Queues|" or "Topics|".
     *
     * @param a_invocationData Parameter of type InvocationData.
     * @return The Queue name.
     */
    @Override
    public String getQueueName(InvocationData a_invocationData) {
    	// Starts true, so a queue is assumed unless a topic destination is found below.
    	boolean isQueue = true;
        Object mqObject = a_invocationData.getInvocationObject();
        Class mqMessageProducerClass = mqObject.getClass();
        MQPPLog.getLogger().debug(MQPPLog.getModule(), "CAMQMessageProducer:getQueueName:mqMessageProducerClass: " + mqMessageProducerClass.getName());

        try {
            Object jmsMQQueueObject = null;
            Object mqQueueObject = null;
        	Object jmsMQTopicObject = null;

        	// Only these two runtime classes are handled; for any other class all three
        	// destination objects stay null. Producer and consumer keep separate cached handles
        	// because their fields belong to different classes.
        	if (mqMessageProducerClass.getName().equals("com.ibm.mq.jms.MQMessageProducer")){
        		if(fMQMessageProducer_queueSpec == null){
        			fMQMessageProducer_queueSpec = mqMessageProducerClass.getDeclaredField("queueSpec");
        			fMQMessageProducer_queueSpec.setAccessible(true);
        		}
                                
        		if(fMQMessageProducer_queue == null){
        			fMQMessageProducer_queue = mqMessageProducerClass.getDeclaredField("queue");
        			fMQMessageProducer_queue.setAccessible(true);
        		}
        		
        		if(fMQMessageProducer_TopicSpec == null){
        			// Field names are case-sensitive: this path asks for "TopicSpec" and the
        			// consumer path for "topicSpec". A missing field raises NoSuchFieldException,
        			// which lands in the catch below.
        			fMQMessageProducer_TopicSpec = mqMessageProducerClass.getDeclaredField("TopicSpec");
        			fMQMessageProducer_TopicSpec.setAccessible(true);
        		}
        		
        		// All three are read before choosing queue or topic; the raw queue object is used
        		// only for the dynamic-queue check.
        		jmsMQQueueObject = fMQMessageProducer_queueSpec.get(mqObject);
        		jmsMQTopicObject = fMQMessageProducer_TopicSpec.get(mqObject);
        		mqQueueObject = fMQMessageProducer_queue.get(mqObject);
        	}else if (mqMessageProducerClass.getName().equals("com.ibm.mq.jms.MQMessageConsumer")){
        		if(fMQMessageConsumer_queueSpec == null){
        			fMQMessageConsumer_queueSpec = mqMessageProducerClass.getDeclaredField("queueSpec");
        			fMQMessageConsumer_queueSpec.setAccessible(true);
        		}
                                
        		if(fMQMessageConsumer_queue == null){
        			fMQMessageConsumer_queue = mqMessageProducerClass.getDeclaredField("queue");
        			fMQMessageConsumer_queue.setAccessible(true);
        		}
        		
        		if(fMQMessageConsumer_topicSpec == null){
        			fMQMessageConsumer_topicSpec = mqMessageProducerClass.getDeclaredField("topicSpec");
        			fMQMessageConsumer_topicSpec.setAccessible(true);
        		}
        		
        		jmsMQQueueObject = fMQMessageConsumer_queueSpec.get(mqObject);
        		mqQueueObject = fMQMessageConsumer_queue.get(mqObject);
        		jmsMQTopicObject = fMQMessageConsumer_topicSpec.get(mqObject);
        	}
        	
        	// A queue spec takes precedence; the topic spec is consulted only when no queue spec
        	// is set.
        	if (jmsMQQueueObject != null) {
        		if(fJMS_MQQueue_baseQueueName == null){
        			Class jmsMQQueueClass = jmsMQQueueObject.getClass();
        	
        			// For a temporary queue the field is looked up on the superclass, because
        			// getDeclaredField does not search inherited fields.
        			if (jmsMQQueueClass.getName().equals("com.ibm.mq.jms.MQTemporaryQueue")) {
        				jmsMQQueueClass = jmsMQQueueClass.getSuperclass();
        			}
        	
        			fJMS_MQQueue_baseQueueName = jmsMQQueueClass.getDeclaredField("baseQueueName");
        			fJMS_MQQueue_baseQueueName.setAccessible(true);
        		}
        	
        		queuename = ((String)fJMS_MQQueue_baseQueueName.get(jmsMQQueueObject)).trim();
        		isQueue = true;
        	} else if (jmsMQTopicObject != null) {
        		// Here the class is resolved on every call, though the handle itself is still
        		// cached once.
        		Class jmsMQTopicClass = jmsMQTopicObject.getClass();
        	
        		if (jmsMQTopicClass.getName().equals("com.ibm.mq.jms.MQTemporaryTopic")) {
        			jmsMQTopicClass = jmsMQTopicClass.getSuperclass();
        		}
        	
        		if(fJMS_MQTopic_baseTopicName == null){
        			fJMS_MQTopic_baseTopicName = jmsMQTopicClass.getDeclaredField("baseTopicName");
        			fJMS_MQTopic_baseTopicName.setAccessible(true);
        		}
        	
        		queuename = ((String)fJMS_MQTopic_baseTopicName.get(jmsMQTopicObject)).trim();
        		isQueue = false;
        	}

        	// Dynamic queues, as judged by CAQueueUtils from the queue object and name, collapse
        	// into one "Queues|Dynamic Queues" entry. Other queues become, e.g.,
        	// "Queues|ORDERS.IN" and topics "Topics|PRICES".
        	if(isQueue && CAQueueUtils.isDynamicQueue(mqQueueObject, queuename)){
        		queuename = "Queues|Dynamic Queues";
        	}else if(isQueue){
        		queuename = "Queues|" + queuename;
        	}else{
        		queuename = "Topics|" + queuename;
        	}
        } catch (Exception e) {
        	// Any reflection, cast or lookup failure ends here, leaving queuename at whatever it
        	// held when the exception was thrown.
        	MQPPLog.getLogger().warn(MQPPLog.getModule(), "CAMQMessageProducer:getQueueName:Exception: " + e.getMessage());
        	MQPPLog.getLogger().debug(e);
        }
        MQPPLog.getLogger().debug(MQPPLog.getModule(), "CAMQMessageProducer:getQueueName:Queue Name: " + queuename);
        return queuename;
    }
}
