/*
 * Finds the host name, queue manager name and queue name for an invoked object whose direct
 * superclass is one of two MQ agent-thread classes, by reading that superclass's declared fields
 * through reflection. Each getter compares the superclass name with the two known class names and
 * reads fields of the same name from whichever matches. Each Field is looked up on first use and
 * then kept in a static slot, with separate slots per variant because a Field belongs to one
 * class. The host name comes from the connection object through CAMQUtils. The queue manager name
 * falls back to CAQueueManagerUtils on the queue manager object. Exceptions are logged and
 * swallowed, so a failed lookup returns whatever the result field already held.
 */
package com.dorratra.powerpack.websphereMQ.agent.extensions.nameformatter.MonitoredClasses;

import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.powerpack.websphereMQ.agent.extensions.nameformatter.logger.MQPPLog;
import com.dorratra.powerpack.websphereMQ.agent.extensions.nameformatter.utils.CAMQUtils;
import com.dorratra.powerpack.websphereMQ.agent.extensions.nameformatter.utils.CAQueueManagerUtils;

import java.lang.reflect.Field;

public class CAMQQueueAgentThread1Impl extends PlaceHolder
{
	/**
	 * Field handles for the com.ibm.mq.jms variant, each null until the first call that needs it
	 * and reused for every later call.
	 */
	private static Field	fMQQueueAgentThread_jmsConnection			= null;
	private static Field	fMQQueueAgentThread_mqQueueManager			= null;
	private static Field	fMQQueueAgentThread_qmgrName					= null;
	private static Field	fMQQueueAgentThread_qName					= null;
	/**
	 * Field handles for the v6 internal variant, kept apart from the slots above because a Field
	 * from one class cannot read the other class's instances.
	 */
	private static Field	fMQQueueAgentThread6_jmsConnection			= null;
	private static Field	fMQQueueAgentThread6_mqQueueManager			= null;
	private static Field	fMQQueueAgentThread6_qmgrName					= null;
	private static Field	fMQQueueAgentThread6_qName					= null;

	public String getHostName(InvocationData invocationdata)
	{
		Object mqObject = invocationdata.getInvocationObject();

		Class mqQueueAgentThreadImplClass = mqObject.getClass();
		MQPPLog.getLogger().debug(MQPPLog.getModule(), "CAMQQueueAgentThread1Impl:getHostName:mqQueueAgentThreadImplClass: " + mqQueueAgentThreadImplClass.getName());
		try
		{
			// The fields are declared on the superclass, and getDeclaredField does not search
			// inherited fields, so the lookup must start there rather than at the runtime class.
			Class mqQueueAgentThreadClass = mqQueueAgentThreadImplClass.getSuperclass();

			// When the superclass matches neither name, this stays null and is passed on as null
			// to the host name lookup.
			Object mqConnectionObject = null;
			if(mqQueueAgentThreadClass.getName().equals("com.ibm.mq.jms.MQQueueAgentThread"))
			{
				if (fMQQueueAgentThread_jmsConnection == null)
				{
					// A missing field throws NoSuchFieldException, which the catch below logs.
					// setAccessible lets the read succeed even when the field is not public.
					fMQQueueAgentThread_jmsConnection = mqQueueAgentThreadClass.getDeclaredField("jmsConnection");
					fMQQueueAgentThread_jmsConnection.setAccessible(true);
				}
				mqConnectionObject = fMQQueueAgentThread_jmsConnection.get(mqObject);
			}
			else if(mqQueueAgentThreadClass.getName().equals("com.ibm.msg.client.wmq.v6.jms.internal.MQQueueAgentThread"))
			{
				if (fMQQueueAgentThread6_jmsConnection == null)
				{
					fMQQueueAgentThread6_jmsConnection = mqQueueAgentThreadClass.getDeclaredField("jmsConnection");
					fMQQueueAgentThread6_jmsConnection.setAccessible(true);
				}
				mqConnectionObject = fMQQueueAgentThread6_jmsConnection.get(mqObject);
			}
			
			// Only this assignment sets hostname here, so an exception anywhere above leaves its
			// earlier value in place.
			hostname = CAMQUtils.getMQConnectionHostName(mqConnectionObject);
		}
		catch(Exception e)
		{
			// Only the message goes to the warn level; the full stack trace is logged at debug
			// level.
			MQPPLog.getLogger().warn(MQPPLog.getModule(), "CAMQQueueAgentThread1Impl:getHostName:Exception: " + e.getMessage());
			MQPPLog.getLogger().debug(e);
		}
		MQPPLog.getLogger().debug(MQPPLog.getModule(), "CAMQQueueAgentThread1Impl:getHostName:Host Name: " + hostname);
		return hostname;
	}
	
	public String getQueueManagerName(InvocationData invocationdata)
	{
		Object mqObject = invocationdata.getInvocationObject();

		Class mqQueueAgentThreadImplClass = mqObject.getClass();
		MQPPLog.getLogger().debug(MQPPLog.getModule(), "CAMQQueueAgentThread1Impl:getQueueManagerName:mqQueueAgentThreadImplClass: " + mqQueueAgentThreadImplClass.getName());
		try
		{
			Class mqQueueAgentThreadClass = mqQueueAgentThreadImplClass.getSuperclass();
			
			if(mqQueueAgentThreadClass.getName().equals("com.ibm.mq.jms.MQQueueAgentThread"))
			{
				if (fMQQueueAgentThread_qmgrName == null)
				{
					fMQQueueAgentThread_qmgrName = mqQueueAgentThreadClass.getDeclaredField("qmgrName");
					fMQQueueAgentThread_qmgrName.setAccessible(true);
				}
				// The value is trimmed and written back in the condition below, so surrounding
				// spaces are removed before the name is used.
				qmname = (String)fMQQueueAgentThread_qmgrName.get(mqObject);

				// Fall back to the queue manager object when no name is set
				if(qmname == null || (qmname = qmname.trim()).length() == 0)
				{
					if (fMQQueueAgentThread_mqQueueManager == null)
					{
						fMQQueueAgentThread_mqQueueManager = mqQueueAgentThreadClass.getDeclaredField("mqQueueManager");
						fMQQueueAgentThread_mqQueueManager.setAccessible(true);
					}
					Object mqQueueManagerObject = fMQQueueAgentThread_mqQueueManager.get(mqObject);
					
					qmname = CAQueueManagerUtils.getQMName(mqQueueManagerObject);
				}
			} 
			else if(mqQueueAgentThreadClass.getName().equals("com.ibm.msg.client.wmq.v6.jms.internal.MQQueueAgentThread"))
			{
				if (fMQQueueAgentThread6_qmgrName == null)
				{
					fMQQueueAgentThread6_qmgrName = mqQueueAgentThreadClass.getDeclaredField("qmgrName");
					fMQQueueAgentThread6_qmgrName.setAccessible(true);
				}
				qmname = (String)fMQQueueAgentThread6_qmgrName.get(mqObject);

				// A whitespace-only name such as "   " trims to "" and takes the fallback, just as
				// null does.
				if(qmname == null || (qmname = qmname.trim()).length() == 0)
				{
					if (fMQQueueAgentThread6_mqQueueManager == null)
					{
						fMQQueueAgentThread6_mqQueueManager = mqQueueAgentThreadClass.getDeclaredField("mqQueueManager");
						fMQQueueAgentThread6_mqQueueManager.setAccessible(true);
					}
					Object mqQueueManagerObject = fMQQueueAgentThread6_mqQueueManager.get(mqObject);
					
					// The fallback result is not checked for blank here; the length limit below is
					// applied to whatever this returns.
					qmname = CAQueueManagerUtils.getQMName(mqQueueManagerObject);
				}
			}
		}
		catch(Exception e)
		{
			MQPPLog.getLogger().warn(MQPPLog.getModule(), "CAMQQueueAgentThread1Impl:getQueueManagerName:Exception: " + e.getMessage());
			MQPPLog.getLogger().debug(e);
		}
		// Queue manager names are limited to 48 characters
		String newQmname = QM_UNKNOWN;
		// Example: a 50-character name keeps its first 48 characters, then trailing spaces are
		// trimmed; "QM1  " is short enough and simply becomes "QM1".
		if(qmname.length() > 48)
		{
			newQmname = qmname.substring(0, 48).trim();
		}
		else
		{
			newQmname = qmname.trim();
		}
		MQPPLog.getLogger().debug(MQPPLog.getModule(), "CAMQQueueAgentThread1Impl:getQueueManagerName:Queue Manager Name: " + newQmname);
		return newQmname;
	}

	public String getQueueName(InvocationData invocationdata)
	{
		Object mqObject = invocationdata.getInvocationObject();

		Class mqQueueAgentThreadImplClass = mqObject.getClass();
		MQPPLog.getLogger().debug(MQPPLog.getModule(), "CAMQQueueAgentThread1Impl:getQueueName:mqQueueAgentThreadImplClass: " + mqQueueAgentThreadImplClass.getName());
		try
		{
			Class mqQueueAgentThreadClass = mqQueueAgentThreadImplClass.getSuperclass();
			
			// Unlike the queue manager name, no fallback is tried, so a blank qName is returned as
			// an empty string after trimming.
			if(mqQueueAgentThreadClass.getName().equals("com.ibm.mq.jms.MQQueueAgentThread"))
			{
				if (fMQQueueAgentThread_qName == null)
				{
					fMQQueueAgentThread_qName = mqQueueAgentThreadClass.getDeclaredField("qName");
					fMQQueueAgentThread_qName.setAccessible(true);
				}
				queuename = ((String)fMQQueueAgentThread_qName.get(mqObject)).trim();
			}
			else if(mqQueueAgentThreadClass.getName().equals("com.ibm.msg.client.wmq.v6.jms.internal.MQQueueAgentThread"))
			{
				if (fMQQueueAgentThread6_qName == null)
				{
					fMQQueueAgentThread6_qName = mqQueueAgentThreadClass.getDeclaredField("qName");
					fMQQueueAgentThread6_qName.setAccessible(true);
				}
				queuename = ((String)fMQQueueAgentThread6_qName.get(mqObject)).trim();
			}
		}
		catch(Exception e)
		{
			MQPPLog.getLogger().warn(MQPPLog.getModule(), "CAMQQueueAgentThread1Impl:getQueueName:Exception: " + e.getMessage());
			MQPPLog.getLogger().debug(e);
		}
		MQPPLog.getLogger().debug(MQPPLog.getModule(), "CAMQQueueAgentThread1Impl:getQueueName:Queue Name: " + queuename);
		return queuename;
	}
}
