/*
 * Reads the queue manager and queue name out of an instrumented MQ queue object through cached
 * reflective handles. The host and queue manager getters share the same lookup of the mgr field.
 * They differ only in what they ask of the queue manager object: the "hostname" property via
 * CAMQUtils, or the name via CAQueueManagerUtils. The queue-name getter reads the public name
 * field and reports dynamic queues under one name. Results are stored in inherited fields, so a
 * failed lookup returns the value those fields already held.
 */
package com.dorratra.powerpack.websphereMQ.agent.extensions.nameformatter.MonitoredClasses;

import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.powerpack.websphereMQ.agent.extensions.nameformatter.logger.MQPPLog;
import com.dorratra.powerpack.websphereMQ.agent.extensions.nameformatter.utils.CAMQUtils;
import com.dorratra.powerpack.websphereMQ.agent.extensions.nameformatter.utils.CAQueueManagerUtils;
import com.dorratra.powerpack.websphereMQ.agent.extensions.nameformatter.utils.CAQueueUtils;

import java.lang.reflect.Field;

/**
* Resolves host, queue manager and queue names for instrumented MQ queue objects.
*/
public class CAMQQueue extends PlaceHolder{
	
	/**
	 * Two handle pairs: fMQQueue6_mgr and fMQManagedObject6_name serve only
	 * com.ibm.msg.client.wmq.v6.base.internal.MQQueue. The other pair is resolved from whichever
	 * other queue class is seen first and reused for every later non-v6 object.
	 */
	private static Field fMQQueue_mgr = null;
	private static Field fMQManagedObject_name = null;
	private static Field fMQQueue6_mgr = null;
	private static Field fMQManagedObject6_name = null;
	
	public CAMQQueue(){
		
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
       Class mqQueueClass = mqObject.getClass();
       MQPPLog.getLogger().debug(MQPPLog.getModule(), "CAMQQueue:getHostName:mqQueueClass: " + mqQueueClass.getName());
		try{
			Object mqQueueManagerObject = null;
			
			// The class is matched by exact name on each call, so v6 objects never use the non-v6
			// handle and the reverse.
			if (mqQueueClass.getName().equals("com.ibm.msg.client.wmq.v6.base.internal.MQQueue")) {
				if(fMQQueue6_mgr == null){
					fMQQueue6_mgr = mqQueueClass.getDeclaredField("mgr");
					fMQQueue6_mgr.setAccessible(true);
				}
				
				mqQueueManagerObject = fMQQueue6_mgr.get(mqObject);
			} else {
				if(fMQQueue_mgr == null){
					// For MQSPIQueue the field is looked up on the superclass, since
					// getDeclaredField ignores inherited fields. This runs only on the first
					// non-v6 call, because the handle is cached afterwards.
					if(mqQueueClass.getName().equals("com.ibm.mq.MQSPIQueue")){
						mqQueueClass = mqQueueClass.getSuperclass();
					}
					
					fMQQueue_mgr = mqQueueClass.getDeclaredField("mgr");
					fMQQueue_mgr.setAccessible(true);
				}
				
				mqQueueManagerObject = fMQQueue_mgr.get(mqObject);
			}
			
			// getQueueManagerName repeats this same field lookup, so either getter may be the one
			// that fills the cache.
			hostname = CAMQUtils.getPropertyMQQueueManager(mqQueueManagerObject, "hostname");
		} catch (Exception e) {
			MQPPLog.getLogger().warn(MQPPLog.getModule(), "CAMQQueue:getHostName:Exception: " + e.getMessage());
			MQPPLog.getLogger().debug(e);
		}
		MQPPLog.getLogger().debug(MQPPLog.getModule(), "CAMQQueue:getHostName:Host Name: " + hostname);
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
      Class mqQueueClass = mqObject.getClass();
      MQPPLog.getLogger().debug(MQPPLog.getModule(), "CAMQQueue:getQueueManagerName:mqQueueClass: " + mqQueueClass.getName());
		try{
			Object mqQueueManagerObject = null;
			
			if (mqQueueClass.getName().equals("com.ibm.msg.client.wmq.v6.base.internal.MQQueue")) {
				if(fMQQueue6_mgr == null){
					fMQQueue6_mgr = mqQueueClass.getDeclaredField("mgr");
					fMQQueue6_mgr.setAccessible(true);
				}
				
				mqQueueManagerObject = fMQQueue6_mgr.get(mqObject);
			} else {
				if(fMQQueue_mgr == null){
					if(mqQueueClass.getName().equals("com.ibm.mq.MQSPIQueue")){
						mqQueueClass = mqQueueClass.getSuperclass();
					}
					
					fMQQueue_mgr = mqQueueClass.getDeclaredField("mgr");
					fMQQueue_mgr.setAccessible(true);
				}
				
				mqQueueManagerObject = fMQQueue_mgr.get(mqObject);
			}
			
			// Same queue manager object as in getHostName, but its name is requested instead of
			// the host property.
			qmname = CAQueueManagerUtils.getQMName(mqQueueManagerObject);
		} catch (Exception e) {
			MQPPLog.getLogger().warn(MQPPLog.getModule(), "CAMQQueue:getQueueManagerName:Exception: " + e.getMessage());
			MQPPLog.getLogger().debug(MQPPLog.getModule(), "CAMQQueue:getQueueManagerName:Exception: ",e);
		}
		MQPPLog.getLogger().debug(MQPPLog.getModule(), "CAMQQueue:getQueueManagerName:Queue Manager name: " + qmname);
        return qmname;
	}
	

     /**
     * Retrieves the Queue Name.
     *
     * @param a_invocationData Parameter of type InvocationData.
     * @return The Queue name.
     */
    @Override
    public String getQueueName(InvocationData a_invocationData) {
        Object mqObject = a_invocationData.getInvocationObject();
        Class mqQueueClass = mqObject.getClass();
        MQPPLog.getLogger().debug(MQPPLog.getModule(), "CAMQQueue:getQueueName:mqQueueClass: " + mqQueueClass.getName());
        try {
			if (mqQueueClass.getName().equals("com.ibm.msg.client.wmq.v6.base.internal.MQQueue")) {
				if(fMQManagedObject6_name == null){
					// getField returns only public fields but includes inherited ones, so no
					// superclass step or setAccessible call is needed here.
					fMQManagedObject6_name = mqQueueClass.getField("name");
				}
				
				queuename = ((String)fMQManagedObject6_name.get(mqObject)).trim();
			} else {
				if(fMQManagedObject_name == null){
					fMQManagedObject_name = mqQueueClass.getField("name");
				}
				
				queuename = ((String)fMQManagedObject_name.get(mqObject)).trim();
			}
			
			// A queue that CAQueueUtils judges dynamic from the object and its name is reported as
			// "Dynamic Queues", without the "Queues|" prefix that CAMQMessageProducer adds. A
			// plain queue named "ORDERS.IN  " is returned trimmed as "ORDERS.IN".
			if((queuename != null) && (CAQueueUtils.isDynamicQueue(mqObject, queuename))){
				queuename = "Dynamic Queues";
			}
		} catch (Exception e) {
			MQPPLog.getLogger().warn(MQPPLog.getModule(), "CAMQQueue:getQueueName:Exception: " + e.getMessage());
			MQPPLog.getLogger().debug(e);
		}
		MQPPLog.getLogger().debug(MQPPLog.getModule(), "CAMQQueue:getQueueName:Queue Name: " + queuename);
        return queuename;
    }  
            
}
