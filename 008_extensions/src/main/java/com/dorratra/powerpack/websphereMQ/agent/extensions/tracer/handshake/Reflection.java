/*
 * Wraps the IBM MQ client classes through reflection so the agent can use MQ queues without
 * linking against the MQ library at compile time. initialise must succeed first: it resolves the
 * MQ classes through a caller-supplied class loader and caches their constructors, methods and
 * fields in static handles that every other method uses. A typical flow opens a queue manager,
 * opens a queue, builds a message and get or put options, then reads or writes and closes
 * everything. Get and put failures are unwrapped from InvocationTargetException so that a few MQ
 * reason codes can be reported as a false result instead of an exception. The volatile
 * discoveryAccess flag chooses which queue a put-inhibited warning names.
 */
package com.dorratra.powerpack.websphereMQ.agent.extensions.tracer.handshake;

import com.dorratra.powerpack.websphereMQ.agent.extensions.nameformatter.MQClassConstants;
import com.dorratra.powerpack.websphereMQ.agent.extensions.nameformatter.logger.MQPPLog;
import com.dorratra.powerpack.websphereMQ.agent.extensions.tracer.TraceProperties;
import com.dorratra.powerpack.websphereMQ.agent.extensions.tracer.discovery.MQDiscoveryConstants;
import com.dorratra.powerpack.websphereMQ.agent.extensions.tracer.discovery.QueuePacket;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Hashtable;

/**
 * Static-only helper; the shared handles make every method depend on one earlier successful call
 * to initialise.
 */
public final class Reflection implements MQClassConstants, HandshakeConstants {
	
	/**
	 * Class handles filled by initialise; they stay null until it runs, so calls made before then
	 * fail and are caught and logged or rethrown.
	 */
	private static Class class_MQQueueManager							= null;
	private static Class class_MQMessage								= null;
	private static Class class_MQQueue									= null;
	private static Class class_MQMD										= null;
	private static Class class_MQGetMessageOptions                      = null;
	private static Class class_MQPutMessageOptions                      = null;
	private static Class class_MQException								= null;
	/**
	 * Member handles resolved once so each later call is a plain reflective invoke or field
	 * access.
	 */
	private static Constructor qmConstructor							= null;
	private static Method mqClose										= null;
	private static Method mqDisconnect									= null;
	private static Method accessQueue									= null;
	private static Method mqQueueClose									= null;
	private static Method mGet											= null;
	private static Method mPut                                          = null;
	private static Method readLine                                      = null;
	private static Field messageId										= null;
	private static Field format											= null;
	private static Field messageType									= null;
	private static Field expiry											= null;
	private static Field report                                         = null;
	private static Field waitInterval									= null;
	private static Field options                                        = null;
	private static Field reasonCodeField								= null;
	private static Field completionCodeField							= null;
	private static Field persistence                                    = null;
	/**
	 * Set by setDiscoveryAccess and cleared after one put-inhibited warning, so the next such
	 * warning names the handshake queue unless the flag is set again.
	 */
	private static volatile boolean discoveryAccess						= false;
	
	/**
	 * Set only after every lookup succeeds, so a partial load still counts as not loaded.
	 */
	private static boolean loadSuccess 									= false;
	
	public static void initialise(ClassLoader classloader) {
		// After a success, later calls do nothing; after a failure, the next call retries all
		// lookups.
		if (!loadSuccess) {
			try{
			
				// Passing false loads each class without running its static initialiser, and the
				// given loader finds the MQ jars where the agent's own loader may not.
				class_MQQueueManager= Class.forName("com.ibm.mq.MQQueueManager", false, classloader);
				class_MQQueue= Class.forName("com.ibm.mq.MQQueue", false, classloader);
				class_MQMessage = Class.forName("com.ibm.mq.MQMessage", false, classloader);
				// The message descriptor fields are looked up on MQMessage's direct superclass.
				class_MQMD = class_MQMessage.getSuperclass();
				class_MQGetMessageOptions = Class.forName("com.ibm.mq.MQGetMessageOptions", false, classloader);
				class_MQPutMessageOptions = Class.forName("com.ibm.mq.MQPutMessageOptions", false, classloader);
				class_MQException = Class.forName("com.ibm.mq.MQException", false, classloader);
				
				qmConstructor = class_MQQueueManager.getConstructor(new Class[] { String.class, Hashtable.class });
				mqClose = class_MQQueueManager.getMethod("close", new Class[] {});
				mqDisconnect = class_MQQueueManager.getMethod("disconnect", new Class[] {});
				accessQueue = class_MQQueueManager.getMethod("accessQueue",new Class[] { String.class, int.class });
				mqQueueClose = class_MQQueue.getMethod("close", new Class[] {});
				mGet = class_MQQueue.getMethod("get", new Class[] {class_MQMessage, class_MQGetMessageOptions });
				mPut = class_MQQueue.getMethod("put", new Class[] {class_MQMessage, class_MQPutMessageOptions });
				readLine = class_MQMessage.getMethod("readLine", new Class[] {});
				messageId = class_MQMD.getField("messageId");
				format = class_MQMD.getField("format");
				messageType = class_MQMD.getField("messageType");
				expiry = class_MQMD.getField("expiry");
				report = class_MQMD.getField("report");
				persistence = class_MQMD.getField("persistence");
				waitInterval = class_MQGetMessageOptions.getField("waitInterval");
				options = class_MQGetMessageOptions.getField("options");
				// getDeclaredField only finds fields declared on MQException itself, not inherited
				// ones.
				reasonCodeField = class_MQException.getDeclaredField("reasonCode");
				completionCodeField = class_MQException.getDeclaredField("completionCode");
				
				loadSuccess = true;
				
			} catch (Exception e) {
				MQPPLog.getLogger().debug(handshakeModule, "Reflection " + e.getMessage());
				loadSuccess = false;
			}
		}
		
	}

	/**
	 * Calls the (String, Hashtable) constructor. Failures are logged and rethrown; an error raised
	 * by MQ reaches the caller still wrapped in InvocationTargetException.
	 */
	public static Object createMQQueueManager(String qmgrName, Hashtable props) throws Exception {
		Object qm = null;
		try {
			qm = (Object) qmConstructor.newInstance(new Object[] { qmgrName, props });
		} catch (Exception e) {
			MQPPLog.getLogger().debug(handshakeModule, "Exception in creating creating MQQueueManager object");
			MQPPLog.getLogger().debug(handshakeModule, e.getMessage(), e);
			throw e;
		}
		return qm;
	}

	/**
	 * Opens the named queue with the given open options; queuename may be any object, since only
	 * its toString() is used.
	 */
	public static Object createMQQueueGet(Object qmgr, Object queuename, Integer options) throws Exception {
		Object queue = null ;
		try {
			queue = accessQueue.invoke(qmgr, new Object[] { queuename.toString(), options });
		} catch (Exception e) {
			MQPPLog.getLogger().warn(handshakeModule, "Exception in creating creating accessQueue for get");
			MQPPLog.getLogger().debug(handshakeModule, e.getMessage(), e);
			throw e;
		}
		return queue;
	}
	/**
	 * Same call as createMQQueueGet; only the log text on failure differs.
	 */
	public static Object createMQQueuePut(Object qmgr, Object queuename, Integer options) throws Exception {
		Object queue = null ;
		try {
			queue = accessQueue.invoke(qmgr, new Object[] { queuename.toString(), options });
		} catch (Exception e) {
			MQPPLog.getLogger().warn(handshakeModule, "Exception in creating creating accessQueue for put");
			MQPPLog.getLogger().debug(handshakeModule, e.getMessage(), e);
			throw e;
		}
		return queue;
	}
	/**
	 * Returns the next text line of the message, or null if the call fails.
	 */
	public static String readLine(Object mqMessage) {
		String text = null;
		try {
			text = (String) readLine.invoke(mqMessage);
		} catch (Exception e) {
			MQPPLog.getLogger().warn(handshakeModule, "Exception in creating creating accessQueue for put");
			MQPPLog.getLogger().debug(e);
		}
		return text;
	}

	/**
	 * Builds a text start message whose messageId is the monitor agent name's bytes in the
	 * platform default charset; returns null if creation fails and, if a later step fails, the
	 * message as built so far.
	 */
	public static Object createMessageForMQMonitorAgent(String mqMonitorAgentName, String agentName) {
		Object dummyMQMessage = null ;
		try {
			dummyMQMessage = class_MQMessage.newInstance();
			messageId.set(dummyMQMessage, mqMonitorAgentName.getBytes());
			format.set(dummyMQMessage, "MQSTR   ");
			messageType.setInt(dummyMQMessage, 8);
			expiry.setInt(dummyMQMessage, 3000);
			int reportV = report.getInt(dummyMQMessage);
			// OR-ing keeps any report bits already present and adds this flag.
			report.setInt(dummyMQMessage, (reportV | 0x08000000));
			Method mWriteString = class_MQMessage.getMethod("writeString", new Class[] { String.class });
			// For agentName "A1" the body is "MQCLIENT_AGENT_START_STRING-|-A1".
			mWriteString.invoke(dummyMQMessage, new Object[] { "MQCLIENT_AGENT_START_STRING-|-"+agentName });
		} catch (Exception e) {
			MQPPLog.getLogger().warn(handshakeModule, "Exception in creating MQMessage");
			MQPPLog.getLogger().debug(handshakeModule, e.getMessage(), e);
		} // end of catch
		return dummyMQMessage ;
	}

	/*
	 * This method will create the message object containing the QueuePacket object
	 */
	public static Object createMessageForMQMonitorAgent(QueuePacket queuePacket, String agentName){
		// Unlike the text variant, messageId comes from agentName, no format is set and expiry is
		// 36000 instead of 3000.
		Object dummyMQMessage = null ;
		try{
			dummyMQMessage = class_MQMessage.newInstance() ;
			messageId.set(dummyMQMessage, agentName.getBytes());
			messageType.setInt(dummyMQMessage, 8);
			expiry.setInt(dummyMQMessage, 36000);
			int reportV = report.getInt(dummyMQMessage);
			report.setInt(dummyMQMessage, (reportV | 0x08000000));
			Method mWriteObject = class_MQMessage.getMethod("writeObject", new Class[]{Object.class}) ;
			// writeObject stores the QueuePacket as a Java object, so the packet must be
			// serialisable by MQ's writeObject.
			mWriteObject.invoke(dummyMQMessage, new Object[] {queuePacket});
		}catch (Exception e){
			MQPPLog.getLogger().error(MQDiscoveryConstants.discoveryModule, "Exception in creating MQMessage");
			MQPPLog.getLogger().debug(MQDiscoveryConstants.discoveryModule, e.getMessage(), e);
		} // end of catch
		return dummyMQMessage ;
	}


	/**
	 * Creates an empty message whose only set field is messageId, taken from the client agent
	 * name's default-charset bytes.
	 */
	public static Object createMyMessage(String mqClientAgentName) {
		Object dummyMQMessage = null ;
		try {
			dummyMQMessage = class_MQMessage.newInstance();
			messageId.set(dummyMQMessage, mqClientAgentName.getBytes());
		}  catch (Exception e) {
			MQPPLog.getLogger().warn(handshakeModule,"Exception in creating MQMessage");
			MQPPLog.getLogger().debug(handshakeModule,e.getMessage(), e);
		} // end of catch
		
		return dummyMQMessage;
	}
	
	/**
	 * Close failures are only logged, so cleanup never throws.
	 */
	public static void closeMQQueue(Object mqQueue) {
		try {
			mqQueueClose.invoke(mqQueue);
		} catch (Exception e) {
			MQPPLog.getLogger().debug(handshakeModule, "closeQueue(Object) ", e);
		}
	}
	
	public static void closeMQQueueManager(Object mqQmgr) {
		try {
			// Disconnect runs before close; if disconnect throws, close is skipped and the error
			// is only logged.
			mqDisconnect.invoke(mqQmgr);
			mqClose.invoke(mqQmgr);
		} catch (Exception e) {
			MQPPLog.getLogger().debug(handshakeModule, "closeQueueManager(Object) ", e);
		}
	}
	
	/**
	 * Get options that block for up to the waitInterval of 300000 instead of returning at once
	 * when the queue is empty.
	 */
	public static Object getGMO() {
		Object dummyGMO = null;
		try {
			dummyGMO = class_MQGetMessageOptions.newInstance();
			waitInterval.setInt(dummyGMO, 300000);
			// Reads the current options first so the OR adds the two flags without clearing
			// defaults.
			int optionsV = options.getInt(dummyGMO);
			// MQGMO_WAIT | MQGMO_FAIL_IF_QUIESCING
			options.setInt(dummyGMO, (optionsV | 1 | 0x2000));
		} catch (Exception e) {
			MQPPLog.getLogger().warn(handshakeModule,"Exception in getGMO");
			MQPPLog.getLogger().debug(handshakeModule,e.getMessage(), e);
		}
		return dummyGMO;
	}
	
	public static Object getPMO() {
		Object dummyPMO = null;
		try {
			dummyPMO = class_MQPutMessageOptions.newInstance();
		} catch (Exception e) {
			MQPPLog.getLogger().warn(handshakeModule,"Exception in getGMO");
			MQPPLog.getLogger().debug(handshakeModule,e.getMessage(), e);
		}
		return dummyPMO;
	}
	
	/**
	 * Returns true when a message was read and false for one MQ result; every other failure is
	 * thrown back.
	 */
	public static boolean getMessageFromQueue (Object mqQueue, Object mqMessage, Object gmo) throws Exception {
		try {
			mGet.invoke(mqQueue, new Object[] { mqMessage, gmo } );
			MQPPLog.getLogger().debug(handshakeModule, "getMessageFromQueue exit");
			return true;
		} catch (InvocationTargetException e) {
			// The reflective invoke wraps MQ's exception; its cause carries the reason and
			// completion codes read through the cached fields.
			Throwable mqExceptionObj = e.getCause();
			boolean iAmMQException = class_MQException.isInstance(mqExceptionObj);
			if (iAmMQException) {
				int reasonCode = reasonCodeField.getInt(mqExceptionObj);
				int completionCode = completionCodeField.getInt(mqExceptionObj);
				// Completion code 2 with reason 2033 is treated as an ordinary no-result, so
				// polling callers can just loop.
				if((completionCode == 2) && (reasonCode == 2033)) {
					return false;
				} else if((completionCode == 2) && (reasonCode == 2016)) {
					MQPPLog.getLogger().warn(handshakeModule, "Handshake queue " + TraceProperties.HANDSHAKE_QUEUE_NAME_VALUE + " is get inhibited. Not able to read the handshake message."
							 + " Ensure that the queue attribute 'Get Messages' is set to value 'Allowed'."
							 + " Going to suspend the reading for " + 60000 + " milliseconds.");
					MQPPLog.getLogger().debug(handshakeModule, e.getMessage(), e);
					try {
						// Pausing 60000 ms before rethrowing keeps a caller that loops on failure
						// from retrying a get-inhibited queue without delay.
						Thread.sleep(60000L);
					} catch(Exception e1) {}
					throw e;
				} else {
					throw e;
				}
			} else {
				throw e;
			}
		}
	}
	
	/**
	 * Returns true on success and false only for completion code 2 with reason 2051, which the log
	 * text reports as put inhibited; other failures are rethrown.
	 */
	public static boolean putMessageToQueue(Object mqQueue, Object mqMessage, Object pmo) throws Exception {
		try {
			mPut.invoke(mqQueue, new Object[] { mqMessage, pmo });
			return true;
		} catch (InvocationTargetException e) {
			Throwable mqExceptionObj = e.getCause();
			boolean iAmMQException = class_MQException.isInstance(mqExceptionObj);
			if (iAmMQException) {
				int reasonCode = reasonCodeField.getInt(mqExceptionObj);
				int completionCode = completionCodeField.getInt(mqExceptionObj);
				if((completionCode == 2) && (reasonCode == 2051)) {
					// The warning names the discovery queue only while the flag is set, and
					// clearing it limits that warning to one per setDiscoveryAccess(true).
					if(discoveryAccess) {
						MQPPLog.getLogger().warn(MQDiscoveryConstants.discoveryModule, "MQ Auto Discovery queue " + TraceProperties.MQ_DISCOVERY_QUEUE_NAME_VALUE + " is put inhibited. Not able to write the discovery message."
								 + " Ensure that the queue attribute 'Put Messages' is set to value 'Allowed'. ");
			    		discoveryAccess = false;
					} else {
						MQPPLog.getLogger().warn(handshakeModule, "Handshake queue " + TraceProperties.HANDSHAKE_QUEUE_NAME_VALUE + " is put inhibited. Not able to write the handshake message."
								 + " Ensure that the queue attribute 'Put Messages' is set to value 'Allowed'. ");
					}
					return false;
				} else {
					throw e;
				}
			} else {
				throw e;
			}
		} catch(Exception e) {
			throw e;
		}
	}

	/**
	 * Callers set this before writing to the discovery queue so that a put-inhibited warning names
	 * that queue.
	 */
	public static void setDiscoveryAccess(boolean discoveryAccess) {
		Reflection.discoveryAccess = discoveryAccess;
	}

	/**
	 * These getters let other code read reason and completion codes from an MQException caught
	 * outside this class.
	 */
	public static Class getClassMQException() {
		return class_MQException;
	}

	public static Field getReasonCodeField() {
		return reasonCodeField;
	}
	public static Field getCompletionCodeField() {
		return completionCodeField;
	}
}
