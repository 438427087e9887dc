/*
 * Traces JMS send calls on the version 7 provider so that a sent message can be followed across
 * processes. Loading the class prepares the reflection helpers and, when their properties are on,
 * the handshake manager and the discovery processor. Before the send, ITracer_startTrace reads the
 * message, destination and time to live from the arguments, may enable MQ header writing on the
 * destination, and stamps a feedback marker. For queue tracing, it then uses queueStartTrace to
 * set report and reply-to settings. After the send, ITracer_finishTrace reads the same arguments,
 * clears the marker, records message and correlation IDs, and for local queues uses
 * queueFinishTrace to send a dummy message.
 */
package com.dorratra.powerpack.websphereMQ.agent.extensions.tracer.hc2;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.filter.FilterController;
import com.dorratra.introscope.agent.stat.IDataAccumulator;
import com.dorratra.introscope.agent.trace.ASingleMetricTracerFactory;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.ProbeIdentification;
import com.dorratra.powerpack.websphereMQ.agent.extensions.nameformatter.logger.MQPPLog;
import com.dorratra.powerpack.websphereMQ.agent.extensions.nameformatter.utils.CAMQUtils;
import com.dorratra.powerpack.websphereMQ.agent.extensions.nameformatter.utils.MQClassLoaderUtil;
import com.dorratra.powerpack.websphereMQ.agent.extensions.nameformatter.utils.QueueVO;
import com.dorratra.powerpack.websphereMQ.agent.extensions.tracer.MQTransactionTracerConstants;
import com.dorratra.powerpack.websphereMQ.agent.extensions.tracer.MQTransactionTracerUtil;
import com.dorratra.powerpack.websphereMQ.agent.extensions.tracer.TraceProperties;
import com.dorratra.powerpack.websphereMQ.agent.extensions.tracer.discovery.MQDiscoveryDataProcessor;
import com.dorratra.powerpack.websphereMQ.agent.extensions.tracer.handshake.HandshakeManager;
import com.dorratra.powerpack.websphereMQ.agent.extensions.tracer.handshake.MQMonitorAgentsMonitor;
import com.dorratra.powerpack.websphereMQ.agent.extensions.tracer.handshake.Reflection;
import com.dorratra.util.feedback.IModuleFeedbackChannel;
import com.dorratra.util.feedback.Module;
import com.dorratra.util.properties.AttributeListing;

import java.util.Hashtable;

/**
 * Both hooks resolve the arguments independently, because no state is kept between start and
 * finish apart from the logger.
 */
public class JMSSendTransactionTracer extends ASingleMetricTracerFactory
    implements MQTransactionTracerConstants
{
    private IModuleFeedbackChannel fLogger = MQPPLog.getLogger();
    public static final Module kModule = new Module( "JMSSendTransactionTracer" );

    static {
        ClassLoader classloader = Thread.currentThread().getContextClassLoader();
        MQClassLoaderUtil.initialize(classloader);
        Reflection.initialise(classloader);
		// The handshake singleton is created only when cross-process tracing is enabled, the same
		// flag the hooks check before queue tracing.
		if (TraceProperties.shouldTraceMQCPT()){
			HandshakeManager.getInstance();
		}
		if(TraceProperties.shouldStartDiscovery()) {
			MQDiscoveryDataProcessor.getInstance();
		}
    }

    public JMSSendTransactionTracer(IAgent agent, AttributeListing parameters, ProbeIdentification probe, Object sampleTracedObject)
    {
        super(agent, parameters, probe, sampleTracedObject);
        fLogger.debug(kModule, "Inside JMSSendTransactionTracer consutructor");
    }

	/**
	 * No data accumulator is created for any metric name.
	 */
	protected IDataAccumulator createDataAccumulator(String name) {
        return null;
	}
	
	public void ITracer_startTrace(int tracerIndex, InvocationData data) {
        fLogger.debug(kModule, "Inside ITracer_startTrace");
		try{
	    	//first get the JMS object
	        Object jmsObject = data.getInvocationObject();
	        // The class name is logged so that the provider version detection below can be checked
	        // against the real producer class.
	        fLogger.debug(kModule, "Invocation object class name: " + jmsObject.getClass().getName());

	        //identify the provider version
	        int mqProviderVersion = MQTransactionTracerUtil.getMQProviderVersion(jmsObject);
	        
	        //only for provider V7
	        if (mqProviderVersion == 7){
	        	//only if we need to trace
			    boolean traceOn = FilterController.shouldCurrentTraceBePropagated();
			    
			    //check if MQ crossprocess property is enabled
			    boolean mqCrossProcessFlag = TraceProperties.shouldTraceMQCPT();
			    // The monitoring check is only made when cross-process tracing is on; otherwise
			    // this stays false, and step 3 is skipped.
			    boolean allQMMonitored = false;
			    if (mqCrossProcessFlag){
					//identify whether the Q Mngr is monitored
					allQMMonitored = MQMonitorAgentsMonitor.getInstance(fLogger).isAllMQMonitored();
			    }
			    
			    //identify the JMS message, destination and other necessary objects
			    Object messageObject = null;
			    Object destinationObject = null;
			    long timeToLive = 0;		    
			    // The argument count decides where the message, destination and time to live are
			    // found. For example, send(message) has 1 argument: the message is argument 0 and
			    // the destination comes from the producer. A five-argument send(destination,
			    // message, mode, priority, ttl) takes the destination from argument 0, the message
			    // from argument 1 and the ttl from argument 4. Any other count leaves the message
			    // and destination null and the ttl at 0.
			    int parameterCount = data.getInvocationParameterCount();
			    if ((parameterCount == 1) || (parameterCount == 4)){
			    	messageObject = data.getInvocationParameterAsObject(0);
			    	destinationObject = MQTransactionTracerUtil.getJMSDestinationObject(jmsObject);
			    	if (parameterCount == 4){
			    		// The boxed long argument is cast directly to Long.
			    		timeToLive = ((Long)data.getInvocationParameterAsObject(3)).longValue();
			    	}
			    } else if ((parameterCount == 2) || (parameterCount == 5)){
			    	messageObject = data.getInvocationParameterAsObject(1);
			    	destinationObject = data.getInvocationParameterAsObject(0);
			    	if (parameterCount == 5){
			    		timeToLive = ((Long)data.getInvocationParameterAsObject(4)).longValue();
			    	}
			    }
			    //1. if MQHeader is to be included in message, set the property in the destination object...
				if (TraceProperties.shouldInsertIntoMQHeader()){
					// The flag is set on the destination object, not on the message, so it applies
					// to what the destination writes for later sends.
					MQTransactionTracerUtil.setJMSDestinationBooleanProperty(destinationObject, "mdWriteEnabled", true);
				}
				//2. if the report bit is to be set, set it...
		        if (TraceProperties.shouldTraceMQSYSVIEW()){
		            // Both properties are read before the message is sent, so any feedback value
		            // stamped here travels with it.
		            int feedback = MQTransactionTracerUtil.getJMSMessageIntProperty(messageObject, "JMS_IBM_MQMD_Feedback"); 
		            int msgType = MQTransactionTracerUtil.getJMSMessageIntProperty(messageObject, "JMS_IBM_MQMD_MsgType"); 				            
		            //set the feedback code only when the message is not a reply and feedback code is not set
		            if ((msgType != 4) && (feedback == 0)){
		                // A message that already carries a feedback value, or whose type is 4, is
		                // left unchanged. Otherwise, one of two marker values records whether the
		                // current trace is propagated; the receive tracer and ITracer_finishTrace
		                // later reset either value to 0.
		                if (traceOn){
		                	MQTransactionTracerUtil.setJMSMessageIntProperty(messageObject, "JMS_IBM_MQMD_Feedback", 99990001);		                	
		                }else{
		                	MQTransactionTracerUtil.setJMSMessageIntProperty(messageObject, "JMS_IBM_MQMD_Feedback", 99990000);
		                }
		            }
		        }
			    //3. for queue transaction trace...
				if (traceOn && mqCrossProcessFlag && allQMMonitored){			            				
					// The queue manager name comes from the producer, while the queue name comes
					// from the resolved destination.
					String queueName = MQTransactionTracerUtil.getJMSDestinationName(destinationObject);
					String queueManagerName = CAMQUtils.getJMSObjectProperty(jmsObject, "XMSC_WMQ_QUEUE_MANAGER");
					
			        if((queueName != null) && (queueName.trim().length() != 0)){
	    				if (!MQTransactionTracerUtil.shouldExcludeQueue(queueManagerName, queueName)) {
							//get Properties object
			        		Hashtable props = MQTransactionTracerUtil.getJMSPropertiesObject(jmsObject, destinationObject);
			        		if (props != null){
			        			//get the QueueVO...
			        			QueueVO queueVO = MQTransactionTracerUtil.getQueueVO(destinationObject, null, queueName, props);
					            //check if queueVO exists... cases where Q Trace Not Reqd...
					            if (queueVO != null){
									queueStartTrace(queueVO, messageObject, destinationObject, jmsObject, timeToLive);
					            }
			    			}
	    				}
			        }
		    	}
	        }	        
		}
		catch(Exception e){
        	fLogger.debug(kModule, e.getMessage(), e);
        }	  
	}
	
	/**
	 * Classifies the target queue and prepares the message before it is sent. Only the non-local,
	 * non-excluded branch changes anything; the other branches just log.
	 */
	private void queueStartTrace(QueueVO queueVO, Object message, Object destination, Object jmsObject, long ttl){
		try{
            //identify the ultimate Queue Type
            int qType = queueVO.getQueueType();
            // The definition type is read only for queue type 1. For other types it stays -1, so
            // the definition-type test below cannot match them.
            int qDefinitionType = -1;
            if (qType == 1){
            	qDefinitionType = queueVO.getQueueDefinitionType();
            }
            String qName = queueVO.getQueueName();
            //alias queue: use the base queue
            if (qType == 3){
            	// For type 3, the base queue's type, definition type and name replace the ones
            	// from the QueueVO, so every test below judges the base queue.
            	qType = queueVO.getBaseQueueType();
            	qDefinitionType = queueVO.getBaseQueueDefinitionType();
            	qName = queueVO.getBaseQueueName();
            }
            // The name comparison ignores case, and it is checked before the definition and type
            // tests.
            if ("SYSTEM.ADMIN.ACTIVITY.QUEUE".equalsIgnoreCase(qName)){
                fLogger.debug(kModule, "Q is SYSTEM ADMIN ACTIVITY QUEUE, no JMS transaction trace");
            }else if ((qDefinitionType == 2) || (qDefinitionType == 3)){
                fLogger.debug(kModule, "Q Type is PERMANENT or TEMPORARY DYNAMIC, no JMS transaction trace");
            }else if (qType == 1){
            	//the dummy message is sent when the trace finishes
                fLogger.debug(kModule, "Q Type is LOCAL or ALIAS BASE LOCAL, will send dummy message...");
            }else{
                //set the activity report bit
                fLogger.debug(kModule, "Q Type is REMOTE or Other, will set the activity bit");
                // Sets the report bit and reply-to queue on the message itself, so these settings
                // go out with this send.
                MQTransactionTracerUtil.setJMSReportbitAndReplyToQueue(message, destination);
            }
		}
		catch(Exception e){
			fLogger.debug(kModule, e.getMessage(), e);
		}
	}
	
    /**
     * Runs after the send has completed. It repeats the argument resolution from
     * ITracer_startTrace, then clears the marker and correlates the sent message's IDs.
     */
    public void ITracer_finishTrace (int tracerIndex, InvocationData data)
    {
        fLogger.debug(kModule, "Inside ITracer_finishTrace");
        try
        {
        	//first get the JMS object
            Object jmsObject = data.getInvocationObject();

            //identify the provider version
            int mqProviderVersion = MQTransactionTracerUtil.getMQProviderVersion(jmsObject);
            
            //only for provider V7
            if (mqProviderVersion == 7){
	            //only if we need to trace
			    boolean traceOn = FilterController.shouldCurrentTraceBePropagated();
			    
			    //check if MQ crossprocess property is enabled
			    boolean mqCrossProcessFlag = TraceProperties.shouldTraceMQCPT();
			    boolean allQMMonitored = false;
			    if (mqCrossProcessFlag){
					//identify whether the Q Mngr is monitored
					allQMMonitored = MQMonitorAgentsMonitor.getInstance(fLogger).isAllMQMonitored();
			    }
			    
			    //identify the JMS message, destination and other necessary objects
			    Object messageObject = null;
			    Object destinationObject = null;
			    long timeToLive = 0;
			    // Same argument-count mapping as in ITracer_startTrace; for example, a
			    // four-argument send takes the message from argument 0 and the ttl from argument
			    // 3.
			    int parameterCount = data.getInvocationParameterCount();
			    if ((parameterCount == 1) || (parameterCount == 4)){
			    	messageObject = data.getInvocationParameterAsObject(0);
			    	destinationObject = MQTransactionTracerUtil.getJMSDestinationObject(jmsObject);
			    	if (parameterCount == 4){
			    		timeToLive = ((Long)data.getInvocationParameterAsObject(3)).longValue();
			    	}
			    } else if ((parameterCount == 2) || (parameterCount == 5)){
			    	messageObject = data.getInvocationParameterAsObject(1);
			    	destinationObject = data.getInvocationParameterAsObject(0);
			    	if (parameterCount == 5){
			    		timeToLive = ((Long)data.getInvocationParameterAsObject(4)).longValue();
			    	}
			    }
		        //set the feedback code to 0 if already set
		        if (TraceProperties.shouldTraceMQSYSVIEW()){
		            int feedback = MQTransactionTracerUtil.getJMSMessageIntProperty(messageObject, "JMS_IBM_MQMD_Feedback"); 				            
		            // Resets either marker value to 0 on the message object after the send, and
		            // this runs whether or not the trace is propagated.
		            if (feedback == 99990001 || feedback == 99990000){
		            	MQTransactionTracerUtil.setJMSMessageIntProperty(messageObject, "JMS_IBM_MQMD_Feedback", 0);
		            }
		        }
				// Correlation needs only a propagated trace and a non-excluded queue, while the
				// dummy message also needs cross-process tracing and all queue managers monitored.
				if (traceOn){
					String queueName = MQTransactionTracerUtil.getJMSDestinationName(destinationObject);
					String queueManagerName = CAMQUtils.getJMSObjectProperty(jmsObject, "XMSC_WMQ_QUEUE_MANAGER");
			        if((queueName != null) && (queueName.trim().length() != 0)){
	    				if (!MQTransactionTracerUtil.shouldExcludeQueue(queueManagerName, queueName)) {
	                        //add the correlation information...
	                        String messageID = MQTransactionTracerUtil.getJMSMessageID(messageObject);
	                        String correlationID = MQTransactionTracerUtil.getJMSCorrelationID(messageObject);
	                        // The IDs are read after the send, so they are the IDs the message
	                        // carries once it has been sent.
	                        MQTransactionTracerUtil.addToCorrelation(getAgent(), messageID, correlationID, data);
	                        
	    					//for queue transaction trace...
	    					if (mqCrossProcessFlag && allQMMonitored){
	    						//get Properties object
	    		        		Hashtable props = MQTransactionTracerUtil.getJMSPropertiesObject(jmsObject, destinationObject);
	    		        		if (props != null){
		            		  		//get the QueueVO...
		            		  		QueueVO queueVO = MQTransactionTracerUtil.getQueueVO(destinationObject, null, queueName, props);
					                //check if queueVO exists... cases where Q Trace Not Reqd...
					                if (queueVO != null){
					        			// The ttl from the send arguments, 0 when none was given,
					        			// is passed on for the dummy message.
					        			queueFinishTrace(queueVO, messageObject, jmsObject, timeToLive);
			    					}
			    				}
	    					}
	    				}
			        }
				}
            }
		}
        catch(Exception e){
        	fLogger.debug(kModule, e.getMessage(), e);
        }	  
    }
    
    /**
     * Runs the same classification as queueStartTrace, but acts only on local queues. Excluded
     * queues and all other types do nothing here, because their work was already done before the
     * send.
     */
    private void queueFinishTrace(QueueVO queueVO, Object message, Object jmsObject, long ttl){
		try{
			//identify the ultimate Queue Type
            int qType = queueVO.getQueueType();
            // Stays -1 unless the queue type is 1, or unless the alias branch replaces it with the
            // base queue's definition type.
            int qDefinitionType = -1;
            if (qType == 1){
            	qDefinitionType = queueVO.getQueueDefinitionType();
            }
            String qName = queueVO.getQueueName();
            //alias queue: use the base queue
            if (qType == 3){
            	qType = queueVO.getBaseQueueType();
            	qDefinitionType = queueVO.getBaseQueueDefinitionType();
            	qName = queueVO.getBaseQueueName();
            }
            //do not trace if SYSTEM ADMIN ACTIVITY Q
            if ("SYSTEM.ADMIN.ACTIVITY.QUEUE".equalsIgnoreCase(qName)){
                fLogger.debug(kModule, "Q is SYSTEM ADMIN ACTIVITY QUEUE, no JMS transaction trace");
            }else if ((qDefinitionType == 2) || (qDefinitionType == 3)){
                fLogger.debug(kModule, "Q Type is PERMANENT or TEMPORARY DYNAMIC, no JMS transaction trace");
            }else if (qType == 1){
                //send a dummy message through the session
            	Object session = MQTransactionTracerUtil.getJMSSessionObject(jmsObject);
            	// The dummy is built from the QueueVO, the sent message, the session and the ttl.
            	Object dummyMessage = MQTransactionTracerUtil.createDummyJMSMessage(queueVO, message, session, ttl);
            	// The same ttl is also passed to the send itself.
            	MQTransactionTracerUtil.sendDummyMessage(session, dummyMessage, ttl);
                fLogger.debug(kModule, "Q Type is LOCAL or ALIAS BASE LOCAL, sent dummy message");
            }
		}
		catch(Exception e){
			// Failures while creating or sending the dummy message are logged at debug level and
			// not rethrown, so the traced send has already completed normally.
			fLogger.debug(kModule, e.getMessage(), e);
		}
	}
}
