/*
 * Hooks a probed JMS receive or onMessage call after it returns, so that a message reaching the
 * application is linked into the current transaction trace. Loading the class hands the thread's
 * context class loader to the reflection helpers and, when discovery is enabled, creates the
 * discovery processor. The finish hook finds the message and clears either of the two feedback
 * marker values a sender may have stamped on it. It then works out queue and queue manager names
 * from the destination, the consumer itself, or the message's session, and records the message and
 * correlation IDs unless the queue is excluded.
 */
package com.dorratra.powerpack.websphereMQ.agent.extensions.tracer.hc2;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.filter.FilterController;
import com.dorratra.introscope.agent.stat.IDataAccumulator;
import com.dorratra.introscope.agent.trace.ASingleMetricTracerFactory;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.ProbeIdentification;
import com.dorratra.powerpack.websphereMQ.agent.extensions.nameformatter.MonitoredClasses.MonitoredClassFactory;
import com.dorratra.powerpack.websphereMQ.agent.extensions.nameformatter.logger.MQPPLog;
import com.dorratra.powerpack.websphereMQ.agent.extensions.nameformatter.utils.CAMQUtils;
import com.dorratra.powerpack.websphereMQ.agent.extensions.nameformatter.utils.CAQueueUtils;
import com.dorratra.powerpack.websphereMQ.agent.extensions.nameformatter.utils.MQClassLoaderUtil;
import com.dorratra.powerpack.websphereMQ.agent.extensions.tracer.MQTransactionTracerConstants;
import com.dorratra.powerpack.websphereMQ.agent.extensions.tracer.MQTransactionTracerUtil;
import com.dorratra.powerpack.websphereMQ.agent.extensions.tracer.TraceProperties;
import com.dorratra.powerpack.websphereMQ.agent.extensions.tracer.discovery.MQDiscoveryDataProcessor;
import com.dorratra.powerpack.websphereMQ.agent.extensions.tracer.handshake.Reflection;
import com.dorratra.util.feedback.IModuleFeedbackChannel;
import com.dorratra.util.feedback.Module;
import com.dorratra.util.properties.AttributeListing;

/**
 * Tracer factory that measures nothing at start; all its work happens in ITracer_finishTrace, once
 * the received message exists.
 */
public class JMSReceiveTransactionTracer 
	extends ASingleMetricTracerFactory implements MQTransactionTracerConstants{
	private IModuleFeedbackChannel fLogger = MQPPLog.getLogger();
	public static final Module kModule = new Module( "JMSReceiveTransactionTracer" );
	
	static {
	    // Runs once, before any instance exists, with the context class loader of whichever thread
	    // first loads this class.
	    ClassLoader classloader = Thread.currentThread().getContextClassLoader();
		MQClassLoaderUtil.initialize(classloader);
		Reflection.initialise(classloader);
		// getInstance is called only for its side effect of creating the discovery singleton when
		// discovery is switched on.
		if(TraceProperties.shouldStartDiscovery()) {
			MQDiscoveryDataProcessor.getInstance();
		}
	}
	
    public JMSReceiveTransactionTracer(IAgent agent, AttributeListing parameters, ProbeIdentification probe, Object sampleTracedObject)
    {
        super(agent, parameters, probe, sampleTracedObject);
        fLogger.debug(kModule, "Inside JMSReceiveTransactionTracer consutructor");
    }
    
	/**
	 * No data accumulator is created for any metric name.
	 */
	protected IDataAccumulator createDataAccumulator(String name) {
        return null;
	}
	
	/**
	 * Nothing is done here because a receive call's message is only available as its return value.
	 */
	public void ITracer_startTrace(int tracerIndex, InvocationData data) {
	    fLogger.debug(kModule, "Inside ITracer_startTrace");
    }
    
	public void ITracer_finishTrace (int tracerIndex, InvocationData data){
	    fLogger.debug(kModule, "Inside ITracer_finishTrace");
	    // Any Exception thrown by the reflective helpers below is logged at debug level and
	    // swallowed rather than passed on to the traced call.
	    try{
	      //only if we need to trace
	        boolean traceOn = FilterController.shouldCurrentTraceBePropagated();
	    
	        //first get the invocationData			
            Object jmsMessageObject = data.getInvocationReturnValueAsObject();
            boolean isListener = false;
            // A receive call returns the message, while onMessage returns nothing, so a null
            // return from a method named onMessage means argument 0 is the message. A null return
            // under any other method name leaves the message null, and the hook does nothing
            // further.
            if(jmsMessageObject == null && data.getProbeInformation().getProbeIdentification().getProbeMethodName().equals("onMessage")) {
                jmsMessageObject = data.getInvocationParameterAsObject(0);
                isListener = true;
            }
            
            //check if the messageObject available
            if(jmsMessageObject != null) {
                //1. reset the feedback to 0 if it carries a message arrived/expiry report code
                if (TraceProperties.shouldTraceMQSYSVIEW()){
                    // Only the two marker values are reset to 0; other feedback values pass
                    // untouched. This reset happens even when the current trace is not propagated.
                    int feedback = MQTransactionTracerUtil.getJMSMessageIntProperty(jmsMessageObject, "JMS_IBM_MQMD_Feedback");
                    if (feedback == 99990001 || feedback == 99990000){
                        MQTransactionTracerUtil.setJMSMessageIntProperty(jmsMessageObject,
                                "JMS_IBM_MQMD_Feedback", 0);
                    }
                }
                
                //2. MQ_ProviderV7 - record the correlation information for the arrived message
                if (traceOn && MonitoredClassFactory.mqV7AppearsToBePresent()){
                    Object jmsObject = data.getInvocationObject();
                    // The destination is read from the probed object before jmsObject may be
                    // replaced by its listener parent below.
                    Object jmsDestinationObject = MQTransactionTracerUtil.getJMSDestinationObject(jmsObject);
                    
                    //Holds true for onMessage probe, else it would be the receive probe 
                    if(isListener) {
                        // For onMessage, the queue manager property is later read from this parent
                        // rather than from the listener itself.
                        jmsObject = MQTransactionTracerUtil.getJMSListenerParent(jmsObject);
                    }
                    
                    String queueName = null;
                    String queueManagerName = null;
                    
                    // Names are looked up in this order: the destination, then the consumer's
                    // activation spec, then the session the message belongs to. When none of these
                    // is available, both names stay null.
                    if (jmsDestinationObject != null){
                        queueName = MQTransactionTracerUtil.getJMSDestinationName(jmsDestinationObject);
                        queueManagerName = CAMQUtils.getJMSObjectProperty(jmsObject, "XMSC_WMQ_QUEUE_MANAGER");
                    } else if (jmsObject != null){
                        queueName = CAQueueUtils.getActivationSpecDestinationName(jmsObject);
                        queueManagerName = CAMQUtils.getJMSObjectProperty(jmsObject, "XMSC_WMQ_QUEUE_MANAGER");
                    } else {
                        Object sessionObject = CAMQUtils.getMessageSessionObject(jmsMessageObject);
                        if (sessionObject != null){
                            queueManagerName = CAMQUtils.getJMSObjectProperty(sessionObject, "XMSC_WMQ_QUEUE_MANAGER");
                            if ((queueManagerName == null) || queueManagerName.equals("")){
                                MQPPLog.getLogger().debug(kModule, "JMSReceiveTransactionTracer" + "Unknown Queue Manager");
                            }
                            
                            queueName = CAQueueUtils.getListenerDestinationName(sessionObject);
                            if ((queueName == null) || queueName.equals("")){
                                MQPPLog.getLogger().debug(kModule, "JMSReceiveTransactionTracer" + "Unknown Queue");
                            }
                        }
                    }
                    // A null or blank queue name skips correlation. The queue manager name may
                    // still be null when it reaches shouldExcludeQueue.
                    if((queueName != null) && (queueName.trim().length() != 0)){
                        if (!MQTransactionTracerUtil.shouldExcludeQueue(queueManagerName, queueName)) {
                            //add the correlation information...
                            String messageID = MQTransactionTracerUtil.getJMSMessageID(jmsMessageObject);
                            String correlationID = MQTransactionTracerUtil.getJMSCorrelationID(jmsMessageObject);
                            // Links both IDs with this invocation's data in the agent, so the
                            // receive can be matched to the send that carried the same IDs.
                            MQTransactionTracerUtil.addToCorrelation(getAgent(), messageID, correlationID, data);
                        }
                    }
                }
			}
        }
        catch(Exception e){
        	// The exception message may be null; the exception itself is still passed to the
        	// logger.
        	fLogger.debug(kModule, e.getMessage(), e);
        }
	}	
}
