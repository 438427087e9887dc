/*
 * Instruments WebSphere MQ put calls made on queues, queue managers and distribution lists, with
 * one pass before the put and one after it. Before the put, ITracer_startTrace can stamp the
 * message's feedback field with a marker that records whether the current trace is propagated,
 * updates put-message options for distribution lists, and sets the report bit and reply-to queue
 * for destinations that are not handled locally. After the put, ITracer_finishTrace removes that
 * marker, registers the message and correlation IDs with the agent, and for local queues puts a
 * dummy message through the queue manager. Both passes find the message through
 * getMQMessageObject, which picks the parameter index from the invocation object's class and
 * parameter count. Exceptions in either pass are logged at debug level and not rethrown.
 */
package com.dorratra.powerpack.websphereMQ.agent.extensions.tracer.hc2;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.filter.FilterController;
import com.dorratra.introscope.agent.stat.IDataAccumulator;
import com.dorratra.introscope.agent.trace.ASingleMetricTracerFactory;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.ProbeIdentification;
import com.dorratra.powerpack.websphereMQ.agent.extensions.nameformatter.logger.MQPPLog;
import com.dorratra.powerpack.websphereMQ.agent.extensions.nameformatter.utils.MQClassLoaderUtil;
import com.dorratra.powerpack.websphereMQ.agent.extensions.nameformatter.utils.QueueVO;
import com.dorratra.powerpack.websphereMQ.agent.extensions.tracer.MQTransactionTracerConstants;
import com.dorratra.powerpack.websphereMQ.agent.extensions.tracer.MQTransactionTracerUtil;
import com.dorratra.powerpack.websphereMQ.agent.extensions.tracer.TraceProperties;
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
	 * One logger per tracer instance; every debug call below tags its output with kModule.
	 */
	private IModuleFeedbackChannel fLogger = MQPPLog.getLogger();

	public static final Module kModule = new Module("MQPutTransactionTracer");

	static {
		// Runs once, when the class is initialized, using the context class loader of whichever
		// thread triggers that initialization.
		ClassLoader loader = Thread.currentThread().getContextClassLoader();

		MQClassLoaderUtil.initialize(loader);

		Reflection.initialise(loader);
		//initialize other interested singletons if monitoring option is switched on
		if (TraceProperties.shouldTraceMQCPT()) {
			// Called only so that the singleton is created eagerly; the returned instance is
			// discarded.
			HandshakeManager.getInstance();
		}

		//initialize discovery singletons if option is switched on
		if (TraceProperties.shouldStartDiscovery()) {
			MQDiscoveryDataProcessor.getInstance();
		}
	}

	public MQPutTransactionTracer(IAgent agent, AttributeListing parameters, ProbeIdentification probe,
			Object objectToBeTraced) {
		super(agent, parameters, probe, objectToBeTraced);
		fLogger.debug(kModule, "Inside MQPutTransactionTracer consutructor");
	}

	/**
	 * Returns null, so no data accumulator is created for the formatted metric name.
	 */
	protected IDataAccumulator createDataAccumulator(String formattedMetricName) {
		return null;
	}

	public void ITracer_startTrace(int i, InvocationData invocationData) {
		fLogger.debug(kModule, "Inside ITracer_startTrace");
		// Two separate gates: traceOn governs the feedback marker and all later work, while
		// tracingSwitchOn together with allQMsMonitored governs queue instrumentation.
		boolean traceOn = FilterController.shouldCurrentTraceBePropagated();
		boolean tracingSwitchOn = TraceProperties.shouldTraceMQCPT();
		boolean allQMsMonitored = false;
		if (tracingSwitchOn) {
			MQMonitorAgentsMonitor monitoringHelper = MQMonitorAgentsMonitor.getInstance(fLogger);
			// Stays false when the switch is off, so every instrumentation branch guarded by
			// allQMsMonitored is skipped.
			allQMsMonitored = monitoringHelper.isAllMQMonitored();
		}
		try {
			Object invocationObject = invocationData.getInvocationObject();
			QueueVO queueVO = null;
			Object pmo = null;
			Object message = null;
			// Branches below match exact class names, so a subclass with any other name falls
			// through every branch and only the feedback step can apply.
			String invocationObjectClassName = invocationObject.getClass().getName();
			fLogger.debug(kModule, "Invocation object class name: " + invocationObjectClassName);
			//get the MQMessage object from the invocation parameters
			message = getMQMessageObject(invocationData);
			//Update the feedback for the MQMessage to reflect MQSYSVIEW
			if (TraceProperties.shouldTraceMQSYSVIEW()) {
				int feedback = MQTransactionTracerUtil.getMQMessageFeedback(message);
				int type = MQTransactionTracerUtil.getMQMessageType(message);
				// only non-report messages (type 4) without feedback (0) are tagged
				if (type != 4 && feedback == 0) {
					// Only 99990001 and 99990000 are written here, and ITracer_finishTrace resets
					// exactly these two values to 0 after the put.
					if (traceOn) {
						//mark the message as traced
						MQTransactionTracerUtil.setMQMessageFeedback(message, 99990001);
					} else {
						//mark the message as not traced
						MQTransactionTracerUtil.setMQMessageFeedback(message, 99990000);
					}
				}
			}

			//check if the trace propagation is on
			if (traceOn) {
				// For a distribution list the put-message options are parameter 1, while
				// getMQMessageObject takes the message from parameter 0.
				if (invocationObjectClassName.equals("com.ibm.mq.MQDistributionList")) {
					pmo = invocationData.getInvocationParameterAsObject(1);
					//Update PMO
					MQTransactionTracerUtil.updatePutMessageOptions(pmo);

					if (tracingSwitchOn && allQMsMonitored) {
						//instrument queues
						Object qmInvocationObject = MQTransactionTracerUtil.getDistributionListQueueManager(invocationObject);
						String qmName = MQTransactionTracerUtil.getDistributionListQueueManagerName(invocationObject);
						// Items in the exclude list are skipped; the first included item whose
						// QueueVO cannot be built sets the report bit and returns, so later items
						// are not visited.
						Object queueDistributionList[] = MQTransactionTracerUtil.getDistributionListItems(invocationObject);
						for (int k = 0; k < queueDistributionList.length; k++) {
							String qName = MQTransactionTracerUtil.getDistributionItemQueueName(invocationObject,
									queueDistributionList[k]);
							String itemQMName = MQTransactionTracerUtil.getDistributionItemQueueManagerName(invocationObject,
									queueDistributionList[k]);
							if (!MQTransactionTracerUtil.shouldExcludeQueue(itemQMName, qName)) {
								queueVO = MQTransactionTracerUtil.getDistributionListItemQueueVO(invocationObject,
										queueDistributionList[k], qmInvocationObject, qmName);
								if (queueVO == null) {
									MQTransactionTracerUtil.setReportbitAndReplyToQueue(message);
									return;
								}
								// The queue manager passed here is read again from the
								// distribution list for each item.
								queueStartTrace(queueVO, message, MQTransactionTracerUtil.getDistributionListQueueManager(invocationObject));

							}
						}
					}

				} else {
					if (tracingSwitchOn && allQMsMonitored) {
						if (invocationObjectClassName.equals("com.ibm.mq.MQQueue")
								|| invocationObjectClassName.equals("com.ibm.mq.MQSPIQueue")
								|| invocationObjectClassName.equals("com.ibm.mq.MQDestination")
								|| invocationObjectClassName.equals("com.ibm.msg.client.wmq.v6.base.internal.MQQueue")) {

							Object handShakeQueue = HandshakeWriter.getWriteQueue();
							Object discoveryQueue = MQDiscoveryDataWriter.getWriteQueue();
							// Uses identity comparison, so only the exact writer queue objects
							// held by HandshakeWriter and MQDiscoveryDataWriter are excluded, not
							// other handles to the same queue.
							if (invocationObject == handShakeQueue || invocationObject == discoveryQueue) {
								//the agent's own handshake and discovery queues are not traced
							} else {
								// Only the queue object is given; the queue-manager, name and
								// remaining arguments are null, so the QueueVO is derived from the
								// queue itself.
								queueVO = MQTransactionTracerUtil.getQueueVO(invocationObject, null, null, null);
								String qName = queueVO.getQueueName();
								String qmName = queueVO.getQmName();
								if (!MQTransactionTracerUtil.shouldExcludeQueue(qmName, qName)) {
									queueStartTrace(queueVO, message, MQTransactionTracerUtil.getQueueManager(invocationObject));
								}
							}
						} else if (invocationObjectClassName.equals("com.ibm.mq.MQQueueManager")
								|| invocationObjectClassName.equals("com.ibm.mq.MQSPIQueueManager")
								|| invocationObjectClassName.equals("com.ibm.msg.client.wmq.v6.base.internal.MQQueueManager")) {
							String qName = "";
							Object qmInfo = null;
							String localQMName = MQTransactionTracerUtil.getQMName(invocationObject);
							// Parameter layout depends on the overload: with at most five
							// parameters the queue name is at 0 and the target queue manager at 1,
							// otherwise both shift by one; for example put(qName, qmName, msg,
							// pmo) gives qName at 0, qmInfo at 1.
							if (invocationData.getInvocationParameterCount() <= 5) {
								qName = invocationData.getInvocationParameterAsObject(0).toString().trim();
								qmInfo = invocationData.getInvocationParameterAsObject(1);
							} else {
								qName = invocationData.getInvocationParameterAsObject(1).toString().trim();
								qmInfo = invocationData.getInvocationParameterAsObject(2);
							}
							if (!MQTransactionTracerUtil.shouldExcludeQueue(localQMName, qName)) {
								// A non-blank target that differs from the local queue manager
								// name is treated as remote and only gets the report bit; for
								// example local "QM1" with qmInfo " qm1 " trims and matches
								// ignoring case, so it takes the local path.
								if (qmInfo != null && qmInfo.toString().trim().length() != 0
										&& !qmInfo.toString().trim().equalsIgnoreCase(localQMName)) {
									MQTransactionTracerUtil.setReportbitAndReplyToQueue(message);
								} else {
									queueVO = MQTransactionTracerUtil.getQueueVO(null, invocationObject, qName, null);
									queueStartTrace(queueVO, message, invocationObject);
								}
							}
						}
					}
				}
			}
		} catch (Exception e) {
			// Any exception, including runtime ones, is logged at debug level and swallowed, so
			// the instrumented put call proceeds.
			fLogger.debug(kModule, e.getMessage(), e);
		}
	}

	/**
	 * Classifies the target queue before the put: only non-type-1 queues are changed here, while
	 * type-1 queues get their dummy message later in queueFinishTrace.
	 */
	private void queueStartTrace(QueueVO queueVO, Object message, Object qm) {
		try {
			if (queueVO != null) {
				int type = queueVO.getQueueType();
				// Starts at -1 so the checks for definition types 2 and 3 can only match a type-1
				// queue or an alias whose base supplies a definition type.
				int definitionType = -1;
				if (type == 1) {
					definitionType = queueVO.getQueueDefinitionType();
				}
				String qName = queueVO.getQueueName();
				// alias queues are judged by their base queue
				if (type == 3) {
					// From here on the alias's base queue type, definition type and name replace
					// the alias's own, so every following check acts on the base queue.
					type = queueVO.getBaseQueueType();
					definitionType = queueVO.getBaseQueueDefinitionType();
					qName = queueVO.getBaseQueueName();
				}

				// Matched by name ignoring case; this queue is never instrumented.
				if ("SYSTEM.ADMIN.ACTIVITY.QUEUE".equalsIgnoreCase(qName)) {
					fLogger.debug(kModule, "Q is SYSTEM ADMIN ACTIVITY QUEUE, no MQ transaction trace");
				} else if (definitionType == 2 || definitionType == 3) {
					fLogger.debug(kModule, "Q Type is PERMANENT or TEMPORARY DYNAMIC, no MQ transaction trace");

				} else {
					// Type 1 is only logged here; every other type has its message marked with the
					// report bit and reply-to queue before it is put.
					if (type == 1) {
						fLogger.debug(kModule, "Q Type is LOCAL or ALIAS BASE LOCAL, will send dummy message...");

					} else {
						fLogger.debug(kModule, "Q Type is REMOTE or Other, will set the activity bit");
						MQTransactionTracerUtil.setReportbitAndReplyToQueue(message);
					}
				}
			}
		} catch (Exception e) {
			fLogger.debug(kModule, e.getMessage(), e);
		}
	}

	/**
	 * Runs after the put: clears the feedback marker, registers IDs for correlation, and puts
	 * dummy messages only when the put succeeded.
	 */
	public void ITracer_finishTrace(int i, InvocationData invocationData) {
		fLogger.debug(kModule, "Inside ITracer_finishTrace");
		boolean traceOn = FilterController.shouldCurrentTraceBePropagated();
		boolean tracingSwitchOn = TraceProperties.shouldTraceMQCPT();
		boolean allQMsMonitored = false;
		if (tracingSwitchOn) {
			MQMonitorAgentsMonitor monitoringHelper = MQMonitorAgentsMonitor.getInstance(fLogger);
			allQMsMonitored = monitoringHelper.isAllMQMonitored();
		}
		try {
			Object invocationObject = invocationData.getInvocationObject();
			Object qm = null;
			QueueVO queueVO = null;
			Object message = null;
			String invocationObjectClassName = invocationObject.getClass().getName();

			message = getMQMessageObject(invocationData);

			//Update the feedback for the MQMessage to remove MQSYSVIEW status code
			if (TraceProperties.shouldTraceMQSYSVIEW()) {
				int feedback = MQTransactionTracerUtil.getMQMessageFeedback(message);
				// Any other feedback value is left unchanged.
				if (feedback == 99990001 || feedback == 99990000) {
					MQTransactionTracerUtil.setMQMessageFeedback(message, 0);
				}
			}

			if (traceOn) {
				// Read from the invocation object after the put; a nonzero code is only logged,
				// correlation is still registered below, and only the dummy-message steps check
				// reasoncode == 0.
				int reasoncode = MQTransactionTracerUtil.getMQReasonCode(invocationObject);
				if (reasoncode != 0) {
					fLogger.debug(kModule, "MQPUT is not successful, no MQ correlated traces. Reason code: " + reasoncode);
				}

				if (invocationObjectClassName.equals("com.ibm.mq.MQQueue")
						|| invocationObjectClassName.equals("com.ibm.mq.MQSPIQueue")
						|| invocationObjectClassName.equals("com.ibm.mq.MQDestination")
						|| invocationObjectClassName.equals("com.ibm.msg.client.wmq.v6.base.internal.MQQueue")) {
					Object handShakeQueue = HandshakeWriter.getWriteQueue();
					Object discoveryQueue = MQDiscoveryDataWriter.getWriteQueue();
					if (invocationObject == handShakeQueue || invocationObject == discoveryQueue) {
						fLogger.debug(kModule, "Invocation object is Handshake queue, no MQ correlated transaction trace");
					} else {
						queueVO = MQTransactionTracerUtil.getQueueVO(invocationObject, null, null, null);
						String qName = queueVO.getQueueName();
						String qmName = queueVO.getQmName();
						if (!MQTransactionTracerUtil.shouldExcludeQueue(qmName, qName)) {
							// IDs are read from the message after the put and registered with the
							// agent before any dummy message is sent.
							String messageID = MQTransactionTracerUtil.getMQMessageID(message);
							String correlationID = MQTransactionTracerUtil.getMQCorrelationID(message);
							MQTransactionTracerUtil.addToCorrelation(getAgent(), messageID, correlationID, invocationData);

							// Requires a successful put as well as both monitoring switches.
							if (reasoncode == 0 && tracingSwitchOn && allQMsMonitored) {
								//instrument queues
								qm = MQTransactionTracerUtil.getQueueManager(invocationObject);
								queueFinishTrace(queueVO, qm, message, null);
							}
						} else {
							fLogger.debug(kModule, queueVO.getQueueName() + " is in exclude list to avoid mq tracing");
						}
					}
				} else if (invocationObjectClassName.equals("com.ibm.mq.MQQueueManager")
						|| invocationObjectClassName.equals("com.ibm.mq.MQSPIQueueManager")
						|| invocationObjectClassName.equals("com.ibm.msg.client.wmq.v6.base.internal.MQQueueManager")) {
					String qName = "";
					Object qmInfo = null;
					String qmName = MQTransactionTracerUtil.getQMName(invocationObject);
					if (invocationData.getInvocationParameterCount() <= 5) {
						qName = invocationData.getInvocationParameterAsObject(0).toString().trim();
						qmInfo = invocationData.getInvocationParameterAsObject(1);
					} else {
						qName = invocationData.getInvocationParameterAsObject(1).toString().trim();
						qmInfo = invocationData.getInvocationParameterAsObject(2);
					}
					if (!MQTransactionTracerUtil.shouldExcludeQueue(qmName, qName)) {
						String messageID = MQTransactionTracerUtil.getMQMessageID(message);
						String correlationID = MQTransactionTracerUtil.getMQCorrelationID(message);
						MQTransactionTracerUtil.addToCorrelation(getAgent(), messageID, correlationID, invocationData);

						if (reasoncode == 0 && tracingSwitchOn && allQMsMonitored) {
							// A put to a different, non-blank queue manager sends no dummy
							// message, although its IDs were already registered above.
							if (qmInfo != null && qmInfo.toString().trim().length() != 0
									&& !qmInfo.toString().trim().equalsIgnoreCase(qmName)) {
								//put to a remote queue manager, no dummy message
							} else {
								//instrument queues
								queueVO = MQTransactionTracerUtil.getQueueVO(null, invocationObject, qName, null);
								queueFinishTrace(queueVO, invocationObject, message, null);
							}
						}
					} else {
						fLogger.debug(kModule, qName + " is in exclude list to avoid mq tracing");
					}
				} else if (invocationObjectClassName.equals("com.ibm.mq.MQDistributionList")) {
					qm = MQTransactionTracerUtil.getDistributionListQueueManager(invocationObject);
					String qmName = MQTransactionTracerUtil.getDistributionListQueueManagerName(invocationObject);
					Object queueDistributionList[] = MQTransactionTracerUtil.getDistributionListItems(invocationObject);
					Object msgID = null;
					Object corrID = null;
					for (int k = 0; k < queueDistributionList.length; k++) {
						// Null items are skipped.
						if (queueDistributionList[k] != null) {
							String qName = MQTransactionTracerUtil.getDistributionItemQueueName(invocationObject,
									queueDistributionList[k]);
							String itemQMName = MQTransactionTracerUtil.getDistributionItemQueueManagerName(invocationObject,
									queueDistributionList[k]);
							if (!MQTransactionTracerUtil.shouldExcludeQueue(itemQMName, qName)) {
								// For distribution lists the message ID comes from each list item
								// rather than from the shared message object.
								msgID = MQTransactionTracerUtil.getDistributionItemMessageID(queueDistributionList[k]);
								String messageID = MQTransactionTracerUtil.getHexId(MQTransactionTracerUtil.getBytes(msgID));
								// keep the last 48 hex characters of the id
								int startIndex = messageID.length() - 48;
								// Keeps only the last 48 characters: a 52-character hex string
								// gives startIndex 4 and keeps characters 4 to 51; a string
								// shorter than 48 makes substring throw, which the outer catch
								// logs, and the remaining items are then skipped.
								messageID = messageID.substring(startIndex, messageID.length());
								fLogger.debug(kModule, "MQDistributionList messageID: " + messageID);

								corrID = MQTransactionTracerUtil.getDistributionItemCorrelationID(queueDistributionList[k]);
								String correlationID = MQTransactionTracerUtil.getHexId(MQTransactionTracerUtil
										.getBytes(corrID));
								startIndex = correlationID.length() - 48;
								// Same trimming as for the message ID, applied to the item's
								// correlation ID.
								correlationID = correlationID.substring(startIndex, correlationID.length());
								fLogger.debug(kModule, "MQDistributionList correlationID: " + correlationID);

								MQTransactionTracerUtil.addToCorrelation(getAgent(), messageID, correlationID, invocationData);

								if (reasoncode == 0 && tracingSwitchOn && allQMsMonitored) {
									//instrument queues
									queueVO = MQTransactionTracerUtil.getDistributionListItemQueueVO(invocationObject,
											queueDistributionList[k], qm, qmName);

									// A null QueueVO skips only this item here, whereas
									// ITracer_startTrace returns at the first null.
									if (queueVO != null) {
										// The item's raw message ID is passed so the dummy message
										// can be built from it; the single-queue callers pass
										// null.
										queueFinishTrace(queueVO, qm, message, msgID);
									}
								}
							} else {
								fLogger.debug(kModule, qName + " is in exclude list to avoid mq tracing");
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
	 * Applies the same classification as queueStartTrace, but here type-1 queues receive a dummy
	 * message and every other type gets no action.
	 */
	private void queueFinishTrace(QueueVO queueVO, Object qm, Object message, Object msgID) {
		try {
			int type = queueVO.getQueueType();
			int definitionType = -1;
			if (type == 1) {
				definitionType = queueVO.getQueueDefinitionType();
			}
			String qName = queueVO.getQueueName();
			// alias queues are judged by their base queue
			if (type == 3) {
				type = queueVO.getBaseQueueType();
				definitionType = queueVO.getBaseQueueDefinitionType();
				qName = queueVO.getBaseQueueName();
			}

			if ("SYSTEM.ADMIN.ACTIVITY.QUEUE".equalsIgnoreCase(qName)) {
				fLogger.debug(kModule, "Q is SYSTEM ADMIN ACTIVITY QUEUE, no MQ transaction trace");
			} else if (definitionType == 2 || definitionType == 3) {
				fLogger.debug(kModule, "Q Type is PERMANENT or TEMPORARY DYNAMIC, no MQ transaction trace");
			} else {
				if (type == 1) {
					// The dummy message is built from the queue details, the message that was put
					// and the optional item ID, then put through the given queue manager.
					Object dummyMsg = MQTransactionTracerUtil.createDummyMessage(queueVO, message, msgID);
					MQTransactionTracerUtil.putDummyMessage(qm, dummyMsg);
					fLogger.debug(kModule, "Q Type is LOCAL or ALIAS BASE LOCAL, sent dummy message");
				}
			}
		} catch (Exception e) {
			fLogger.debug(kModule, e.getMessage(), e);
		}
	}

	/**
	 * Returns null for any invocation class not listed, and callers then pass that null on to the
	 * MQTransactionTracerUtil calls.
	 */
	private Object getMQMessageObject(InvocationData invocationData) {
		Object message = null;
		Object invocationObject = invocationData.getInvocationObject();
		String invocationObjectClassName = invocationObject.getClass().getName();
		if (invocationObjectClassName.equals("com.ibm.mq.MQDistributionList")
				|| invocationObjectClassName.equals("com.ibm.mq.MQQueue")
				|| invocationObjectClassName.equals("com.ibm.mq.MQSPIQueue")
				|| invocationObjectClassName.equals("com.ibm.mq.MQDestination")
				|| invocationObjectClassName.equals("com.ibm.msg.client.wmq.v6.base.internal.MQQueue")) {
			message = invocationData.getInvocationParameterAsObject(0);
		} else if (invocationObjectClassName.equals("com.ibm.mq.MQQueueManager")
				|| invocationObjectClassName.equals("com.ibm.mq.MQSPIQueueManager")
				|| invocationObjectClassName.equals("com.ibm.msg.client.wmq.v6.base.internal.MQQueueManager")) {
			//put(String queueName, String remoteQMName,  MQMessage, puOptions)
			if (invocationData.getInvocationParameterCount() <= 5) {
				// With at most five parameters the message is parameter 2, after the queue name
				// and target queue manager; longer overloads carry it at 4.
				message = invocationData.getInvocationParameterAsObject(2);
			} else {
				message = invocationData.getInvocationParameterAsObject(4);
			}
		}
		return message;
	}
}
