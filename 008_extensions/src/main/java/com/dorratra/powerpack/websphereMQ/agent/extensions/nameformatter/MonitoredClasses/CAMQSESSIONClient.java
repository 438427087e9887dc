/*
 * Resolves the host name and queue manager name for a client-mode MQ session. It reads the
 * mqManCon field declared on the session's superclass, then reads from the connection object that
 * field holds. Both field handles are looked up on first use and cached in static fields shared by
 * all instances, with no later class check. Results land in the fields inherited from PlaceHolder
 * and keep their prior values if any step throws.
 */
package com.dorratra.powerpack.websphereMQ.agent.extensions.nameformatter.MonitoredClasses;

import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.powerpack.websphereMQ.agent.extensions.nameformatter.logger.MQPPLog;
import com.dorratra.powerpack.websphereMQ.agent.extensions.nameformatter.utils.CAMQUtils;
import com.dorratra.powerpack.websphereMQ.agent.extensions.nameformatter.utils.CAQueueManagerUtils;

import java.lang.reflect.Field;

public class CAMQSESSIONClient extends PlaceHolder 
{
		private static Field fMQSESSION_mqManCon = null;
		private static Field fMQManagedConnectionJ11_qmgrName = null;
		
		
		@Override
		public String getHostName(InvocationData invocationdata)
		{
			Object mqObject = invocationdata.getInvocationObject();
			
			Class mqSESSIONClientClass = mqObject.getClass();
			MQPPLog.getLogger().debug(MQPPLog.getModule(), "CAMQSESSIONClient:getHostName:mqSESSIONClientClass: " + mqSESSIONClientClass.getName());
			
			try
			{
				if(fMQSESSION_mqManCon == null)
				{
					// getDeclaredField does not search superclasses, so the lookup targets the
					// direct superclass of the invocation object's class.
					fMQSESSION_mqManCon = mqSESSIONClientClass.getSuperclass().getDeclaredField("mqManCon");
					fMQSESSION_mqManCon.setAccessible(true);
				}
				
				//MQManagedConnectionJ11
				Object mqManConObject = fMQSESSION_mqManCon.get(mqObject);
				
				// A failure here or in the field read leaves hostname at its earlier value,
				// HOST_UNKNOWN on a fresh instance.
				hostname = CAMQUtils.getPropertyMQManagedConnection(mqManConObject, "hostname");
			}			
			catch(Exception e)
			{
				MQPPLog.getLogger().warn(MQPPLog.getModule(),  "CAMQSESSIONClient:getHostName:Exception: " + e.getMessage());
				MQPPLog.getLogger().debug(e);				
			}
			MQPPLog.getLogger().debug(MQPPLog.getModule(),  "CAMQSESSIONClient:getHostName:Host Name: " + hostname);
			return hostname;
		}
		
		@Override 
		@SuppressWarnings("unchecked")
		public String getQueueManagerName(InvocationData invocationdata)
		{
			// The QM name is read from the associated MQManagedConnection.
			
			Object mqObject = invocationdata.getInvocationObject();
			Class mqSESSIONClientClass = mqObject.getClass();
			MQPPLog.getLogger().debug(MQPPLog.getModule(), "CAMQSESSIONClient:getQueueManagerName:mqSESSIONClientClass: " + mqSESSIONClientClass.getName());
			
			try
			{
				if(fMQSESSION_mqManCon == null)
				{
					fMQSESSION_mqManCon = mqSESSIONClientClass.getSuperclass().getDeclaredField("mqManCon");
					fMQSESSION_mqManCon.setAccessible(true);
				}
				
				//MQManagedConnectionJ11
				Object mqManConObject = fMQSESSION_mqManCon.get(mqObject);
				Class mqManConClass = mqManConObject.getClass();
				
				if(fMQManagedConnectionJ11_qmgrName == null)
				{
					// Taken from the runtime class of the first connection seen, then reused for
					// every later call.
					fMQManagedConnectionJ11_qmgrName = mqManConClass.getDeclaredField("qmgrName");
					fMQManagedConnectionJ11_qmgrName.setAccessible(true);
				}
			
				qmname = (String)fMQManagedConnectionJ11_qmgrName.get(mqManConObject);

				// Fall back to the connection details when qmgrName is empty
				if (qmname == null || (qmname != null && (qmname=qmname.trim()).length() == 0) )
				{
					// Reached only when qmgrName is null or blank; the condition has already
					// stored the trimmed name, so " QM1 " comes back as "QM1".
					qmname = CAQueueManagerUtils.getQueueManagerDetailFromMQManConnJ11(mqManConObject);
				}
			}
			
			catch(Exception e)
			{
				MQPPLog.getLogger().warn(MQPPLog.getModule(),  "CAMQSESSIONClient:getQueueManagerName:Exception: " + e.getMessage());
				MQPPLog.getLogger().debug(e);		
			}			
			
			MQPPLog.getLogger().debug(MQPPLog.getModule(),  "CAMQSESSIONClient:getQueueManagerName:Queue Manager Name: " + qmname);
			return qmname;
		}

		/**
		 * MQ Session does not have a queue name. Must use base class function 
		 */
		@Override
		public String getQueueName(InvocationData invocationdata)
		{
		    // Returns the inherited queuename, which this class never sets, so it starts as
		    // QUEUE_UNKNOWN.
		    return queuename;
		}
}
