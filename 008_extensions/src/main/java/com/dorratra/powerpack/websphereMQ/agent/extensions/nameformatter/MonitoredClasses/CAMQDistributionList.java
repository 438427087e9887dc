/*
 * Derives the host name and the queue manager name for a distribution-list invocation object by
 * reading its private mgr field, which holds the queue manager object. getQueueManagerName also
 * runs sendToDiscovery when TraceProperties.shouldStartDiscovery() returns true. For a
 * com.ibm.mq.MQDistributionList invocation, sendToDiscovery updates the put-message options and
 * builds a QueueVO for each list item through MQTransactionTracerUtil. getQueueName does no lookup
 * of its own. Any exception is logged, and the inherited field keeps its previous value.
 */
package com.dorratra.powerpack.websphereMQ.agent.extensions.nameformatter.MonitoredClasses;

import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.powerpack.websphereMQ.agent.extensions.nameformatter.logger.MQPPLog;
import com.dorratra.powerpack.websphereMQ.agent.extensions.nameformatter.utils.CAMQUtils;
import com.dorratra.powerpack.websphereMQ.agent.extensions.nameformatter.utils.CAQueueManagerUtils;
import com.dorratra.powerpack.websphereMQ.agent.extensions.nameformatter.utils.QueueVO;
import com.dorratra.powerpack.websphereMQ.agent.extensions.tracer.MQTransactionTracerUtil;
import com.dorratra.powerpack.websphereMQ.agent.extensions.tracer.TraceProperties;

import java.lang.reflect.Field;

public class CAMQDistributionList extends PlaceHolder {
    
    /**
     * Resolved from the class of the first invocation object seen, then shared by every instance
     * and both lookup methods.
     */
    private static Field        fMQDistributionList_mgr                 = null;

    public String getHostName(InvocationData invocationdata) {
        Object mqObject = invocationdata.getInvocationObject();
        Class mqDistributionListclass = mqObject.getClass();
        MQPPLog.getLogger().debug(MQPPLog.getModule(),"CAMQDistributionList:getHostName:mqDistributionListclass: "+mqDistributionListclass.getName());        
        try{
            if(fMQDistributionList_mgr == null){
                fMQDistributionList_mgr = mqDistributionListclass.getDeclaredField("mgr");
                fMQDistributionList_mgr.setAccessible(true);
            }
            Object mqQueueManagerObject = fMQDistributionList_mgr.get(mqObject);            
            // The host name comes from the queue manager object, looked up under the property key
            // "hostname".
            hostname = CAMQUtils.getPropertyMQQueueManager(mqQueueManagerObject,"hostname");            
        } catch (Exception e) {
            MQPPLog.getLogger().warn(MQPPLog.getModule(),"CAMQDistributionList:getHostName:Exception: "+e.getMessage());
            MQPPLog.getLogger().debug(e);            
        }
        MQPPLog.getLogger().debug(MQPPLog.getModule(),"CAMQDistributionList:getHostName:Host Name: "+hostname);        
        return hostname;
    }

    public String getQueueManagerName(InvocationData invocationdata) {
        Object mqObject = invocationdata.getInvocationObject();
        Class mqDistributionListclass = mqObject.getClass();
        MQPPLog.getLogger().debug(MQPPLog.getModule(),"CAMQDistributionList:getQueueManagerName:mqDistributionListclass: "+mqDistributionListclass.getName());
        try{
            if(fMQDistributionList_mgr == null){
                fMQDistributionList_mgr = mqDistributionListclass.getDeclaredField("mgr");
                fMQDistributionList_mgr.setAccessible(true);
            }                 
            Object mqQueueManagerObject = fMQDistributionList_mgr.get(mqObject);
            qmname = CAQueueManagerUtils.getQMName(mqQueueManagerObject);


        } catch (Exception e) {
            MQPPLog.getLogger().warn(MQPPLog.getModule(),"CAMQDistributionList:getQueueManagerName:Exception: "+e.getMessage());            
            MQPPLog.getLogger().debug(e);
        }  
        // This sits outside the try, so discovery still runs when the name lookup threw. Its log
        // lines show the hostname and qmname fields as they stand at that point.
        if (TraceProperties.shouldStartDiscovery()) {
            sendToDiscovery(invocationdata);    
        }        
        MQPPLog.getLogger().debug(MQPPLog.getModule(),"CAMQDistributionList:getQueueManagerName:Queue Manager Name: "+qmname);
        return qmname;
    }

     
    
    /**
     * Reads nothing from the invocation. It returns the inherited queuename exactly as it stands.
     */
    public String getQueueName(InvocationData invocationdata) {
        return queuename;
    }
    
    /**
     * Reports each item's outcome only through logging. The QueueVO returned for an item decides
     * only which log level is used.
     */
    private void sendToDiscovery(InvocationData data){
        try{
            Object object = data.getInvocationObject();
            QueueVO queueVO = null;
            Object mqPutMessageOptions = null;
            String objectClassName = object.getClass().getName();
            int invocationParameterCount = data.getInvocationParameterCount();
            // This is an exact class-name match; invocation objects of any other class skip
            // discovery entirely.
            if(objectClassName.equals("com.ibm.mq.MQDistributionList")) {
                // At least two parameters are required, and the second one (index 1) is taken as
                // the put-message options. With exactly one parameter, nothing is done.
                if(invocationParameterCount > 1){
                    mqPutMessageOptions = data.getInvocationParameterAsObject(1);                
                    // The options are updated before the list items are read, so the update
                    // happens even if the item loop then fails.
                    MQTransactionTracerUtil.updatePutMessageOptions(mqPutMessageOptions);
                    Object distributionListQM = MQTransactionTracerUtil.getDistributionListQueueManager(object);                    
                    String distributionListQMName = MQTransactionTracerUtil.getDistributionListQueueManagerName(object);
                    Object[] distributionListItems = MQTransactionTracerUtil.getDistributionListItems(object);
                    // A null items array throws a NullPointerException on .length, which the catch
                    // below logs.
                    for (int i = 0; i < distributionListItems.length; i++){
                        queueVO = MQTransactionTracerUtil.getDistributionListItemQueueVO(object,distributionListItems[i],distributionListQM,distributionListQMName);                    
                        if (queueVO != null){
                            MQPPLog.getLogger().debug(MQPPLog.getModule(),"CAMQDistributionList:sendToDiscovery:Host Name: "+hostname+" QueueManager Name: "+qmname + " is sent for discovery.");                
                        } else {
                            MQPPLog.getLogger().error(MQPPLog.getModule(),"CAMQDistributionList:sendToDiscovery:Host Name: "+hostname+" QueueManager Name: "+qmname + " will not be sent for discovery.");
                        }                              
                    } 
                }
            }
            
        } catch (Exception e) {            
            // An exception from any item stops the loop, so the remaining items are not processed.
            MQPPLog.getLogger().warn(MQPPLog.getModule(),"CAMQDistributionList:sendToDiscovery:Exception: "+e.getMessage());            
            MQPPLog.getLogger().debug(e);
        }         
    }
}
