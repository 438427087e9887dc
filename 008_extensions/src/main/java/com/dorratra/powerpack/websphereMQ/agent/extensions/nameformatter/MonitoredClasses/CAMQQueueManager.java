/*
 * Reports the host name, queue manager name and queue name for an invoked queue-manager object,
 * for use in naming. Host name and queue manager name are delegated to utility methods, which are
 * passed the invoked object. If those calls throw, the exception is logged and the getter returns
 * the value the result field already held. The queue name comes from the invocation's own
 * parameters instead, and any queue that CAQueueUtils judges dynamic is reported under the single
 * label "Dynamic Queues".
 */
package com.dorratra.powerpack.websphereMQ.agent.extensions.nameformatter.MonitoredClasses;

import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.powerpack.websphereMQ.agent.extensions.nameformatter.logger.MQPPLog;
import com.dorratra.powerpack.websphereMQ.agent.extensions.nameformatter.utils.CAMQUtils;
import com.dorratra.powerpack.websphereMQ.agent.extensions.nameformatter.utils.CAQueueManagerUtils;
import com.dorratra.powerpack.websphereMQ.agent.extensions.nameformatter.utils.CAQueueUtils;

public class CAMQQueueManager extends PlaceHolder
{

	public String getHostName(InvocationData invocationdata)
	{
		Object mqObject = invocationdata.getInvocationObject();

		Class mqQueueManagerClass = mqObject.getClass();
		MQPPLog.getLogger().debug(MQPPLog.getModule(), "CAMQQueueManager:getHostName:mqQueueManagerClass: " + mqQueueManagerClass.getName());
		try
		{
			// The host name is read as the property keyed "hostname" from the queue manager object
			// itself.
			hostname = CAMQUtils.getPropertyMQQueueManager(mqObject, "hostname");
		}
		catch(Exception e)
		{
			MQPPLog.getLogger().warn(MQPPLog.getModule(), "CAMQQueueManager:getHostName:Exception: " + e.getMessage());
			MQPPLog.getLogger().debug(e);
		}
		MQPPLog.getLogger().debug(MQPPLog.getModule(), "CAMQQueueManager:getHostName:Host Name: " + hostname);
		return hostname;
	}

	public String getQueueManagerName(InvocationData invocationdata)
	{
		Object mqObject = invocationdata.getInvocationObject();

		MQPPLog.getLogger().debug(MQPPLog.getModule(), "CAMQQueueManager:getQueueManagerName:mqQueueManagerClass: " + mqObject.getClass().getName());
		try
		{
			// Unlike the agent-thread variant, this name is not trimmed or cut to 48 characters
			// here.
			qmname = CAQueueManagerUtils.getQMName(mqObject);
		}
		catch(Exception e)
		{
			MQPPLog.getLogger().warn(MQPPLog.getModule(), "CAMQQueueManager:getQueueManagerName:Exception: " + e.getMessage());
			MQPPLog.getLogger().debug(e);
		}
		MQPPLog.getLogger().debug(MQPPLog.getModule(), "CAMQQueueManager:getQueueManagerName:Queue Manager Name: " + qmname);
		return qmname;
	}

	public String getQueueName(InvocationData invocationdata)
	{
		Object mqObject = invocationdata.getInvocationObject();

		MQPPLog.getLogger().debug(MQPPLog.getModule(), "CAMQQueueManager:getQueueName:mqQueueManagerClass: " + mqObject.getClass().getName());
		// The queue name position depends on which overload was invoked
		if(invocationdata.getInvocationParameterCount() <= 5)
		{
			queuename = (String)invocationdata.getInvocationParameterAsObject(0);
		}
		else if(invocationdata.getInvocationParameterCount() > 5)
		{
			queuename = (String)invocationdata.getInvocationParameterAsObject(1);
		}
		// Null and blank names are returned unchanged without asking isDynamicQueue. Any other
		// name is checked against the invoked queue manager and replaced by the shared label if it
		// is dynamic.
		if(queuename != null && queuename.trim().length() != 0 && CAQueueUtils.isDynamicQueue(mqObject, queuename))
			queuename = "Dynamic Queues";
		MQPPLog.getLogger().debug(MQPPLog.getModule(), "CAMQQueueManager:getQueueName:Queue Name: " + queuename);
		return queuename;
	}
}
