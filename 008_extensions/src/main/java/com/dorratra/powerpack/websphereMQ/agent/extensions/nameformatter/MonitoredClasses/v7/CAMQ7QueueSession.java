/*
 * Supplies the host, queue manager and queue names for IBM MQ v7 JMS session calls, read from the
 * traced session object. Host and queue manager come from the session's JMS properties, the same
 * way the producer and consumer formatter reads them. The queue name comes from the listener
 * destination when the session has one; otherwise it is taken from the session's activation spec
 * destination. Unlike the producer and consumer path, no "Queues|" or "Topics|" prefix is added.
 */
package com.dorratra.powerpack.websphereMQ.agent.extensions.nameformatter.MonitoredClasses.v7;

import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.powerpack.websphereMQ.agent.extensions.nameformatter.MonitoredClasses.PlaceHolder;
import com.dorratra.powerpack.websphereMQ.agent.extensions.nameformatter.logger.MQPPLog;
import com.dorratra.powerpack.websphereMQ.agent.extensions.nameformatter.utils.CAMQUtils;
import com.dorratra.powerpack.websphereMQ.agent.extensions.nameformatter.utils.CAQueueUtils;

/*
	- This class is used to find Queuename for IBM MQ v7 sessions
*/
public class CAMQ7QueueSession extends PlaceHolder
{
	/*
	- method to get the hostname at runtime from the invoked object
	*/
	@Override
	 public String getHostName( InvocationData invocationdata)
	 {
		Object mqObject = invocationdata.getInvocationObject();
 		Class mqSessionClass = mqObject.getClass();
		MQPPLog.getLogger().debug(MQPPLog.getModule(),"CAMQ7QueueSession:getHostName:mqSessionClass: "+ mqSessionClass.getName());

		try
		{
    		    // The host name is read from the session's own JMS properties, not from a
    		    // connection object.
    		    hostname = CAMQUtils.getJMSObjectProperty(mqObject,"XMSC_WMQ_HOST_NAME");
    		    // Localhost is used only when no host is set and the connection mode property
    		    // equals "0"; a null mode value throws inside the try and leaves the empty or null
    		    // host in place.
    		    if ( (hostname == null || hostname.equals("")) &&
    		  	 CAMQUtils.getJMSObjectProperty(mqObject, "XMSC_WMQ_CONNECTION_MODE").equals("0")) {
    			// For bindings mode, the host name is not set. Defaults to local host.
    	   		     hostname = "localhost";
    		    }

		}
		catch (Exception e)
		{
			MQPPLog.getLogger().warn(MQPPLog.getModule(),"CAMQ7QueueSession:getHostName:Exception:" + e.getMessage());
			MQPPLog.getLogger().debug(e);
		}

		MQPPLog.getLogger().debug(MQPPLog.getModule(),"CAMQ7QueueSession:getHostName:Host Name: " + hostname);
		return hostname;
	}


	/**
	 * Reads the XMSC_WMQ_QUEUE_MANAGER property of the session; if the read throws, qmname keeps
	 * its earlier value and is still returned.
	 */
	@Override
	public String getQueueManagerName( InvocationData invocationdata)
	{
		Object mqObject = invocationdata.getInvocationObject();
		Class mqSessionClass = mqObject.getClass();
		MQPPLog.getLogger().debug(MQPPLog.getModule(),"CAMQ7QueueSession:getQueueManagerName:mqSessionClass: "+ mqSessionClass.getName());
		try
		{
    		    qmname = CAMQUtils.getJMSObjectProperty(mqObject,"XMSC_WMQ_QUEUE_MANAGER");

		}
		catch (Exception e)
		{
			MQPPLog.getLogger().warn(MQPPLog.getModule(),"CAMQ7QueueSession:getQueueManagerName:Exception: " + e.getMessage());
	    		MQPPLog.getLogger().debug (e);
		}

		MQPPLog.getLogger().debug(MQPPLog.getModule(),"CAMQ7QueueSession:getQueueManagerName:Queue Manager Name: " + qmname);
		return qmname;
	}


	/*
	- Method to get the Queuename of a QueueSession at runtime from the invoked object
	*/
	@Override
	 public String getQueueName( InvocationData invocationdata )
	 {
		Object mqObject = invocationdata.getInvocationObject();
		Class mqSessionClass = mqObject.getClass();
		MQPPLog.getLogger().debug(MQPPLog.getModule(),"CAMQ7QueueSession:getQueueName:mqSessionClass: "+ mqSessionClass.getName());
		try
		{
			//MQMDB case.
            Object listenerDestination = CAMQUtils.getMQJMSListenerDestination(mqObject);
            // A non-null listener destination selects the listener path; only when it is null does
            // the code fall back to the activation spec lookup.
            if( listenerDestination != null )
            {
	            Class listenerDestinationClass = listenerDestination.getClass();
	            String listenerDestinationClassName = listenerDestinationClass.getName();
	            // Only generic destinations and MQQueue give a name; any other destination class,
	            // topics included, leaves queuename unchanged from its earlier value.
	            if ("com.ibm.msg.client.jms.admin.JmsDestinationImpl".equals(listenerDestinationClassName)|| //JMS Queue
	    	    	"com.ibm.mq.jms.MQDestination".equals(listenerDestinationClassName))
	    	    {
	            	queuename = CAQueueUtils.getDestinationQueueName(listenerDestination);					
	            }
	    	    else if ("com.ibm.mq.jms.MQQueue".equals(listenerDestinationClassName)) //XMS MQ Queue
	    	    {
	    		    queuename = CAQueueUtils.getJMSBaseQueueName(listenerDestination);
	    	    } //Topic is not handled here.
            }
            else
            {
            	//Check to see if this is a native MQ ASF session.
            	queuename = CAQueueUtils.getActivationSpecDestinationQueueName(mqObject);
            }
		}
    	catch(Exception e)
    	{
			MQPPLog.getLogger().warn(MQPPLog.getModule(),"CAMQ7QueueSession:getQueueName:Exception: " + e.getMessage());
			MQPPLog.getLogger().debug(e);
    	}
		// The name is returned without a queue or topic prefix and without the multiple-queue
		// check used for producers and consumers.
		MQPPLog.getLogger().debug(MQPPLog.getModule(),"CAMQ7QueueSession:getQueueName:Queue Name: " + queuename);
		return queuename;
	 }


}
