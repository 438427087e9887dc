/*
 * Derives the host name and the queue manager name from a managed-connection invocation object.
 * The queue manager name is first read from the private qmgrName field by reflection. When that
 * value is null or blank, the name comes from CAQueueManagerUtils instead. The host name comes
 * from a CAMQUtils property lookup. getQueueName returns the inherited queuename unchanged.
 */
package com.dorratra.powerpack.websphereMQ.agent.extensions.nameformatter.MonitoredClasses;

import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.powerpack.websphereMQ.agent.extensions.nameformatter.logger.MQPPLog;
import com.dorratra.powerpack.websphereMQ.agent.extensions.nameformatter.utils.CAMQUtils;
import com.dorratra.powerpack.websphereMQ.agent.extensions.nameformatter.utils.CAQueueManagerUtils;

import java.lang.reflect.Field;

public class CAMQManagedConnectionJ11 extends PlaceHolder {
    
    /**
     * Two caches are kept because Field.get throws IllegalArgumentException on an object whose
     * class does not declare that field. A Field resolved on the v6 class therefore cannot be
     * reused for the other class.
     */
    private static Field         fMQManagedConnectionJ11_qmgrName                  = null;
    private static Field         fMQManagedConnectionJ116_qmgrName                 = null;
    
    public String getHostName(InvocationData invocationdata) {
        Object mqObject = invocationdata.getInvocationObject();
        Class mqManConClass = mqObject.getClass();
        MQPPLog.getLogger().debug(MQPPLog.getModule(),"CAMQManagedConnectionJ11:getHostName:mqManConClass: "+mqManConClass.getName());        
        try{

            // Looks up the "hostname" property directly on the connection object, with no
            // reflection step in this class.
            hostname = CAMQUtils.getPropertyMQManagedConnection(mqObject,"hostname");
        } catch (Exception e) {
            MQPPLog.getLogger().warn(MQPPLog.getModule(),"CAMQManagedConnectionJ11:getHostName:Exception: "+e.getMessage());
            MQPPLog.getLogger().debug(e);            
        }
        MQPPLog.getLogger().debug(MQPPLog.getModule(),"CAMQManagedConnectionJ11:getHostName:Host Name: "+hostname);        
        return hostname;
    }

    public String getQueueManagerName(InvocationData invocationdata) {
        Object mqObject = invocationdata.getInvocationObject();
        Class mqManConClass = mqObject.getClass();
        MQPPLog.getLogger().debug(MQPPLog.getModule(),"CAMQManagedConnectionJ11:getQueueManagerName:classname"+mqManConClass.getName());
        try{            
            // Exact name check. Every other class goes to the else branch, and the first such
            // class seen fills its cache.
            if (mqManConClass.getName().equals("com.ibm.msg.client.wmq.v6.base.internal.MQManagedConnectionJ11")){
                if(fMQManagedConnectionJ116_qmgrName == null) {
                    fMQManagedConnectionJ116_qmgrName = mqManConClass.getDeclaredField("qmgrName");
                    fMQManagedConnectionJ116_qmgrName.setAccessible(true);
                }
                qmname = (String)fMQManagedConnectionJ116_qmgrName.get(mqObject);
            }else{
                if(fMQManagedConnectionJ11_qmgrName == null) {
                    fMQManagedConnectionJ11_qmgrName = mqManConClass.getDeclaredField("qmgrName");
                    fMQManagedConnectionJ11_qmgrName.setAccessible(true);
                }
                qmname = (String)fMQManagedConnectionJ11_qmgrName.get(mqObject);
            }
            // The assignment inside the condition stores non-blank names trimmed, so " QM1 "
            // becomes "QM1". A null or all-space value goes to the fallback.
            if (qmname == null || (qmname = qmname.trim()).length() == 0) {
                qmname = CAQueueManagerUtils.getQueueManagerDetailFromMQManConnJ11(mqObject);
            }
            
        } catch (Exception e) {
            MQPPLog.getLogger().warn(MQPPLog.getModule(),"CAMQManagedConnectionJ11:getQueueManagerName:Exception: "+e.getMessage());
            MQPPLog.getLogger().debug(e);
        }
        MQPPLog.getLogger().debug(MQPPLog.getModule(),"CAMQManagedConnectionJ11:getQueueManagerName:Queue Manager Name: "+qmname);
        return qmname;
    }

     
    
    /**
     * Performs no lookup; it returns whatever the inherited queuename field already holds.
     */
    public String getQueueName(InvocationData invocationdata) {

        return queuename;
    }
}
