package com.dorratra.powerpack.websphereMQ.agent.extensions.tracer;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.stat.IDataAccumulator;
import com.dorratra.introscope.agent.trace.ASingleMetricTracerFactory;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.ProbeIdentification;
import com.dorratra.powerpack.websphereMQ.agent.extensions.nameformatter.logger.MQPPLog;
import com.dorratra.powerpack.websphereMQ.agent.extensions.nameformatter.utils.CAMQUtils;
import com.dorratra.powerpack.websphereMQ.agent.extensions.nameformatter.utils.MQClassLoaderUtil;
import com.dorratra.powerpack.websphereMQ.agent.extensions.nameformatter.utils.QueueVO;
import com.dorratra.powerpack.websphereMQ.agent.extensions.tracer.discovery.MQDiscoveryDataProcessor;
import com.dorratra.powerpack.websphereMQ.agent.extensions.tracer.handshake.HandshakeManager;
import com.dorratra.powerpack.websphereMQ.agent.extensions.tracer.handshake.MQMonitorAgentsMonitor;
import com.dorratra.powerpack.websphereMQ.agent.extensions.tracer.handshake.Reflection;
import com.dorratra.util.feedback.IModuleFeedbackChannel;
import com.dorratra.util.feedback.Module;
import com.dorratra.util.properties.AttributeListing;

import java.util.Hashtable;

/**
 * This class is responsible for performing the JMS transaction trace insertion in the MQ messages (only for MQ 7)
 */
public class JMSSendTransactionTracer extends ASingleMetricTracerFactory implements MQTransactionTracerConstants {	

	private IModuleFeedbackChannel fLogger = MQPPLog.getLogger();
	
	public static final Module kModule = new Module("JMSSendTransactionTracer");

	/**
	 * Runs once per class load, before any tracer instance exists, so the helpers are bound to the
	 * context class loader of whichever thread first loads this class.
	 */
	static
	{	
		// initialize the helper classes with the context classloader
		ClassLoader classloader = Thread.currentThread().getContextClassLoader();
		MQClassLoaderUtil.initialize(classloader);
		Reflection.initialise(classloader);
		
		// The handshake and discovery singletons are created eagerly only when their features are
		// switched on; with the flags off neither is ever touched from here.
		if (TraceProperties.shouldTraceMQCPT())
		{
			HandshakeManager.getInstance();
		}
		if(TraceProperties.shouldStartDiscovery()){
		    MQDiscoveryDataProcessor.getInstance();
		}
	}
		
	/**
	 * The logger field is an instance field, so nothing may log through it from the static block
	 * above.
	 */
	public JMSSendTransactionTracer(IAgent agent, AttributeListing parameters, ProbeIdentification probe, Object sampleTracedObject)
    {
        super(agent, parameters, probe, sampleTracedObject);
        fLogger.debug(kModule, "Inside JMSSendTransactionTracer consutructor");
    }
    
    /**
     * No metric is accumulated; this tracer only alters outgoing messages and the correlation
     * cache.
     */
    protected IDataAccumulator createDataAccumulator(String name)
    {
        return null;
    }
    
    /**
     * Runs before the send, so any change made to the message or destination here is what goes on
     * the wire. Every failure is caught and logged at debug level so the traced send itself is
     * never interrupted.
     */
    public void ITracer_startTrace(int tracerIndex, InvocationData data)
    {
    	fLogger.debug(kModule, "Inside ITracer_startTrace");
    	try
    	{
    		Object jmsObject = data.getInvocationObject();
    	    
    		fLogger.debug(kModule, "Invocation object class name: " + jmsObject.getClass().getName() );
    		   
    		// Any version other than 7 makes the whole method a no-op.
    		int mqProviderVersion = MQTransactionTracerUtil.getMQProviderVersion(jmsObject);
    		   
    		// JMS transaction trace is only done for MQ V7 providers.
	    		
    		if(mqProviderVersion == 7)
    		{
    		    boolean traceOn = getAgent().IAgent_getComponentTracer().shouldCurrentTraceBePropagated();
    		    fLogger.debug(kModule, "traceOn..:" + traceOn);
    		    
    		    boolean mqCrossProcessFlag = TraceProperties.shouldTraceMQCPT();
    		    
    		    boolean allQMMonitored = false;
    		    
    		    if(mqCrossProcessFlag)  
    		    {
    		    	// returns false if some MQ monitor agents are not running.
    		    	allQMMonitored = MQMonitorAgentsMonitor.getInstance(fLogger).isAllMQMonitored();
    		    }
    		    
    		    Object jmsMessage = null;
    		    Object jmsDestination = null;
    		    long timeToLive = 0;
    		    
    		    // Parameter positions depend on the send overload. Counts other than 1, 2, 4 or 5
    		    // leave message and destination null, and the later calls receive null. The time
    		    // to live is unboxed from a Long, so a null there throws and ends up in the catch.
    		    int parameterCount = data.getInvocationParameterCount();
    		    
    		    // jms.send(message)
                // jms.send(message, deliverymode, priority, timeToLive)
    		    if(parameterCount == 1 || parameterCount == 4)
        		{
    		    	jmsMessage = data.getInvocationParameterAsObject(0);
    		    	jmsDestination = MQTransactionTracerUtil.getJMSDestinationObject(jmsObject);
    		    	if(parameterCount == 4)
    		    		timeToLive = ((Long) data.getInvocationParameterAsObject(3)).longValue();
        		}
        		// jms.send(destination, message)
        		// jms.send(destination, message, deliverymode, priority, timeToLive)
        		else if  (parameterCount == 2 || parameterCount == 5)
        		{
        			jmsMessage = data.getInvocationParameterAsObject(1);
        			jmsDestination = data.getInvocationParameterAsObject(0); 
        			if(parameterCount == 5)
        				timeToLive = ((Long) data.getInvocationParameterAsObject(4)).longValue();
        		}
    		    
    		    // MQMessageHeader is used to propagate the trace, 
    		    // so the destination must be set with mdWriteEnabled = true
    		    if (TraceProperties.shouldInsertIntoMQHeader())
    		    {
    		    	// Must happen before the send, because the header is written when the message
    		    	// is put.
    		    	MQTransactionTracerUtil.setJMSDestinationBooleanProperty(jmsDestination, "mdWriteEnabled", true);
    		    }
    		    
    		    // propagation scheme for JMS transactions when using JMS Sysview
    		    // If the feedback is not set on the MQ message, we set the feedback 
    		    // to 99990001 when the trace is propagated, else to 99990000
    		    if(TraceProperties.shouldTraceMQSYSVIEW())
    		    {
    		    	// fetch feedback property
    		    	int feedback = MQTransactionTracerUtil.getJMSMessageIntProperty(jmsMessage, "JMS_IBM_MQMD_Feedback");
    		    	// fetch MsgType property
    		    	int messageType = MQTransactionTracerUtil.getJMSMessageIntProperty(jmsMessage, "JMS_IBM_MQMD_MsgType");
            		
    		    	// do not override if msgType is MQMT_REPORT (4) or if MD_FeedBack is already set
    		    	if (messageType != 4 && feedback == 0)
    		    	{
    		    		// Feedback is only written when it is still 0 and the message is not a
    		    		// report, so an application value is never overwritten.
    		    		// ITracer_finishTrace resets both marker values back to 0 after the send.
    		    		if (traceOn == true)
        		    	{
    		    			// set the feedback property to "transaction traced"
	    		    		MQTransactionTracerUtil.setJMSMessageIntProperty(jmsMessage, "JMS_IBM_MQMD_Feedback", 99990001);
        		    	}
        		    	else 
        		    	{
        		    		// set the feedback property to "transaction not traced"
        		    		MQTransactionTracerUtil.setJMSMessageIntProperty(jmsMessage, "JMS_IBM_MQMD_Feedback", 99990000);
        		    	}
    		        }
    		    }
    		    
    		    /////////////////////////////////////////////////////////////////////
        		// JMS Dynamic TT - prepare the message before the JMS destination is used (at PUT on producer),
    		    // only when all Queue Managers are monitored.
        		/////////////////////////////////////////////////////////////////////
    		    if(traceOn == true && mqCrossProcessFlag == true && allQMMonitored == true)
    		    {
    		    	// The early return below leaves the method silently when the queue name is
    		    	// blank or excluded.
    		    	String queueName = MQTransactionTracerUtil.getJMSDestinationName(jmsDestination);
        		    String queueManagerName = null;
        			queueManagerName = CAMQUtils.getJMSObjectProperty(jmsObject, "XMSC_WMQ_QUEUE_MANAGER");
        			
        			if (queueName == null || queueName.trim().length() == 0 || 
        					MQTransactionTracerUtil.shouldExcludeQueue(queueManagerName,queueName) == true)
    				    return;
        			
        			Hashtable props = MQTransactionTracerUtil.getJMSPropertiesObject(jmsObject, jmsDestination);
        			if(props != null)
        			{
        				// A null props map skips the queue classification entirely, so no report
        				// bit is set and no dummy message is prepared.
        				QueueVO queueVO = MQTransactionTracerUtil.getQueueVO(jmsDestination, null, queueName, props);
            			queueStartTrace(queueVO, jmsMessage, jmsDestination, jmsObject, timeToLive);
        			}
    		    }
    		}
    	}
    	catch(Exception e)	
    	{
    		fLogger.debug(kModule, e.getMessage(), e);
    	}
    }
    
    /////////////////////////////////////////////////////////////////////
	// JMS Dynamic TT
	// sets the report bit and the reply to field for remote Qs and other Q types.
	/////////////////////////////////////////////////////////////////////
    private void queueStartTrace(QueueVO queueVO, Object jmsMessage, Object jmsDestination, 
													Object jmsObject, long timeToLive)
    {
    	try 
    	{
	    	if(queueVO != null)
			{
				int qType = queueVO.getQueueType();
				// -1 stands for "unknown" and matches neither dynamic code, so non-local types
				// pass the dynamic check. An alias takes its type, definition type and name from
				// its base queue instead.
				int qDefinitionType = -1;
				// 1 = LOCAL queue
				if(qType == 1) 
					qDefinitionType = queueVO.getQueueDefinitionType();
				
				String qName = queueVO.getQueueName();
				// if Queue type is ALIAS (3), check if the base q is LOCAL or REMOTE
				if(qType == 3)
				{
					qType = queueVO.getBaseQueueType();
					qDefinitionType = queueVO.getBaseQueueDefinitionType();
					qName = queueVO.getBaseQueueName();
				}
				// Exclude SYSTEM.ADMIN.ACTIVITY.QUEUE as this is a receiver for the events.
				// We should not send any trace to this queue for MQPUT.
				if("SYSTEM.ADMIN.ACTIVITY.QUEUE".equalsIgnoreCase(qName))
				{
			    	fLogger.debug(kModule, "Q is SYSTEM ADMIN ACTIVITY QUEUE, no JMS transaction trace");
				}
				// no transactiontrace for Permanent Dynamic (2) or Temporary Dynamic (3) Queues
				else if(qDefinitionType == 2 ||
				   		qDefinitionType == 3)
				{
					fLogger.debug(kModule, "Q Type is PERMANENT or TEMPORARY DYNAMIC, no JMS transaction trace");
				}
				else if(qType == 1)
				{
					// the dummy message for local Qs is sent at finish trace
					fLogger.debug(kModule, "Q Type is LOCAL or ALIAS BASE LOCAL, will send dummy message...");
				}
				else
				{
					// REMOTE Q case or from another QM (other type)
					fLogger.debug(kModule, "Q Type is REMOTE or Other, will set the activity bit");
					MQTransactionTracerUtil.setJMSReportbitAndReplyToQueue(jmsMessage, jmsDestination);	
				}
			}
    	} 
    	catch(Exception e)	
    	{
    		fLogger.debug(kModule, e.getMessage(), e);
    	}
    }

    
    /**
     * Runs after the send completes. The message ID read below only exists once the provider has
     * assigned it during the put.
     */
    public void ITracer_finishTrace(int tracerIndex, InvocationData data)
    {
    	fLogger.debug(kModule, "Inside ITracer_finishTrace");
    	try
    	{
    		Object jmsObject = data.getInvocationObject();
    		
    		int mqProviderVersion = MQTransactionTracerUtil.getMQProviderVersion(jmsObject);
    		   
    		// JMS transaction trace is only done for MQ V7 providers.
    		
    		if(mqProviderVersion ==7)
    		{
    		    boolean traceOn = getAgent().IAgent_getComponentTracer().shouldCurrentTraceBePropagated();
    		    fLogger.debug(kModule, "traceOn..:" + traceOn);
    		    
    		    boolean mqCrossProcessFlag = TraceProperties.shouldTraceMQCPT();
    		    
    		    boolean allQMMonitored = false;
    		    if(mqCrossProcessFlag)
    		    {
    		    	// returns false if some MQ monitor agents are not running.
    		    	allQMMonitored = MQMonitorAgentsMonitor.getInstance(fLogger).isAllMQMonitored();
    		    }
    		    
    		    Object jmsMessage = null;
    		    Object jmsDestination = null;
    		    long timeToLive = 0;
    		    
    		    // Same argument decoding as ITracer_startTrace; both must agree for a given
    		    // overload.
    		    int parameterCount = data.getInvocationParameterCount();
    		    
    		    // jms.send(message)
                // jms.send(message, deliverymode, priority, timeToLive)
    		    if(parameterCount == 1 || parameterCount == 4)
        		{
    		    	jmsMessage = data.getInvocationParameterAsObject(0);
    		    	jmsDestination = MQTransactionTracerUtil.getJMSDestinationObject(jmsObject);
    		    	if(parameterCount == 4)
    		    		timeToLive = ((Long) data.getInvocationParameterAsObject(3)).longValue();
        		}
        		// jms.send(destination, message)
        		// jms.send(destination, message, deliverymode, priority, timeToLive)
        		else if  (parameterCount == 2 || parameterCount == 5)
        		{
        			jmsMessage = data.getInvocationParameterAsObject(1);
        			jmsDestination = data.getInvocationParameterAsObject(0); 
        			if(parameterCount == 5)
        				timeToLive = ((Long) data.getInvocationParameterAsObject(4)).longValue();
        		}
        		
    		    // propagation scheme for JMS transactions 
    		    // If we have set the feedback to 99990001 or 99990000, we set the feedback to None
    		    if(TraceProperties.shouldTraceMQSYSVIEW())
    		    {
    		    	int feedback = MQTransactionTracerUtil.getJMSMessageIntProperty(jmsMessage, "JMS_IBM_MQMD_Feedback");
    		    	
    		    	// Only the two marker values set in ITracer_startTrace are cleared, so a
    		    	// feedback value set by the application is left alone.
    		    	if (feedback == 99990001 || 
    		    			feedback == 99990000)
    		    	{
    		    		MQTransactionTracerUtil.setJMSMessageIntProperty(jmsMessage, "JMS_IBM_MQMD_Feedback", 0);
    		    	}
    		    }
    		    
    		    if(traceOn == true)
    		    {
    		    	String queueName = MQTransactionTracerUtil.getJMSDestinationName(jmsDestination);
        		    String queueManagerName = null;
        			queueManagerName = CAMQUtils.getJMSObjectProperty(jmsObject, "XMSC_WMQ_QUEUE_MANAGER");
        			
        			if (queueName == null || queueName.trim().length() == 0 || 
        					MQTransactionTracerUtil.shouldExcludeQueue(queueManagerName,queueName) == true)
    				    return;
        			
        			String messageID = MQTransactionTracerUtil.getJMSMessageID(jmsMessage);
    	    	
    		    	//store messageid in correlation cache.
    		    	String correlationID = MQTransactionTracerUtil.getJMSCorrelationID(jmsMessage);
    		    	// The correlation cache is filled whenever the trace is propagated, even when
    		    	// cross-process tracing is off or queue managers are unmonitored.
    		    	MQTransactionTracerUtil.addToCorrelation(getAgent(), messageID, correlationID);
    		    	
	        	    if(mqCrossProcessFlag == true && allQMMonitored == true)
	        	    {
	        	    	Hashtable props = MQTransactionTracerUtil.getJMSPropertiesObject(jmsObject, jmsDestination);
	        	    	if(props != null)
	        	    	{
	        	    		QueueVO queueVO = MQTransactionTracerUtil.getQueueVO(jmsDestination, null, queueName, props);
	                	    queueFinishTrace(queueVO, jmsMessage, jmsObject,  timeToLive);
	        	    	}
	        	    }
    		    }
    		}
    	}
    	catch(Exception e)	
    	{
    		fLogger.debug(kModule, e.getMessage(), e);
    	}
    } 
    
    /////////////////////////////////////////////////////////////////////
	// JMS Dynamic TT - sends a dummy message for local Qs (or alias Qs with a local base).
	/////////////////////////////////////////////////////////////////////
    private void queueFinishTrace(QueueVO queueVO, Object jmsMessage, Object jmsObject, long timeToLive)
    {
    	try 
    	{
	    	if(queueVO != null)
			{
				int qType = queueVO.getQueueType();
				int qDefinitionType = -1;
				// 1 = LOCAL queue
				if(qType == 1) 
					qDefinitionType = queueVO.getQueueDefinitionType();
				
				String qName = queueVO.getQueueName();
				// if Queue type is ALIAS (3), check if the base q is LOCAL or REMOTE
				if(qType == 3)
				{
					qType = queueVO.getBaseQueueType();
					qDefinitionType = queueVO.getBaseQueueDefinitionType();
					qName = queueVO.getBaseQueueName();
				}
				// Exclude SYSTEM.ADMIN.ACTIVITY.QUEUE as this is a receiver for the events.
				// We should not send any trace to this queue for MQPUT.
				if("SYSTEM.ADMIN.ACTIVITY.QUEUE".equalsIgnoreCase(qName))
				{
			    	fLogger.debug(kModule, "Q is SYSTEM ADMIN ACTIVITY QUEUE, no JMS transaction trace");
				}
				// no transactiontrace for Permanent Dynamic (2) or Temporary Dynamic (3) Queues
				else if(qDefinitionType == 2 ||
				   		qDefinitionType == 3)
				{
					fLogger.debug(kModule, "Q Type is PERMANENT or TEMPORARY DYNAMIC, no JMS transaction trace");
				}
				else if(qType == 1)
				{
					// send a dummy message to the local Q
					Object jmsSessionObject = MQTransactionTracerUtil.getJMSSessionObject(jmsObject);
					// The dummy message is built from the original message and inherits its time
					// to live, so both expire together.
					Object dummyJMSMessage = MQTransactionTracerUtil.createDummyJMSMessage(queueVO, jmsMessage, 
																			jmsSessionObject,timeToLive);
					MQTransactionTracerUtil.sendDummyMessage(jmsSessionObject, dummyJMSMessage, timeToLive);
					fLogger.debug(kModule, "Q Type is LOCAL or ALIAS BASE LOCAL, sent dummy message");
				}
			}
    	} 
    	catch(Exception e)	
    	{
    		fLogger.debug(kModule, e.getMessage(), e);
    	}
    }
}
