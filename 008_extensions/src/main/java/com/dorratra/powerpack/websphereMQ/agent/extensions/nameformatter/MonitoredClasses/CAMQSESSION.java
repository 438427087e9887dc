/*
 * Resolves the host name and queue manager name for an intercepted MQ session object. It reads the
 * session's private mqManCon field through reflection, then queries the connection object that
 * field holds. The v6 internal MQSESSION class, matched by exact class name, gets its own cached
 * field handles; any other session class uses a second set. Results are written to the hostname
 * and qmname fields inherited from PlaceHolder, which keep their prior values whenever a step
 * throws.
 */
package com.dorratra.powerpack.websphereMQ.agent.extensions.nameformatter.MonitoredClasses;

import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.powerpack.websphereMQ.agent.extensions.nameformatter.logger.MQPPLog;
import com.dorratra.powerpack.websphereMQ.agent.extensions.nameformatter.utils.CAMQUtils;
import com.dorratra.powerpack.websphereMQ.agent.extensions.nameformatter.utils.CAQueueManagerUtils;

import java.lang.reflect.Field;

public class CAMQSESSION extends PlaceHolder
{
		/**
		 * Handles for session classes other than the v6 internal one; each is checked against the
		 * object it is used on and looked up again when it does not fit.
		 */
		private static Field fMQSESSION_mqManCon = null;
		private static Field fMQManagedConnectionJ11_qmgrName = null;	
		
		/**
		 * Handles for the v6 internal session class, looked up on first use and reused afterwards
		 * with no class check.
		 */
		private static Field fMQSESSION6_mqManCon = null;
		private static Field fMQManagedConnectionJ116_qmgrName = null;	
		
		@Override
		public String getHostName(InvocationData invocationdata)
		{
			Object mqObject = invocationdata.getInvocationObject();
			
			Class mqSESSIONClass = mqObject.getClass();
			MQPPLog.getLogger().debug(MQPPLog.getModule(), "CAMQSESSION:getHostName:mqSESSIONClass: " + mqSESSIONClass.getName());
			
			// The invocation object is the MQSESSION; its managed connection holds the host name
			try
			{
				Object mqManConObject = null;
				if(mqSESSIONClass.getName().equals("com.ibm.msg.client.wmq.v6.base.internal.MQSESSION"))
				{
					if(fMQSESSION6_mqManCon == null)
					{
						fMQSESSION6_mqManCon = mqSESSIONClass.getDeclaredField("mqManCon");
						fMQSESSION6_mqManCon.setAccessible(true);
					}
					
					//MQManagedConnectionJ11
					mqManConObject = fMQSESSION6_mqManCon.get(mqObject);
				}
				else
				{
					// Field.get throws IllegalArgumentException for an object that is not an
					// instance of the field's declaring class, so the handle is refreshed when a
					// session of another class arrives; getDeclaredField sees only fields declared
					// on that exact class.
					if(fMQSESSION_mqManCon == null || (fMQSESSION_mqManCon != null && !fMQSESSION_mqManCon.getDeclaringClass().isInstance(mqObject)) )
					{
						fMQSESSION_mqManCon = mqSESSIONClass.getDeclaredField("mqManCon");
						fMQSESSION_mqManCon.setAccessible(true);
					}
					
					//MQManagedConnectionJ11
					mqManConObject = fMQSESSION_mqManCon.get(mqObject);
				}

				// The connection object is handed to CAMQUtils to extract the host name, and its
				// result replaces hostname directly.
				hostname = CAMQUtils.getPropertyMQManagedConnection(mqManConObject, "hostname");
			}			
			catch(Exception e)
			{			
				// On any failure hostname keeps its earlier value, which on a fresh instance is
				// HOST_UNKNOWN.
				MQPPLog.getLogger().warn(MQPPLog.getModule(),  "CAMQSESSION:getHostName:Exception: " + e.getMessage());
				MQPPLog.getLogger().debug(e);
			}
			MQPPLog.getLogger().debug(MQPPLog.getModule(),  "CAMQSESSION:getHostName:Host Name: " + hostname);
			return hostname;
		}
		
		
		@Override
		@SuppressWarnings("unchecked")
		public String getQueueManagerName(InvocationData invocationdata)
		{
			// The QM name is read from the associated MQManagedConnection.
			
			Object mqObject = invocationdata.getInvocationObject();
			Class mqSESSIONClass = mqObject.getClass();
			MQPPLog.getLogger().debug(MQPPLog.getModule(), "CAMQSESSION:getQueueManagerName:mqSESSIONClass: " + mqSESSIONClass.getName());
			
			try
			{
				Object mqManConObject = null;
				if(mqSESSIONClass.getName().equals("com.ibm.msg.client.wmq.v6.base.internal.MQSESSION"))
				{
					if(fMQSESSION6_mqManCon == null)
					{
						fMQSESSION6_mqManCon = mqSESSIONClass.getDeclaredField("mqManCon");
						fMQSESSION6_mqManCon.setAccessible(true);
					}
					
					//MQManagedConnectionJ11
					mqManConObject = fMQSESSION6_mqManCon.get(mqObject);
					
					//J116
					if(fMQManagedConnectionJ116_qmgrName == null)
	                { 
						// Taken from the runtime class of the first v6 connection seen, then
						// reused for every later call.
						fMQManagedConnectionJ116_qmgrName = mqManConObject.getClass().getDeclaredField("qmgrName");   
						fMQManagedConnectionJ116_qmgrName.setAccessible(true);
	                }   
	                qmname = (String)fMQManagedConnectionJ116_qmgrName.get(mqManConObject);
		                
				}
				else
				{
					if(fMQSESSION_mqManCon == null || (fMQSESSION_mqManCon != null && !fMQSESSION_mqManCon.getDeclaringClass().isInstance(mqObject)) )
					{
						fMQSESSION_mqManCon = mqSESSIONClass.getDeclaredField("mqManCon");
						fMQSESSION_mqManCon.setAccessible(true);
					}
					
					//MQManagedConnectionJ11
					mqManConObject = fMQSESSION_mqManCon.get(mqObject);
					
					// Same refresh rule as the session field: the handle is replaced when the
					// connection is not an instance of its declaring class.
					if (fMQManagedConnectionJ11_qmgrName == null || (fMQManagedConnectionJ11_qmgrName != null && !fMQManagedConnectionJ11_qmgrName.getDeclaringClass().isInstance(mqManConObject)) )   
		                 {   
						fMQManagedConnectionJ11_qmgrName = mqManConObject.getClass().getDeclaredField("qmgrName");   
						fMQManagedConnectionJ11_qmgrName.setAccessible(true);   
		                 }   
		                 qmname = (String)fMQManagedConnectionJ11_qmgrName.get(mqManConObject);  
				}
				
				         // Fall back to the connection details when qmgrName is empty
		                 if (qmname == null || (qmname != null && (qmname=qmname.trim()).length() == 0) )   
		                 {   
		                         // The condition has already stored the trimmed name back into
		                         // qmname, so " QM1 " is returned as "QM1"; only a null or blank
		                         // name reaches this delegation.
		                         qmname = CAQueueManagerUtils.getQueueManagerDetailFromMQManConnJ11(mqManConObject);   
		                 }   
			}			
			catch(Exception e)
			{	
				// A null mqManCon value makes the later field read or getClass call throw, so
				// control lands here and qmname keeps its prior value.
				MQPPLog.getLogger().warn(MQPPLog.getModule(),  "CAMQSESSION:getQueueManagerName:Exception: " + e.getMessage());
				MQPPLog.getLogger().debug(e);				
			}
			
			MQPPLog.getLogger().debug(MQPPLog.getModule(),  "CAMQSESSION:getQueueManagerName:Queue Manager Name: " + qmname);
			return qmname;
		}
		/**
		 * MQ Session does not have a queue name. Must use base class function 
		 */
		@Override
		public String getQueueName(InvocationData invocationdata)
		{
		    // queuename is never assigned in this class, so this returns the inherited value,
		    // initially QUEUE_UNKNOWN.
		    return queuename;
		}
}
