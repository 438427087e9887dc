/*
 * Derives the host name, the queue manager name and a category-prefixed queue or topic name from
 * the connection-consumer object held in InvocationData. Each method reads the consumer's private
 * conn or dest field by reflection and hands the result to CAMQUtils, CAQueueManagerUtils or
 * CAQueueUtils. The Field handles are cached in static fields that all instances share. Each
 * method stores its result in the inherited hostname, qmname or queuename field and returns it.
 * Every method resolves conn lazily on its own, so the methods need no particular call order.
 */
package com.dorratra.powerpack.websphereMQ.agent.extensions.nameformatter.MonitoredClasses;

import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.powerpack.websphereMQ.agent.extensions.nameformatter.logger.MQPPLog;
import com.dorratra.powerpack.websphereMQ.agent.extensions.nameformatter.utils.CAMQUtils;
import com.dorratra.powerpack.websphereMQ.agent.extensions.nameformatter.utils.CAQueueManagerUtils;
import com.dorratra.powerpack.websphereMQ.agent.extensions.nameformatter.utils.CAQueueUtils;

import java.lang.reflect.Field;

public class CAMQConnectionConsumer extends PlaceHolder{    
    /**
     * Each Field is looked up once, through getDeclaredField, on the class of the first invocation
     * object that reaches it. It is then reused for every later call. getDeclaredField finds only
     * fields declared on that exact class, not inherited ones.
     */
    private static Field        fMQConnectionConsumer_conn                      = null;
    private static Field        fMQConnectionConsumer_dest                      = null;
    /**
     * Filled only when the destination's class is exactly com.ibm.mq.jms.MQQueue; the topic cache
     * below is filled likewise only for com.ibm.mq.jms.MQTopic.
     */
    private static Field        fJMS_MQQueue_baseQueueName                      = null;
    private static Field        fJMS_MQTopic_baseTopicName                      = null;
    
    public String getHostName(InvocationData invocationdata) {
        Object mqObject = invocationdata.getInvocationObject();
        Class connConsumerClass = mqObject.getClass();
        MQPPLog.getLogger().debug(MQPPLog.getModule(),"CAMQConnectionConsumer:getHostName:connConsumerClass: "+connConsumerClass.getName());        
        try{
            // setAccessible lets the private conn field be read. The same cache is used by
            // getQueueManagerName and getQueueName, so whichever runs first fills it.
            if(fMQConnectionConsumer_conn == null) {
                fMQConnectionConsumer_conn = connConsumerClass.getDeclaredField("conn");
                fMQConnectionConsumer_conn.setAccessible(true);
            }
            Object mqConnectionObject = fMQConnectionConsumer_conn.get(mqObject);
            hostname = CAMQUtils.getMQConnectionHostName(mqConnectionObject);           
        } catch (Exception e) {
            // The hostname field is not reset on failure, so the method returns whatever value the
            // field already held.
            MQPPLog.getLogger().warn(MQPPLog.getModule(),"CAMQConnectionConsumer:getHostName:Exception: "+e.getMessage());
            MQPPLog.getLogger().debug(e);
        }
        MQPPLog.getLogger().debug(MQPPLog.getModule(),"CAMQConnectionConsumer:getHostName:Host Name: "+hostname);        
        return hostname;
    }

    public String getQueueManagerName(InvocationData invocationdata) {
        Object mqObject = invocationdata.getInvocationObject();
        Class connConsumerClass = mqObject.getClass();
        MQPPLog.getLogger().debug(MQPPLog.getModule(),"CAMQConnectionConsumer:getQueueManagerName:connConsumerClass: "+connConsumerClass.getName());        
        try{            
            if(fMQConnectionConsumer_conn == null) {
                fMQConnectionConsumer_conn = connConsumerClass.getDeclaredField("conn");
                fMQConnectionConsumer_conn.setAccessible(true);                
            }
            Object mqConnectionObject = fMQConnectionConsumer_conn.get(mqObject);
            qmname = CAMQUtils.getMQConnectionQueueManagerName(mqConnectionObject);
            // Fallback: if the connection itself yields null or only whitespace (for example "   "
            // trims to length 0), the queue manager object is fetched from the connection and
            // asked for its name. A non-blank name is returned untrimmed.
            if (qmname == null || qmname.trim().length() == 0){
                Object mqQueueManagerObject = CAMQUtils.getMQConnectionQueueManager(mqConnectionObject);
                qmname = CAQueueManagerUtils.getQMName(mqQueueManagerObject);                                
            }
            
        } catch (Exception e) {
            MQPPLog.getLogger().warn(MQPPLog.getModule(),"CAMQConnectionConsumer:getQueueManagerName:Exception: "+e.getMessage());
            MQPPLog.getLogger().debug(e);
        }
        MQPPLog.getLogger().debug(MQPPLog.getModule(),"CAMQConnectionConsumer:getQueueManagerName:Queue Manager Name: "+qmname);
        return qmname;
    }

    public String getQueueName(InvocationData invocationdata) {
        // Stays true when the destination is neither of the two recognised classes. In that case
        // the Queues| prefix is applied to whatever queuename already held.
        boolean isQueue = true;
        Object mqObject = invocationdata.getInvocationObject();
        Class connConsumerClass = mqObject.getClass();
        MQPPLog.getLogger().debug(MQPPLog.getModule(),"CAMQConnectionConsumer:getQueueName:connConsumerClass: "+connConsumerClass.getName());        
        try{
            if(fMQConnectionConsumer_dest == null) {
                fMQConnectionConsumer_dest = connConsumerClass.getDeclaredField("dest");
                fMQConnectionConsumer_dest.setAccessible(true);
            }
            Object destObject = fMQConnectionConsumer_dest.get(mqObject);
            // A null dest value throws a NullPointerException here, which the catch below logs.
            Class destClass = destObject.getClass();
            String destClassName = destClass.getName();
            // This is an exact class-name match, so subclasses of MQQueue or MQTopic fall through
            // both branches.
            if(destClassName.equals("com.ibm.mq.jms.MQQueue")){
                isQueue = true;                 
                if(fJMS_MQQueue_baseQueueName == null) {
                    fJMS_MQQueue_baseQueueName = destClass.getDeclaredField("baseQueueName");
                    fJMS_MQQueue_baseQueueName.setAccessible(true);
                }
                // The stored name is trimmed. A null baseQueueName makes the cast-and-trim throw,
                // so the prefix steps below are skipped.
                queuename = ((String)fJMS_MQQueue_baseQueueName.get(destObject)).trim();
            } else if(destClassName.equals("com.ibm.mq.jms.MQTopic")){
                isQueue = false;
                if(fJMS_MQTopic_baseTopicName == null) {
                    fJMS_MQTopic_baseTopicName = destClass.getDeclaredField("baseTopicName");
                    fJMS_MQTopic_baseTopicName.setAccessible(true);
                }                
                queuename = ((String)fJMS_MQTopic_baseTopicName.get(destObject)).trim();
            }
            /*
             *  Check for Dynamic Queues.
             */
            if(fMQConnectionConsumer_conn == null) {
                fMQConnectionConsumer_conn = connConsumerClass.getDeclaredField("conn");
                fMQConnectionConsumer_conn.setAccessible(true);                
            }
            // The dynamic-queue test needs the queue manager, which is reached through the
            // connection rather than through the destination.
            Object mqConnectionObject = fMQConnectionConsumer_conn.get(mqObject);
            Object mqQueueManagerObject = CAMQUtils.getMQConnectionQueueManager(mqConnectionObject);
            
            // The && short-circuits, so isDynamicQueue runs only for queues. Example:
            // baseQueueName "APP.IN " becomes "Queues|APP.IN", or "Queues|Dynamic Queues" if it is
            // dynamic. A topic "prices" becomes "Topics|prices".
            if (isQueue && CAQueueUtils.isDynamicQueue(mqQueueManagerObject,queuename)){
                // Every dynamic queue maps to this one name, whatever its actual name is.
                queuename = "Queues|Dynamic Queues";
            }else if (isQueue){
                queuename = "Queues|"+queuename;
            }else {
                queuename = "Topics|"+queuename;
            }
            
        } catch (Exception e) {
            MQPPLog.getLogger().warn(MQPPLog.getModule(),"CAMQConnectionConsumer:getQueueName:Exception: "+e.getMessage());
            MQPPLog.getLogger().debug(e);
        }
        MQPPLog.getLogger().debug(MQPPLog.getModule(),"CAMQConnectionConsumer:getQueueName:Queue Name: "+queuename);
        return queuename;
    }
}
