/*
 * Resolves the host and queue manager names for an instrumented MQ process object by reading its
 * parentQmgr field, declared on the object's superclass, through a reflective handle cached in a
 * static. The queue manager object found there is handed to CAMQUtils for the host name and to
 * CAQueueManagerUtils for its name. Results go into the inherited hostname and qmname fields; no
 * queue name is derived from this object.
 */
package com.dorratra.powerpack.websphereMQ.agent.extensions.nameformatter.MonitoredClasses;

import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.powerpack.websphereMQ.agent.extensions.nameformatter.logger.MQPPLog;
import com.dorratra.powerpack.websphereMQ.agent.extensions.nameformatter.utils.CAMQUtils;
import com.dorratra.powerpack.websphereMQ.agent.extensions.nameformatter.utils.CAQueueManagerUtils;

import java.lang.reflect.Field;

public class CAMQProcess extends PlaceHolder {

	/**
	 * Looked up once from the superclass of the first object seen, then reused by both getters on
	 * every instance.
	 */
	private static Field fMQManagedObject_parentQmgr = null;
	
	public CAMQProcess(){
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
        // getDeclaredField searches only the class it is called on, so the lookup targets the
        // direct superclass, where parentQmgr is read from.
        Class mqProcessSuperClass = mqObject.getClass().getSuperclass();
        MQPPLog.getLogger().debug(MQPPLog.getModule(), "CAMQProcess:getHostName:mqProcessSuperClass: " + mqProcessSuperClass.getName());
		try{
			if (fMQManagedObject_parentQmgr == null) {
				fMQManagedObject_parentQmgr = mqProcessSuperClass.getDeclaredField("parentQmgr");
				fMQManagedObject_parentQmgr.setAccessible(true);
			}
			
			Object mqQueueManagerObject = fMQManagedObject_parentQmgr.get(mqObject);
			// The host name is read as the "hostname" property of the queue manager object.
			hostname = CAMQUtils.getPropertyMQQueueManager(mqQueueManagerObject, "hostname");
		} catch (Exception e) {
			MQPPLog.getLogger().warn(MQPPLog.getModule(), "CAMQProcess:getHostName:Exception: " + e.getMessage());
			MQPPLog.getLogger().debug(e);
		}
		MQPPLog.getLogger().debug(MQPPLog.getModule(), "CAMQProcess:getHostName:Host Name: " + hostname);
		// On failure the exception is logged and the inherited field is returned with its earlier
		// value.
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
        Class mqProcessSuperClass = mqObject.getClass().getSuperclass();
        MQPPLog.getLogger().debug(MQPPLog.getModule(), "CAMQProcess:getQueueManagerName:mqProcessSuperClass: " + mqProcessSuperClass.getName());
		try{
			if (fMQManagedObject_parentQmgr == null) {
				fMQManagedObject_parentQmgr = mqProcessSuperClass.getDeclaredField("parentQmgr");
				fMQManagedObject_parentQmgr.setAccessible(true);
			}

			Object mqQueueManagerObject = fMQManagedObject_parentQmgr.get(mqObject);
			qmname = CAQueueManagerUtils.getQMName(mqQueueManagerObject);
		} catch (Exception e) {
			MQPPLog.getLogger().warn(MQPPLog.getModule(), "CAMQProcess:getQueueManagerName:Exception: " + e.getMessage());
			MQPPLog.getLogger().debug(e);
		} 
		MQPPLog.getLogger().debug(MQPPLog.getModule(), "CAMQProcess:getQueueManagerName:Queue Manager Name: " + qmname);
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
    	// Returns the inherited queuename field unchanged, without reading the invocation object.
    	return queuename;
    }
}
