/*
 * Chooses the name-resolving handler for an intercepted MQ object, based on the object's fully
 * qualified class name and on which MQ library generation was detected at runtime. defineVersion
 * probes the class loader of the first object it receives and records the result once in static
 * flags. getMonitoredClass then reads those flags to pick between v7 handlers and the older ones.
 * defineVersion must therefore run first; otherwise both flags stay false and only pre-v7 handlers
 * come back. Each call returns a new handler instance, so its cached names start from the
 * PlaceHolder defaults.
 */
package com.dorratra.powerpack.websphereMQ.agent.extensions.nameformatter.MonitoredClasses;

import com.dorratra.powerpack.websphereMQ.agent.extensions.nameformatter.MonitoredClasses.v7.CAMQ7ConnectionConsumer;
import com.dorratra.powerpack.websphereMQ.agent.extensions.nameformatter.MonitoredClasses.v7.CAMQ7FacadeMessageListener;
import com.dorratra.powerpack.websphereMQ.agent.extensions.nameformatter.MonitoredClasses.v7.CAMQ7QueueSender;
import com.dorratra.powerpack.websphereMQ.agent.extensions.nameformatter.MonitoredClasses.v7.CAMQ7QueueSession;
import com.dorratra.powerpack.websphereMQ.agent.extensions.nameformatter.MonitoredClasses.v7.CAMQ7WMQConsumerShadow;
import com.dorratra.powerpack.websphereMQ.agent.extensions.nameformatter.logger.MQPPLog;
import com.dorratra.powerpack.websphereMQ.agent.extensions.nameformatter.utils.MQClassLoaderUtil;

/**
 * This is the factory that returns an instance of the required class
 * from the name of the requested class 
 *
 */
public class MonitoredClassFactory 
{
	// Register of what version of the MQ API appears to be available.
	private static boolean mqV6API = false;
	/**
	 * At most one of the two flags ends up true, because the v6 probe runs only when the v7 probe
	 * failed.
	 */
	private static boolean mqV7API = false;
	/**
	 * Guards defineVersion so probing happens once; later calls with objects from other class
	 * loaders change nothing.
	 */
	private static boolean versionDefined = false;
	
	/**
	 * invocationObject must be non-null, since its class loader is read; that loader is also
	 * handed to MQClassLoaderUtil before probing.
	 */
	public static void defineVersion(Object invocationObject)
	{
		if(!versionDefined)
		{
			ClassLoader classloader = invocationObject.getClass().getClassLoader();
			MQClassLoaderUtil.initialize(classloader);

			try 
			{
				// Look for a V7 specific class to see if V7 libraries are available
				Class.forName("com.ibm.mq.jmqi.JmqiObject", false, classloader);
				// Class.forName with initialize false loads the class without running its static
				// initializers; a missing class raises ClassNotFoundException, which the catch
				// turns into mqV7API false. Both classes must load for v7 to count as present.
				Class.forName("com.ibm.mq.jms.MQRoot", false, classloader);
				mqV7API = true;
				MQPPLog.getLogger().debug(MQPPLog.getModule(),  "***** MQ V7 libraries have been found *****");
			} 
			catch(Exception e) 
			{
				mqV7API = false;
				MQPPLog.getLogger().debug(MQPPLog.getModule(),  "***** MQ V7 libraries have NOT been found *****");
			}
			
			try
			{
				// If we don't appear to have V7 then check for V6
				if(!mqV7AppearsToBePresent())
				{
					// All three v6 classes must load; the first missing one jumps to the catch and
					// leaves mqV6API false.
					Class.forName ("com.ibm.mq.MQSESSIONClient", false, classloader); 
					Class.forName ("com.ibm.mq.MQSESSIONServer", false, classloader); 
					Class.forName ("com.ibm.mq.jms.services.WASManager", false, classloader); 
					mqV6API = true;
					MQPPLog.getLogger().debug(MQPPLog.getModule(),  "***** MQ V6 libraries have been found *****");
				}
			}
			catch(Exception e)
			{
				mqV6API = false;
				MQPPLog.getLogger().debug(MQPPLog.getModule(),  "***** MQ V6 libraries have NOT been found *****");
			}
			
			// Set even when neither probe succeeds, so a failed detection is never retried.
			versionDefined = true;
		}
	}
	
	/**
	 * Allows calling code to work out if V6 of the MQ API is available
	 * 
	 * @return True if API classes for MQ v6 are available
	 */
	public static boolean mqV6AppearsToBePresent()
	{
		return mqV6API;
	}
	
	/**
	 * Allows calling code to work out if V7 of the MQ API is available
	 * 
	 * @return True if API classes for MQ v7 are available
	 */
	public static boolean mqV7AppearsToBePresent()
	{
		return mqV7API;
	}
	
	// according to class name, returns Place Holder instance
	public PlaceHolder getMonitoredClass(String classname)
	{
		// Matches are exact and case-sensitive, and classname must be non-null since equals is
		// called on it. For example, com.ibm.mq.jms.MQTopicSession yields CAMQ7QueueSession when
		// v7 was detected and CAMQQueueSession otherwise.
		if(classname.equals("com.ibm.mq.jms.MQQueueSession") || classname.equals("com.ibm.mq.jms.MQTopicSession") ||  classname.equals("com.ibm.mq.jms.MQXASession") || classname.equals("com.ibm.mq.jms.MQXATopicSession") || classname.equals("com.ibm.mq.jms.MQXAQueueSession") ||  classname.equals("com.ibm.mq.jms.MQSession"))
		{
			MQPPLog.getLogger().debug(MQPPLog.getModule(),  "MonitoredClassFactory:getMonitoredClass: CAMQQueueSession");
			
			if(mqV7AppearsToBePresent())
				return new CAMQ7QueueSession();
			else
				return new CAMQQueueSession();
		}
		else if(classname.equals("com.ibm.mq.jms.MQQueueSender") || classname.equals("com.ibm.mq.jms.MQQueueReceiver") || classname.equals("com.ibm.mq.jms.MQTopicSubscriber") || classname.equals("com.ibm.mq.jms.MQTopicPublisher") || classname.equals("com.ibm.mq.jms.MQMessageConsumer"))
		{
			MQPPLog.getLogger().debug(MQPPLog.getModule(),  "MonitoredClassFactory:getMonitoredClass: CAMQQueueSender");
			if(mqV7AppearsToBePresent())
				return new CAMQ7QueueSender();
			else
				return new CAMQQueueSender();
		}			
		else if(classname.equals("com.ibm.mq.jms.MQSession$FacadeMessageListener") || classname.equals("com.ibm.mq.jms.MQMessageConsumer$FacadeMessageListener"))
		{
			// Listener and consumer-shadow names map to v7 handlers regardless of the detected
			// version.
			MQPPLog.getLogger().debug(MQPPLog.getModule(),  "MonitoredClassFactory:getMonitoredClass: CAMQ7FacadeMessageListener");
			return new CAMQ7FacadeMessageListener();
		}	
		else if(classname.equals("com.ibm.msg.client.wmq.internal.WMQConsumerShadow") || classname.equals("com.ibm.msg.client.wmq.internal.WMQSyncConsumerShadow") || classname.equals("com.ibm.msg.client.wmq.internal.WMQAsyncConsumerShadow") || classname.equals("com.ibm.msg.client.wmq.internal.WMQSession$1"))
		{
			MQPPLog.getLogger().debug(MQPPLog.getModule(),  "MonitoredClassFactory:getMonitoredClass: CAMQ7WMQConsumerShadow");
			return new CAMQ7WMQConsumerShadow();
		}		
		else if(classname.equals("com.ibm.mq.jms.MQConnectionConsumer"))
		{
			MQPPLog.getLogger().debug(MQPPLog.getModule(),  "MonitoredClassFactory:getMonitoredClass: CAMQConnectionConsumer");
			if(mqV7AppearsToBePresent())
				return new CAMQ7ConnectionConsumer();
			else
			return new CAMQConnectionConsumer();	
		}
		else if(classname.equals("com.ibm.mq.jms.MQMessageProducer"))
		{
			MQPPLog.getLogger().debug(MQPPLog.getModule(),  "MonitoredClassFactory:getMonitoredClass: MQMessageProducer");
			// With v7 present, a producer shares the sender handler; only the older API gets a
			// producer-specific one.
			if(mqV7AppearsToBePresent())
				return new CAMQ7QueueSender();
			else
				return new CAMQMessageProducer();				
		}
		else if(classname.equals("com.ibm.mq.jms.MQQueueAgentThread1Impl") 
				|| classname.equals("com.ibm.msg.client.wmq.v6.jms.internal.MQQueueAgentThread1Impl"))
		{
			MQPPLog.getLogger().debug(MQPPLog.getModule(),  "MonitoredClassFactory:getMonitoredClass: MQQueueAgentThread1Impl");
			return new CAMQQueueAgentThread1Impl();
		}
		else if(classname.equals("com.ibm.mq.MQQueueManager") || classname.equals("com.ibm.mq.MQSPIQueueManager") 
				|| classname.equals("com.ibm.msg.client.wmq.v6.base.internal.MQQueueManager"))
		{
			// These names, including the v6 internal variant, share one handler with no version
			// check.
			MQPPLog.getLogger().debug(MQPPLog.getModule(),  "MonitoredClassFactory:getMonitoredClass: CAMQQueueManager");
			return new CAMQQueueManager();
		}
		else if(classname.equals("com.ibm.mq.MQQueue") || classname.equals("com.ibm.mq.MQSPIQueue")
				 || classname.equals("com.ibm.mq.MQDestination") || classname.equals("com.ibm.msg.client.wmq.v6.base.internal.MQQueue"))
		{
		        MQPPLog.getLogger().debug(MQPPLog.getModule(),  "MonitoredClassFactory:getMonitoredClass: CAMQQueue");
			return new CAMQQueue();
		}
		else if(classname.equals("com.ibm.mq.MQDistributionList"))
		{
			//com.ibm.mq.MQDistributionList
			MQPPLog.getLogger().debug(MQPPLog.getModule(),  "MonitoredClassFactory:getMonitoredClass: CAMQDistributionList");
			return new CAMQDistributionList();
		}
		else if(classname.equals("com.ibm.mq.MQProcess"))
		{
			//com.ibm.mq.MQProcess
			MQPPLog.getLogger().debug(MQPPLog.getModule(),  "MonitoredClassFactory:getMonitoredClass: CAMQProcess");
			return new CAMQProcess();
		}
		else if(classname.equals("com.ibm.mq.MQManagedConnectionJ11") || classname.equals("com.ibm.msg.client.wmq.v6.base.internal.MQManagedConnectionJ11"))
		{
			//com.ibm.mq.MQManagedConnectionJ11
			MQPPLog.getLogger().debug(MQPPLog.getModule(),  "MonitoredClassFactory:getMonitoredClass: CAMQManagedConnectionJ11");
			return new CAMQManagedConnectionJ11();
		}
		else if (classname.equals("com.ibm.mq.MQSESSIONClient"))
		{
			//com.ibm.mq.MQSESSIONClient
			MQPPLog.getLogger().debug(MQPPLog.getModule(), "MonitoredClassFactory:getMonitoredClass: CAMQSESSIONClient");
			// MQSESSIONClient gets its own handler, which reads mqManCon from the session's
			// superclass; the plain and v6 internal MQSESSION names go to CAMQSESSION.
			return new CAMQSESSIONClient();
		}
		else if(classname.equals("com.ibm.mq.MQSESSION") || classname.equals("com.ibm.msg.client.wmq.v6.base.internal.MQSESSION"))
		{
			//com.ibm.mq.MQSESSION
			MQPPLog.getLogger().debug(MQPPLog.getModule(), "MonitoredClassFactory:getMonitoredClass: CAMQSESSION");
			return new CAMQSESSION();
		}
		else
		{
			MQPPLog.getLogger().debug(MQPPLog.getModule(),  "MonitoredClassFactory:getMonitoredClass: CLASS NOT FOUND");
			// Unrecognised names yield null, so callers must check the result before using it.
			return null;
		}
	}
	
	
}
