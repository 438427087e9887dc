/*
 * Base for the per-class name resolvers: it holds the queue manager, queue and host names, each
 * starting at an unknown marker from Kconstants, and supplies fallbacks that subclasses override.
 * The default host lookup reads a static host name field of the MQ environment class through
 * handles prepared by MQClassLoaderUtil.
 */
package com.dorratra.powerpack.websphereMQ.agent.extensions.nameformatter.MonitoredClasses;

import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.powerpack.websphereMQ.agent.extensions.nameformatter.Kconstants;
import com.dorratra.powerpack.websphereMQ.agent.extensions.nameformatter.logger.MQPPLog;
import com.dorratra.powerpack.websphereMQ.agent.extensions.nameformatter.utils.MQClassLoaderUtil;

import java.net.InetAddress;

public abstract class PlaceHolder implements Kconstants
{
	public String qmname = QM_UNKNOWN;
	public String queuename = QUEUE_UNKNOWN;
	public String hostname = HOST_UNKNOWN;		

	public String getHostName(InvocationData invocationdata)
	{
		
		try 
		{
		
			if(MQClassLoaderUtil.CLS_MQEnvironment != null)
			{
				// A null target is passed because the field is static.
				hostname = (String)MQClassLoaderUtil.fMQEnvironment_hostname.get(null);
				MQPPLog.getLogger().debug(MQPPLog.getModule(),  "PlaceHolder:gethostname:MQEnvironment hostname: " + hostname);
				if(hostname != null && (hostname=hostname.trim())!= null && hostname.length() != 0 )
				{
					// A loopback value is swapped for the local machine's host name; every
					// non-empty result is trimmed and lowercased, so " MQHOST1" becomes "mqhost1".
					if(hostname.equals("localhost") || hostname.equals("127.0.0.1"))
					{
						MQPPLog.getLogger().debug(MQPPLog.getModule(), "PlaceHolder:getHostName:hostname LOCALHOST getting localhost name");
						InetAddress addr = InetAddress.getLocalHost();
						hostname = addr.getHostName();
						hostname = hostname.trim().toLowerCase();
					}
					else
						hostname = hostname.trim().toLowerCase();
				}
				else
				{
					MQPPLog.getLogger().debug(MQPPLog.getModule(), "Object: " + invocationdata.getInvocationObject().getClass().getName() + " missing host information");
					hostname = HOST_UNKNOWN;
				}
			}
			else
			{
				// When the environment class was not loaded, hostname keeps its current value.
				MQPPLog.getLogger().debug(MQPPLog.getModule(), "PlaceHolder:getHostName:Failed to load com.ibm.mq.MQEnvironment");
			}			
		} 
		catch (Exception e) 
		{
			// If an exception follows the read, hostname keeps whatever was last assigned, for
			// example the trimmed loopback value when the local name lookup fails.
			MQPPLog.getLogger().error(MQPPLog.getModule(),  "PlaceHolder:getHostName:Exception: " + e.getMessage());
			MQPPLog.getLogger().debug(e);
		}
		
		return hostname;
	}
	
	
	//To be overridden by child classes
	public String getQueueManagerName(InvocationData invocationdata)
	{
		return qmname;
	}
	
	//To be overridden by child classes
	public String getQueueName(InvocationData invocationdata)
	{
		return queuename;
	}
}
