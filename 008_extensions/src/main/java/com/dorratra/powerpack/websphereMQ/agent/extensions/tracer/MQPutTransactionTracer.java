/*
 * Adds MQ put tracing to an agent tracer: around each put call on a queue, distribution list or
 * queue manager it marks the message, decides how the put can be followed across processes, and
 * records the message and correlation IDs. ITracer_startTrace runs before the put and
 * ITracer_finishTrace after it. Both read the same flags: whether the current trace propagates,
 * the cross-process property, and whether every queue manager is monitored. The start step tags
 * messages or sets the report bit and reply-to queue. The finish step clears the tag, registers
 * IDs with the agent and, for type-1 queues after a successful put, sends a dummy message through
 * the queue manager. getMQMessageObject finds the message argument for both steps.
 */
package com.dorratra.powerpack.websphereMQ.agent.extensions.tracer;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.stat.IDataAccumulator;
import com.dorratra.introscope.agent.trace.ASingleMetricTracerFactory;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.ProbeIdentification;
import com.dorratra.powerpack.websphereMQ.agent.extensions.nameformatter.logger.MQPPLog;
import com.dorratra.powerpack.websphereMQ.agent.extensions.nameformatter.utils.MQClassLoaderUtil;
import com.dorratra.powerpack.websphereMQ.agent.extensions.nameformatter.utils.QueueVO;
import com.dorratra.powerpack.websphereMQ.agent.extensions.tracer.discovery.MQDiscoveryDataProcessor;
import com.dorratra.powerpack.websphereMQ.agent.extensions.tracer.discovery.MQDiscoveryDataWriter;
import com.dorratra.powerpack.websphereMQ.agent.extensions.tracer.handshake.HandshakeManager;
import com.dorratra.powerpack.websphereMQ.agent.extensions.tracer.handshake.HandshakeWriter;
import com.dorratra.powerpack.websphereMQ.agent.extensions.tracer.handshake.MQMonitorAgentsMonitor;
import com.dorratra.powerpack.websphereMQ.agent.extensions.tracer.handshake.Reflection;
import com.dorratra.util.feedback.IModuleFeedbackChannel;
import com.dorratra.util.feedback.Module;
import com.dorratra.util.properties.AttributeListing;

public class MQPutTransactionTracer extends ASingleMetricTracerFactory implements MQTransactionTracerConstants {
	
	/**
	 * Logger shared by all methods here; every failure is reported through it at debug level only.
	 */
	private IModuleFeedbackChannel fLogger = MQPPLog.getLogger();

	public static final Module kModule = new Module("MQPutTransactionTracer");
	
	static {
		// Runs once when the class loads. Both the class-loader utilities and Reflection are set
		// up with the thread's context loader before the handshake and discovery singletons are
		// created, which only happens when their property flags are on.
		ClassLoader classloader = Thread.currentThread().getContextClassLoader();
		MQClassLoaderUtil.initialize(classloader);
		Reflection.initialise(classloader);
		if(TraceProperties.shouldTraceMQCPT()) {
			HandshakeManager.getInstance();
		}
		if(TraceProperties.shouldStartDiscovery()) {
			MQDiscoveryDataProcessor.getInstance();
		}
	}
	
	public MQPutTransactionTracer(IAgent agent, AttributeListing parameters,
			ProbeIdentification probe, Object sampleTracedObject) {
		super(agent, parameters, probe, sampleTracedObject);
		fLogger.debug(kModule, "Inside MQPutTransactionTracer consutructor");
		
	}

	/**
	 * Gives the base factory no accumulator.
	 */
	protected IDataAccumulator createDataAccumulator(String accumulatorName) {
		return null;
	}

	public void ITracer_startTrace(int tracerIndex, InvocationData data) {
		fLogger.debug(kModule,"Inside ITracer_startTrace");
		// The propagation flag decides most of what follows: when it is false, only the feedback
		// tag below is applied.
		boolean traceOn = getAgent().IAgent_getComponentTracer().shouldCurrentTraceBePropagated();
		fLogger.debug(kModule,"traceOn..:" + traceOn);
		boolean mqCrossProcessFlag = TraceProperties.shouldTraceMQCPT();
		boolean allQMMonitored = false;
		if (mqCrossProcessFlag) {
			// The all-monitored check is made only when cross-process tracing is enabled;
			// otherwise it stays false and disables every cross-process branch.
			allQMMonitored = MQMonitorAgentsMonitor.getInstance(fLogger).isAllMQMonitored();
		}
		try {
			Object object = data.getInvocationObject();
	    	QueueVO queueVO = null;
			Object mqMessage = null;
			Object mqPutMessageOptions = null;
			String objectClassName = object.getClass().getName();
			fLogger.debug(kModule,"Invocation object class name: " + objectClassName);
			// May be null when the invocation object is none of the known queue or queue manager
			// classes.
			mqMessage = getMQMessageObject(data);			
			if(TraceProperties.shouldTraceMQSYSVIEW()) {
				int feedback = MQTransactionTracerUtil.getMQMessageFeedback(mqMessage);
				int messageType = MQTransactionTracerUtil.getMQMessageType(mqMessage);
				// Mark non-report messages without feedback with the trace state; cleared again in finishTrace
				if (messageType != 4 && feedback == 0) {
					if (traceOn) {
						// The tag records the propagation state so finishTrace can recognise and
						// reset exactly these two values. A message already carrying feedback, or
						// of type 4, is left untouched.
						MQTransactionTracerUtil.setMQMessageFeedback(mqMessage, 99990001);
					} else {
						MQTransactionTracerUtil.setMQMessageFeedback(mqMessage, 99990000);
					}
				}
			}
			if(traceOn) {
				// Put options are adjusted for any traced distribution list put, even when
				// cross-process tracing is off.
				if (objectClassName.equals("com.ibm.mq.MQDistributionList")) {
					mqPutMessageOptions = data.getInvocationParameterAsObject(1 /*MQPutMessageOptions*/);
					MQTransactionTracerUtil.updatePutMessageOptions(mqPutMessageOptions);
					if (mqCrossProcessFlag && allQMMonitored) {
						Object distributionListQM = MQTransactionTracerUtil.getDistributionListQueueManager(object);
						String distributionListQMName = MQTransactionTracerUtil.getDistributionListQueueManagerName(object);
						Object[] distributionListItems = MQTransactionTracerUtil.getDistributionListItems(object);
						// Every item not in the exclude list is processed in turn. The first item
						// whose queue details cannot be resolved sets the report bit on the shared
						// message and ends the whole method, so later items are not visited.
						for (int i = 0 ; i < distributionListItems.length; i++) {
							String queueName = MQTransactionTracerUtil.getDistributionItemQueueName(object,distributionListItems[i]);
							String queueManagerName = MQTransactionTracerUtil.getDistributionItemQueueManagerName(object,distributionListItems[i]);
							if (!MQTransactionTracerUtil.shouldExcludeQueue(queueManagerName, queueName)) {
								queueVO = MQTransactionTracerUtil.getDistributionListItemQueueVO(object,distributionListItems[i],distributionListQM,distributionListQMName);
								if (queueVO == null) {
									MQTransactionTracerUtil.setReportbitAndReplyToQueue(mqMessage);
									return;
								}
								queueStartTrace(queueVO, mqMessage, MQTransactionTracerUtil.getDistributionListQueueManager(object));
							}
						}	
						// Returns here so a distribution list never falls through to the queue
						// branches below.
						return;				
					}
				} else if (mqCrossProcessFlag && allQMMonitored) {
					if (objectClassName.equals("com.ibm.mq.MQQueue") ||
							objectClassName.equals("com.ibm.mq.MQSPIQueue") ||
							objectClassName.equals("com.ibm.mq.MQDestination") || 
							objectClassName.equals("com.ibm.msg.client.wmq.v6.base.internal.MQQueue")) {
						//Get common handshake queue object to exclude it
						Object handshakeQueue = HandshakeWriter.getWriteQueue();
						Object discoveryQueue = MQDiscoveryDataWriter.getWriteQueue();
						// Identity comparison skips the agent's own handshake and discovery write
						// queues, so messages the agent writes itself are not traced.
						if (object != handshakeQueue && object != discoveryQueue) {
							queueVO = MQTransactionTracerUtil.getQueueVO(object,null,null,null);
							String queueName = queueVO.getQueueName();
							String queueManagerName = queueVO.getQmName();
							if (!MQTransactionTracerUtil.shouldExcludeQueue(queueManagerName, queueName)) {
								queueStartTrace(queueVO, mqMessage, MQTransactionTracerUtil.getQueueManager(object));
							}
						}
					} else if (objectClassName.equals("com.ibm.mq.MQQueueManager") || 
								objectClassName.equals("com.ibm.mq.MQSPIQueueManager") ||
								objectClassName.equals("com.ibm.msg.client.wmq.v6.base.internal.MQQueueManager")) {
						String queueName = "";
						Object remoteQMName = null;
						String queueManagerName = MQTransactionTracerUtil.getQMName(object);
						// Queue manager put calls come with two argument layouts. With five or
						// fewer arguments the queue name is argument 0 and the remote queue
						// manager argument 1; otherwise they are arguments 1 and 2. Example: a
						// 6-argument call reads the queue name from index 1.
						if (data.getInvocationParameterCount() <= 5) {
							queueName = (data.getInvocationParameterAsObject(0 /*Queue*/)).toString().trim();
							remoteQMName = data.getInvocationParameterAsObject(1 /*remote QM only for open call*/);
						} else {
							queueName = (data.getInvocationParameterAsObject(1 /*Queue*/)).toString().trim();
							remoteQMName = data.getInvocationParameterAsObject(2 /*remote QM only for open call*/);
						}
						if (!MQTransactionTracerUtil.shouldExcludeQueue(queueManagerName, queueName)) {
							// A non-blank remote queue manager name that differs from the local
							// one (case ignored) means the target is elsewhere, so only the report
							// bit is set. Blank, null or same-named falls through to normal
							// handling.
							if ((remoteQMName != null) && (remoteQMName.toString().trim().length() != 0) && (!remoteQMName.toString().trim().equalsIgnoreCase(queueManagerName))) {
								MQTransactionTracerUtil.setReportbitAndReplyToQueue(mqMessage);
							} else {
								queueVO = MQTransactionTracerUtil.getQueueVO(null,object,queueName,null);								
								queueStartTrace(queueVO, mqMessage, object);
							}
						}
					}
				}
			}
		} catch (Exception e) {
			// Any Exception from the lookups or reflection is logged and swallowed, so tracing
			// problems do not reach the traced put call.
			fLogger.debug(kModule, e.getMessage(), e);
        }
	}
	
	/**
	 * Chooses the start-time treatment for one target queue; a null queueVO does nothing. The
	 * definition type is read only for type-1 queues; otherwise it stays -1 and cannot match the
	 * 2/3 exclusion below.
	 */
	private void queueStartTrace(QueueVO queueVO, Object mqMessage, Object mqQueueManager) {
		try {
			if (queueVO != null) {
				int qType = queueVO.getQueueType();
				int qDefinitionType = -1;
				if (qType == 1) {
					qDefinitionType = queueVO.getQueueDefinitionType();
				}
				String qName = queueVO.getQueueName();
				// Alias queue: evaluate its base queue instead
				if (qType == 3) {
					qType = queueVO.getBaseQueueType();
					qDefinitionType = queueVO.getBaseQueueDefinitionType();
					qName = queueVO.getBaseQueueName();
				}
				if ("SYSTEM.ADMIN.ACTIVITY.QUEUE".equalsIgnoreCase(qName)) {
					fLogger.debug(kModule,"Q is SYSTEM ADMIN ACTIVITY QUEUE, no MQ transaction trace");
				} else if  ((qDefinitionType == 2)||(qDefinitionType == 3)) {
					fLogger.debug(kModule,"Q Type is PERMANENT or TEMPORARY DYNAMIC, no MQ transaction trace");
				} else {
					// Type-1 queues get nothing at start; their dummy message is sent in
					// queueFinishTrace. Every other type has the report bit and reply-to queue set
					// on the outgoing message.
					if (qType == 1) {
						fLogger.debug(kModule,"Q Type is LOCAL or ALIAS BASE LOCAL, will send dummy message...");
					} else {
						fLogger.debug(kModule,"Q Type is REMOTE or Other, will set the activity bit");
						MQTransactionTracerUtil.setReportbitAndReplyToQueue(mqMessage);
					}
				}
			}
		} catch (Exception e) {
			fLogger.debug(kModule, e.getMessage(), e);
        }
	}
	
	/**
	 * Counterpart of ITracer_startTrace, run after the put returns. The flags are read again here,
	 * not carried over from the start call.
	 */
	public void ITracer_finishTrace(int tracerIndex, InvocationData data) {
		fLogger.debug(kModule,"Inside ITracer_finishTrace");
		boolean traceOn = getAgent().IAgent_getComponentTracer().shouldCurrentTraceBePropagated();
		fLogger.debug(kModule,"traceOn..:" + traceOn);
		boolean mqCrossProcessFlag = TraceProperties.shouldTraceMQCPT();
		boolean allQMMonitored = false;
		if (mqCrossProcessFlag) {
			allQMMonitored = MQMonitorAgentsMonitor.getInstance(fLogger).isAllMQMonitored();
		}
		try {
			Object object = data.getInvocationObject();
			Object mqQueueManager = null;
	    	QueueVO queueVO = null;
			Object mqMessage = null;
			String objectClassName = object.getClass().getName();
			mqMessage = getMQMessageObject(data);
			if(TraceProperties.shouldTraceMQSYSVIEW()) {				
				int feedback = MQTransactionTracerUtil.getMQMessageFeedback(mqMessage);
				// Only the two tag values set in ITracer_startTrace are reset to 0, so feedback
				// from the application itself is kept.
				if (feedback == 99990001 || feedback == 99990000){
					MQTransactionTracerUtil.setMQMessageFeedback(mqMessage, 0);
				}
			}
			if(traceOn) {
				// The reason code comes from the invocation object after the put. A non-zero code
				// still lets IDs be registered below but blocks every dummy message.
				int rc = MQTransactionTracerUtil.getMQReasonCode(object);
				if (rc != 0) {
					fLogger.debug(kModule,"MQPUT is not successful, no MQ correlated traces. Reason code: "+rc);
				}
				if (objectClassName.equals("com.ibm.mq.MQQueue") ||
						objectClassName.equals("com.ibm.mq.MQSPIQueue") ||
						objectClassName.equals("com.ibm.mq.MQDestination")  || 
						objectClassName.equals("com.ibm.msg.client.wmq.v6.base.internal.MQQueue")) {
					//Get common handshake queue object to exclude it
					Object handshakeQueue = HandshakeWriter.getWriteQueue();
					Object discoveryQueue = MQDiscoveryDataWriter.getWriteQueue();
					if (object != handshakeQueue && object != discoveryQueue) {
						queueVO = MQTransactionTracerUtil.getQueueVO(object,null,null,null);
						String queueName = queueVO.getQueueName();
						String queueManagerName = queueVO.getQmName();
						if (!MQTransactionTracerUtil.shouldExcludeQueue(queueManagerName, queueName)) {
							String messageID = MQTransactionTracerUtil.getMQMessageID(mqMessage);
							String correlationID = MQTransactionTracerUtil.getMQCorrelationID(mqMessage);
							// IDs are registered whenever tracing propagates and the queue is not
							// excluded, even if the put failed or cross-process tracing is off.
							MQTransactionTracerUtil.addToCorrelation(getAgent(), messageID, correlationID);
							if (rc == 0 && mqCrossProcessFlag && allQMMonitored) {
								mqQueueManager = MQTransactionTracerUtil.getQueueManager(object);
								queueFinishTrace(queueVO, mqQueueManager, mqMessage, null);
							}
						} else {
							fLogger.debug(kModule, queueVO.getQueueName()+" is in exclude list to avoid mq tracing");
						}
					} else {
						fLogger.debug(kModule,"Invocation object is Handshake queue, no MQ correlated transaction trace");
					}
				} else if (objectClassName.equals("com.ibm.mq.MQQueueManager") || 
						objectClassName.equals("com.ibm.mq.MQSPIQueueManager") ||
						objectClassName.equals("com.ibm.msg.client.wmq.v6.base.internal.MQQueueManager")) {
					String queueName = "";
					Object remoteQMName = null;
					String queueManagerName = MQTransactionTracerUtil.getQMName(object);
					if (data.getInvocationParameterCount() <= 5) {
						queueName = (data.getInvocationParameterAsObject(0 /*Queue*/)).toString().trim();
						remoteQMName = data.getInvocationParameterAsObject(1 /*remote QM only for open call*/);
					} else {
						queueName = (data.getInvocationParameterAsObject(1 /*Queue*/)).toString().trim();
						remoteQMName = data.getInvocationParameterAsObject(2 /*remote QM only for open call*/);
					}
					if (!MQTransactionTracerUtil.shouldExcludeQueue(queueManagerName, queueName)) {
						String messageID = MQTransactionTracerUtil.getMQMessageID(mqMessage);
						String correlationID = MQTransactionTracerUtil.getMQCorrelationID(mqMessage);
						MQTransactionTracerUtil.addToCorrelation(getAgent(), messageID, correlationID);
						// Repeats the start-time remote check in reverse: a dummy message is sent
						// only when no remote queue manager is named or it matches the local one.
						if (rc == 0 && mqCrossProcessFlag && allQMMonitored) {
							if ((remoteQMName == null) || (remoteQMName.toString().trim().length() == 0) || (remoteQMName.toString().trim().equalsIgnoreCase(queueManagerName))) {
								queueVO = MQTransactionTracerUtil.getQueueVO(null,object,queueName,null);
								queueFinishTrace(queueVO, object, mqMessage, null);
							}
						}						
					} else {
						fLogger.debug(kModule, queueName+" is in exclude list to avoid mq tracing");
					}
				} else if (objectClassName.equals("com.ibm.mq.MQDistributionList")) {
					mqQueueManager = MQTransactionTracerUtil.getDistributionListQueueManager(object);
					String qmName = MQTransactionTracerUtil.getDistributionListQueueManagerName(object);
					Object[] distributionItems = MQTransactionTracerUtil.getDistributionListItems(object);
					Object objMessageID = null;
					Object objCorrelationID = null;
					for (int i = 0 ; i < distributionItems.length;i++) {
						// Null slots in the item array are skipped, unlike in ITracer_startTrace,
						// which uses every element.
						if(distributionItems[i] != null) {
							String queueName = MQTransactionTracerUtil.getDistributionItemQueueName(object,distributionItems[i]);
							String queueManagerName = MQTransactionTracerUtil.getDistributionItemQueueManagerName(object,distributionItems[i]);
							if (!MQTransactionTracerUtil.shouldExcludeQueue(queueManagerName, queueName)) {
								objMessageID = MQTransactionTracerUtil.getDistributionItemMessageID(distributionItems[i]);
								String messageID =  MQTransactionTracerUtil.getHexId(MQTransactionTracerUtil.getBytes(objMessageID)); 
								// Keeps only the last 48 characters of the hex ID. Example: a
								// 60-character string gives start index 12, and characters 12 to
								// 59 are kept.
								int length = messageID.length() - 48;
								messageID = messageID.substring(length, messageID.length());
								fLogger.debug(kModule,"MQDistributionList messageID: "+ messageID);
								objCorrelationID = MQTransactionTracerUtil.getDistributionItemCorrelationID(distributionItems[i]);
								String correlationID =  MQTransactionTracerUtil.getHexId(MQTransactionTracerUtil.getBytes(objCorrelationID)); 
								length = correlationID.length() - 48;
								correlationID = correlationID.substring(length, correlationID.length());
								fLogger.debug(kModule,"MQDistributionList correlationID: "+ correlationID);
								MQTransactionTracerUtil.addToCorrelation(getAgent(), messageID, correlationID);
								// Unlike ITracer_startTrace, an unresolved item only skips its own
								// dummy message and the loop goes on. The raw item message ID is
								// passed on for the dummy message.
								if (rc == 0 && mqCrossProcessFlag && allQMMonitored) {
									queueVO = MQTransactionTracerUtil.getDistributionListItemQueueVO(object,distributionItems[i],mqQueueManager,qmName);
									if (queueVO != null) {
										queueFinishTrace(queueVO, mqQueueManager, mqMessage, objMessageID);
									}
								}
							} else {
								fLogger.debug(kModule, queueName+" is in exclude list to avoid mq tracing");
							}
						}
					}					
				}
			}
		} catch (Exception e) {
			fLogger.debug(kModule, e.getMessage(), e);
        }
	}
	
	/**
	 * Sends the dummy message for one queue after a put. It uses the same type, alias and
	 * exclusion rules as queueStartTrace, but expects a non-null queueVO: a null one throws and is
	 * logged by the catch.
	 */
	private void queueFinishTrace(QueueVO queueVO, Object mqQueueManager, Object mqMessage, Object objMessageID) {
		try {
			int qType = queueVO.getQueueType();
			int qDefinitionType = -1;
			if (qType == 1) {
				qDefinitionType = queueVO.getQueueDefinitionType();
			}
			String qName = queueVO.getQueueName();
			// Alias queue: evaluate its base queue instead
			if (qType == 3) {
				qType = queueVO.getBaseQueueType();
				qDefinitionType = queueVO.getBaseQueueDefinitionType();
				qName = queueVO.getBaseQueueName();
			}
			if ("SYSTEM.ADMIN.ACTIVITY.QUEUE".equalsIgnoreCase(qName)) {
				fLogger.debug(kModule,"Q is SYSTEM ADMIN ACTIVITY QUEUE, no MQ transaction trace");
			} else if  ((qDefinitionType == 2)||(qDefinitionType == 3)) {
				fLogger.debug(kModule,"Q Type is PERMANENT or TEMPORARY DYNAMIC, no MQ transaction trace");
			} else {
				if (qType == 1) {
					// Only type-1 queues, or type-3 queues whose base is type 1, get a dummy
					// message. It is built from the queue details, the original message and, for
					// distribution lists, the item's message ID, then put through the given queue
					// manager.
					Object dummyMessage = MQTransactionTracerUtil.createDummyMessage(queueVO, mqMessage, objMessageID);
					MQTransactionTracerUtil.putDummyMessage(mqQueueManager, dummyMessage);
					fLogger.debug(kModule,"Q Type is LOCAL or ALIAS BASE LOCAL, sent dummy message");
				}
			}
		} catch (Exception e) {
			fLogger.debug(kModule, e.getMessage(), e);
        }		
	}
	
	/**
	 * Message argument position depends on the receiver: index 0 for queues and distribution
	 * lists. For queue managers it is index 2 with five or fewer arguments and index 4 otherwise.
	 * Any other class yields null.
	 */
	private Object getMQMessageObject(InvocationData data) {
		Object mqMessage = null;
		String objectClassName = data.getInvocationObject().getClass().getName();
		if (objectClassName.equals("com.ibm.mq.MQDistributionList") ||
			objectClassName.equals("com.ibm.mq.MQQueue") ||
			objectClassName.equals("com.ibm.mq.MQSPIQueue") ||
			objectClassName.equals("com.ibm.mq.MQDestination") || 
			objectClassName.equals("com.ibm.msg.client.wmq.v6.base.internal.MQQueue")) {
			mqMessage = data.getInvocationParameterAsObject(0 /*MQMessage*/);
		} else if (objectClassName.equals("com.ibm.mq.MQQueueManager") || 
				objectClassName.equals("com.ibm.mq.MQSPIQueueManager") ||
				objectClassName.equals("com.ibm.msg.client.wmq.v6.base.internal.MQQueueManager")) {
			if (data.getInvocationParameterCount() <= 5) {
				mqMessage = data.getInvocationParameterAsObject(2 /*MQMessage*/);
			} else {
				mqMessage = data.getInvocationParameterAsObject(4 /*MQMessage*/);
			}
		}
		return mqMessage;
	}
}
