/*
 * Resolves messaging client classes by name through a class loader the caller supplies, along with
 * the methods and fields that other code then calls or reads by reflection, and stores them all as
 * public static handles. initialize is the entry point. It loads the core com.ibm.mq classes and
 * members itself, then runs loadMQ7Classes, loadMQ6Internal, loadJMSClasses and loadMQJMSClasses
 * in that order. It records success only if nothing in its own body threw. Each of the four
 * loaders catches and logs its own exceptions, so their handles may stay null even when initialize
 * returns true. Later steps read class handles that earlier steps set, such as CLS_MQMessage,
 * CLS_Destination, CLS_Message and CLS_JMSMessage, so the call order matters.
 */
package com.dorratra.powerpack.websphereMQ.agent.extensions.nameformatter.utils;

import com.dorratra.powerpack.websphereMQ.agent.extensions.nameformatter.MQClassConstants;
import com.dorratra.powerpack.websphereMQ.agent.extensions.nameformatter.logger.MQPPLog;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

/**
 * MQClassLoaderUtil - load MQ related classes through the given classloader
 *
 */
public abstract class MQClassLoaderUtil implements MQClassConstants {
	/**
	 * Prefix for every log message written here; each message adds the method name, giving for
	 * example "MQClassLoaderUtil.initialize(ClassLoader) entry".
	 */
	private static final String CLASS_NAME = "MQClassLoaderUtil.";

	/**
	 * Class handles for the com.ibm.mq classes that initialize loads itself. Each stays null until
	 * initialize reaches its lookup, and a failed attempt keeps the handles it had already set.
	 */
	public static Class CLS_MQEnvironment             = null;
	public static Class CLS_MQMsg2                     = null;
	public static Class CLS_MQMD                         = null;
	public static Class CLS_MQMessage                 = null;
	public static Class CLS_MQPutMessageOptions     = null;
	public static Class CLS_MQGetMessageOptions     = null;
	public static Class CLS_MQManagedObject         = null;
	public static Class CLS_MQQueueManager             = null;
	public static Class CLS_MQQueue                     = null;
	public static Class CLS_MQDistributionList         = null;
	public static Class CLS_MQDistributionListItem     = null;
	public static Class CLS_MQMessageTracker         = null;
	public static Class CLS_Pint                     = null;

	/**
	 * Handles for the v6 internal classes, filled only by loadMQ6Internal. That method swallows
	 * its errors, so any of these can be null after initialize returns true; CLS_MQException is
	 * the one initialize sets directly.
	 */
	public static Class CLS_MQMsg26;
	public static Class CLS_MQMD6;
	public static Class CLS_MQMessage6;
	public static Class CLS_MQPutMessageOptions6;
	public static Class CLS_MQGetMessageOptions6;
	public static Class CLS_MQManagedObject6;
	public static Class CLS_MQQueueManager6;
	public static Class CLS_MQQueue6;
	public static Class CLS_MQException;
	public static Class CLS_Pint6;

	/**
	 * Set by loadJMSClasses. loadMQJMSClasses later uses CLS_Destination and CLS_Message as
	 * parameter types and reads a field of CLS_JMSMessage, so these must be loaded first.
	 */
	public static Class CLS_Message;
	public static Class CLS_JMSMessage;
	public static Class CLS_Destination;
	/**
	 * Set by loadMQJMSClasses. A class missing there leaves it, and every handle that method would
	 * have set after it, at its previous value.
	 */
	public static Class CLS_JmsDestinationImpl;
	public static Class CLS_JmsMessageImpl;
	public static Class CLS_JmsTextMessageImpl;
	public static Class CLS_JmsPropertyContextImpl;
	public static Class CLS_JmsSessionImpl;
	public static Class CLS_JmsMessageProducerImpl;
	public static Class CLS_JmsQueueSenderImpl;
	public static Class CLS_JmsTopicPublisherImpl;
	public static Class CLS_jmsMQMessageProducer;

	public static Class CLS_JmsMessageConsumerImpl;
	public static Class CLS_JmsQueueReceiverImpl;
	public static Class CLS_JmsTopicSubscriberImpl;
	public static Class CLS_jmsMQMessageConsumer;
	/**
	 * The $ in these names mirrors the binary name of a nested class, which is the form
	 * Class.forName is given for them.
	 */
	public static Class CLS_jmsMQMessageConsumer$FacadeMessageListener;
	public static Class CLS_jmsMQSession$FacadeMessageListener;

	/**
	 * Method handles for the core classes. Each must be invoked on an object of the class named
	 * after the m prefix, or a subclass of it, as loaded by the same loader.
	 */
	public static Method mMQManagedObject_getAttributeString = null;
	public static Method mMQManagedObject_close           = null;
	public static Method mMQMessage_writeString         = null;
	/**
	 * The three property methods are set by loadMQ7Classes, not by initialize, so a client without
	 * them leaves these null while initialize still reports success.
	 */
	public static Method mMQMessage_getStringProperty = null;
	public static Method mMQMessage_setStringProperty = null;
	public static Method mMQMessage_deleteProperty = null;
	public static Method mMQMessage_setDataOffset = null;
	public static Method mMQMsg2_getMessageId         = null;
	public static Method mMQMsg2_getCorrelationId     = null;
	public static Method mMQMsg2_getReplyToQueueName = null;
	public static Method mMQMsg2_setReplyToQueueName = null;
	public static Method mMQMsg2_getReport = null;
	public static Method mMQMsg2_setReport = null;
	public static Method mMQMsg2_getUserId = null;
	public static Method mMQMsg2_setUserId = null;
	public static Method mMQMsg2_getPersistence = null;
	public static Method mMQMsg2_getPriority = null;
	public static Method mMQMsg2_getExpiry = null;
	public static Method mMQMsg2_getPutTimeMillis = null;
	public static Method mMQMsg2_getFeedback = null;
	public static Method mMQMsg2_setFeedback = null;
	public static Method mMQMsg2_getMessageType = null;
	public static Method mMQQueueManager_accessQueue  = null;
	public static Method mMQQueue_getDefinitionType  = null;
	public static Method mMQQueue_getQueueType  = null;
	public static Method mMQQueue_put                 = null;
	public static Method mMQQueue_close               = null;
	public static Method mMQQueue_getMaximumDepth     = null;
	public static Method mMQQueue_getCurrentDepth     = null;
	public static Method mMQQueue_getInhibitPut     = null;

	/**
	 * Counterparts on the v6 internal classes, assigned in loadMQ6Internal together with their
	 * CLS_...6 classes.
	 */
	public static Method mMQManagedObject6_getAttributeString;
	public static Method mMQManagedObject6_close;
	public static Method mMQMessage6_writeString ;
	public static Method mMQMsg26_getMessageId;
	public static Method mMQMsg26_getCorrelationId;
	public static Method mMQMsg26_getReplyToQueueName;
	public static Method mMQMsg26_setReplyToQueueName;
	public static Method mMQMsg26_getReport;
	public static Method mMQMsg26_setReport;
	public static Method mMQMsg26_getUserId;
	public static Method mMQMsg26_setUserId;
	public static Method mMQMsg26_getPersistence;
	public static Method mMQMsg26_getPriority;
	public static Method mMQMsg26_getExpiry;
	public static Method mMQMsg26_getPutTimeMillis;
	public static Method mMQMsg26_getFeedback;
	public static Method mMQMsg26_setFeedback;
	public static Method mMQMsg26_getMessageType;
	public static Method mMQQueueManager6_accessQueue;
	public static Method mMQQueue6_getDefinitionType;
	public static Method mMQQueue6_getQueueType;
	public static Method mMQQueue6_put;
	public static Method mMQQueue6_close;
	public static Method mMQQueue6_getMaximumDepth;
	public static Method mMQQueue6_getCurrentDepth;
	public static Method mMQQueue6_getInhibitPut;

	public static Method mRFH2Message_get;

	public static Method mJmsDestinationImpl_getName;
	public static Method mJmsDestinationImpl_getQueueName;

	/**
	 * Looked up on com.ibm.jms.JMSMessage. getMethod also returns public methods the class
	 * inherits, for example those it gets through the javax.jms.Message interface.
	 */
	public static Method mJMSMessage_getJMSMessageID;
	public static Method mJMSMessage_setJMSMessageID;
	public static Method mJMSMessage_getJMSCorrelationID;
	public static Method mJMSMessage_setJMSCorrelationID;
	public static Method mJMSMessage_getJMSDeliveryMode;
	public static Method mJMSMessage_setJMSDeliveryMode;
	public static Method mJMSMessage_getJMSPriority;
	public static Method mJMSMessage_setJMSPriority;
	public static Method mJMSMessage_getJMSExpiration;
	public static Method mJMSMessage_setJMSExpiration;
	public static Method mJMSMessage_getJMSTimestamp;
	public static Method mJMSMessage_setJMSTimestamp;
	public static Method mJMSMessage_getIntProperty;
	public static Method mJMSMessage_setIntProperty;
	public static Method mJMSMessage_getStringProperty;
	public static Method mJMSMessage_setStringProperty;
	public static Method mJMSMessage_getJMSReplyTo;
	public static Method mJMSMessage_setJMSReplyTo;

	/**
	 * The same accessor names resolved on JmsMessageImpl in loadMQJMSClasses, together with the
	 * setText and boolean-property handles below.
	 */
	public static Method mJmsMessageImpl_getJMSMessageID;
	public static Method mJmsMessageImpl_setJMSMessageID;
	public static Method mJmsMessageImpl_getJMSCorrelationID;
	public static Method mJmsMessageImpl_setJMSCorrelationID;
	public static Method mJmsMessageImpl_getJMSDeliveryMode;
	public static Method mJmsMessageImpl_setJMSDeliveryMode;
	public static Method mJmsMessageImpl_getJMSPriority;
	public static Method mJmsMessageImpl_setJMSPriority;
	public static Method mJmsMessageImpl_getJMSExpiration;
	public static Method mJmsMessageImpl_setJMSExpiration;
	public static Method mJmsMessageImpl_getJMSTimestamp;
	public static Method mJmsMessageImpl_setJMSTimestamp;
	public static Method mJmsMessageImpl_getIntProperty;
	public static Method mJmsMessageImpl_setIntProperty;
	public static Method mJmsMessageImpl_getStringProperty;
	public static Method mJmsMessageImpl_setStringProperty;
	public static Method mJmsMessageImpl_getJMSReplyTo;
	public static Method mJmsMessageImpl_setJMSReplyTo;
	public static Method mJmsTextMessageImpl_setText;
	public static Method mJmsPropertyContextImpl_getBooleanProperty;
	public static Method mJmsPropertyContextImpl_setBooleanProperty;

	/**
	 * Session factory methods and the producer's send and close, all resolved in loadMQJMSClasses.
	 */
	public static Method mJmsSessionImpl_createQueue;
	public static Method mJmsSessionImpl_createProducer;
	public static Method mJmsSessionImpl_createTextMessage;

	public static Method mJmsMessageProducerImpl_send;
	public static Method mJmsMessageProducerImpl_close;

	/**
	 * Field handles on the core classes. Those found with getField are public. Those found with
	 * getDeclaredField in initialize, except reasonCode, are made accessible right after lookup.
	 */
	public static Field fMQEnvironment_hostname = null;
	public static Field fMQMD_correlationId = null;
	public static Field fMQMD_messageId = null;
	public static Field fMQMD_replyToQueueName = null;
	public static Field fMQMD_report = null;
	public static Field fMQMD_persistence = null;
	public static Field fMQMD_priority = null;
	public static Field fMQMD_userId = null;
	public static Field fMQMD_expiry = null;
	public static Field fMQMD_putDateTime = null;
	public static Field fMQMD_format = null;
	public static Field fMQMD_feedback = null;
	public static Field fMQMD_messageType = null;
	public static Field fMQManagedObject_openOptions = null;
	public static Field fMQManagedObject_name = null;
	public static Field fMQQueue_mgr = null;
	public static Field fMQGetMessageOptions_options = null;
	public static Field fMQPutMessageOptions_options = null;
	public static Field fMQPutMessageOptions_recordFields = null;
	public static Field fMQDistributionList_mgr = null;
	public static Field fMQDistributionList_items = null;
	public static Field fMQDistributionListItem_queueName = null;
	public static Field fMQDistributionListItem_queueManagerName = null;
	public static Field fMQMessageTracker_messageId = null;
	public static Field fMQMessageTracker_correlationId = null;

	public static Field fPint_x = null;

	public static Field fMQMD6_correlationId;
	public static Field fMQMD6_messageId;
	public static Field fMQMD6_replyToQueueName;
	public static Field fMQMD6_report;
	public static Field fMQMD6_persistence;
	public static Field fMQMD6_priority;
	public static Field fMQMD6_userId;
	public static Field fMQMD6_expiry;
	public static Field fMQMD6_putDateTime;
	public static Field fMQMD6_format;
	public static Field fMQMD6_feedback;
	public static Field fMQMD6_messageType;
	public static Field fMQManagedObject6_openOptions;
	public static Field fMQManagedObject6_name;
	public static Field fMQQueue6_mgr;
	public static Field fMQGetMessageOptions6_options;
	public static Field fMQPutMessageOptions6_options;
	public static Field fMQPutMessageOptions6_recordFields;
	public static Field fMQException_reasonCode;
	/**
	 * Set by loadMQ7Classes through getDeclaredField and setAccessible, so it works whatever the
	 * field's access modifier is.
	 */
	public static Field fMQMessage_properties;
	public static Field fPint6_x;

	public static Field fRFH2Message_usrBuff;


	/**
	 * Private-state fields of the JMS producer, consumer and message classes, each made accessible
	 * in loadJMSClasses or loadMQJMSClasses right after lookup.
	 */
	public static Field fJMSMessage_propertiesReadOnly;
	public static Field fJMSMessage_delegateMsg;
	public static Field fJmsMessageImpl_propertiesReadOnly;
	public static Field fJmsMessageProducerImpl_session;
	public static Field fMQMessageProducer_commonProducer;
	public static Field fJmsQueueSenderImpl_queue;
	public static Field fJmsMessageProducerImpl_destination;

	public static Field fJmsMessageConsumerImpl_session;
	public static Field fMQMessageConsumer_commonConsumer;
	public static Field fJmsQueueReceiverImpl_queue;
	public static Field fJmsMessageConsumerImpl_destination;

	/**
	 * The enclosing-instance reference this$0 and the listener field of the two
	 * FacadeMessageListener nested classes, resolved in loadMQJMSClasses.
	 */
	public static Field fMQSession$FacadeMessageListener_this$0;
	public static Field fMQMessageConsumer$FacadeMessageListener_this$0;
	public static Field fMQSession$FacadeMessageListener_listener;
	public static Field fMQMessageConsumer$FacadeMessageListener_listener;

	public static Field fMQjmsDestination;

	/**
	 * Turns true after one successful run of initialize. From then on, every later call returns
	 * true at once and ignores its loader argument. Any exception in initialize resets it to
	 * false, so the next call starts over.
	 */
	private static boolean loadSuccess = false;

	/**
	 * load classes through the given class loader
	 */
	public static boolean initialize(ClassLoader classLoader) {

		// The return value is this flag: true only if some run, this one or an earlier one, got
		// through the whole block below without an exception.
		try{
			// Make sure that MQ and JMS libraries such as com.ibm.mq.jar and com.ibm.mqjms.jar exist
			if( !loadSuccess){

				MQPPLog.getLogger().debug(MQPPLog.getModule(),CLASS_NAME+"initialize(ClassLoader) entry");
				// Load classes from here
				CLS_MQEnvironment              = Class.forName("com.ibm.mq.MQEnvironment", false, classLoader);
				// Passing false as the second argument loads each class through the given loader
				// without running its static initializers. A missing class throws
				// ClassNotFoundException, which skips straight to the catch and leaves every later
				// handle untouched.
				CLS_MQMessage                  = Class.forName("com.ibm.mq.MQMessage", false, classLoader);
				CLS_MQMsg2                     = Class.forName("com.ibm.mq.MQMsg2", false, classLoader);
				CLS_MQMD                       = Class.forName("com.ibm.mq.MQMD", false, classLoader);
				CLS_MQPutMessageOptions        = Class.forName("com.ibm.mq.MQPutMessageOptions", false, classLoader);
				CLS_MQGetMessageOptions        = Class.forName("com.ibm.mq.MQGetMessageOptions", false, classLoader);
				CLS_MQManagedObject               = Class.forName("com.ibm.mq.MQManagedObject", false, classLoader);
				CLS_MQQueueManager             = Class.forName("com.ibm.mq.MQQueueManager", false, classLoader);
				CLS_MQQueue                    = Class.forName("com.ibm.mq.MQQueue", false, classLoader);
				CLS_MQDistributionList         = Class.forName("com.ibm.mq.MQDistributionList", false, classLoader);
				CLS_MQDistributionListItem     = Class.forName("com.ibm.mq.MQDistributionListItem", false, classLoader);
				CLS_MQMessageTracker           = Class.forName("com.ibm.mq.MQMessageTracker", false, classLoader);
				// Loaded here with the core classes so that fMQException_reasonCode can be
				// resolved later in this same run.
				CLS_MQException    = Class.forName("com.ibm.mq.MQException", false, classLoader);
				CLS_Pint    = Class.forName("com.ibm.mq.Pint", false, classLoader);

				// Load methods
				mMQMessage_writeString = CLS_MQMessage.getMethod("writeString", new Class[] { String.class });
				// getMethod needs the exact parameter types. A method with a different signature
				// throws NoSuchMethodException and stops the whole run.
				mMQMessage_setDataOffset = CLS_MQMessage.getMethod("setDataOffset", new Class[]{ int.class});

				// Without parameter types, getMethod looks for a public no-argument method of that
				// name, including one inherited from a superclass.
				mMQMsg2_getMessageId = CLS_MQMsg2.getMethod("getMessageId");
				mMQMsg2_getCorrelationId = CLS_MQMsg2.getMethod("getCorrelationId");
				mMQMsg2_getReplyToQueueName = CLS_MQMsg2.getMethod("getReplyToQueueName");
				mMQMsg2_setReplyToQueueName = CLS_MQMsg2.getMethod("setReplyToQueueName", new Class[] { String.class });
				mMQMsg2_getReport = CLS_MQMsg2.getMethod("getReport");
				mMQMsg2_setReport = CLS_MQMsg2.getMethod("setReport", new Class[] { int.class });
				mMQMsg2_getUserId = CLS_MQMsg2.getMethod("getUserId");
				mMQMsg2_setUserId = CLS_MQMsg2.getMethod("setUserId", new Class[] { String.class });
				mMQMsg2_getPersistence = CLS_MQMsg2.getMethod("getPersistence");
				mMQMsg2_getPriority = CLS_MQMsg2.getMethod("getPriority");
				mMQMsg2_getExpiry = CLS_MQMsg2.getMethod("getExpiry");
				mMQMsg2_getPutTimeMillis = CLS_MQMsg2.getMethod("getPutTimeMillis");
				mMQMsg2_getFeedback = CLS_MQMsg2.getMethod("getFeedback");
				mMQMsg2_setFeedback = CLS_MQMsg2.getMethod("setFeedback", new Class[] { int.class });
				mMQMsg2_getMessageType = CLS_MQMsg2.getMethod("getMessageType");

				// getAttributeString is matched on two int parameters; an overload with other
				// types would not satisfy this lookup.
				mMQManagedObject_getAttributeString = CLS_MQManagedObject.getMethod("getAttributeString", new Class[] { int.class, int.class });
				mMQManagedObject_close = CLS_MQManagedObject.getMethod("close");
				mMQQueueManager_accessQueue = CLS_MQQueueManager.getMethod("accessQueue", new Class[] { String.class, int.class });
				// The parameter type is the CLS_MQMessage object rather than a compile-time class.
				// A class of the same name loaded by a different loader is a distinct Class and
				// would not match put's signature.
				mMQQueue_put           = CLS_MQQueue.getMethod("put", new Class[] { CLS_MQMessage });

				mMQQueue_close           = CLS_MQQueue.getMethod("close");

				// The three queue attribute getters take no arguments and are resolved on MQQueue
				// itself or on a public superclass method.
				mMQQueue_getMaximumDepth     = CLS_MQQueue.getMethod("getMaximumDepth");
				mMQQueue_getCurrentDepth     = CLS_MQQueue.getMethod("getCurrentDepth");
				mMQQueue_getInhibitPut     = CLS_MQQueue.getMethod("getInhibitPut");

				// Load Fields
				fMQEnvironment_hostname = CLS_MQEnvironment.getField("hostname");

				// The message descriptor fields are public; getField fails with
				// NoSuchFieldException if any one of them is absent.
				fMQMD_correlationId = CLS_MQMD.getField("correlationId");
				fMQMD_messageId = CLS_MQMD.getField("messageId");
				fMQMD_replyToQueueName = CLS_MQMD.getField("replyToQueueName");
				fMQMD_report = CLS_MQMD.getField("report");
				fMQMD_userId = CLS_MQMD.getField("userId");
				fMQMD_persistence = CLS_MQMD.getField("persistence");
				fMQMD_priority = CLS_MQMD.getField("priority");
				fMQMD_expiry = CLS_MQMD.getField("expiry");
				fMQMD_putDateTime = CLS_MQMD.getField("putDateTime");
				fMQMD_format = CLS_MQMD.getField("format");
				fMQMD_feedback = CLS_MQMD.getField("feedback");
				fMQMD_messageType = CLS_MQMD.getField("messageType");
				fMQManagedObject_openOptions = CLS_MQManagedObject.getField("openOptions");
				fMQManagedObject_name = CLS_MQManagedObject.getField("name");

				// getDeclaredField finds a field of any access level, but only one declared on
				// MQQueue itself, not an inherited one. setAccessible(true) then lets get and set
				// work past its modifier.
				fMQQueue_mgr          = CLS_MQQueue.getDeclaredField("mgr");
				fMQQueue_mgr.setAccessible(true);

				fMQGetMessageOptions_options = CLS_MQGetMessageOptions.getField("options");
				fMQPutMessageOptions_options = CLS_MQPutMessageOptions.getField("options");
				fMQPutMessageOptions_recordFields = CLS_MQPutMessageOptions.getField("recordFields");

				// Same pattern as mgr on MQQueue: mgr and items must be declared directly on
				// MQDistributionList, and both are opened with setAccessible.
				fMQDistributionList_mgr          = CLS_MQDistributionList.getDeclaredField("mgr");
				fMQDistributionList_mgr.setAccessible(true);

				fMQDistributionList_items          = CLS_MQDistributionList.getDeclaredField("items");
				fMQDistributionList_items.setAccessible(true);

				fMQDistributionListItem_queueName = CLS_MQDistributionListItem.getField("queueName");
				fMQDistributionListItem_queueManagerName = CLS_MQDistributionListItem.getField("queueManagerName");

				fMQMessageTracker_messageId = CLS_MQMessageTracker.getField("messageId");
				fMQMessageTracker_correlationId = CLS_MQMessageTracker.getField("correlationId");

				// Only a reasonCode declared on MQException itself is found here; a field of that
				// name on a superclass would raise NoSuchFieldException.
				fMQException_reasonCode    =  CLS_MQException.getDeclaredField("reasonCode");

				fPint_x    =  CLS_Pint.getField("x");

				// Each of the four loaders catches its own exceptions, so none can make initialize
				// fail. loadMQ7Classes depends on CLS_MQMessage having been set above.
				loadMQ7Classes(classLoader);

				loadMQ6Internal(classLoader);

				// This must come before loadMQJMSClasses, which uses CLS_Destination and
				// CLS_Message as parameter types and reads a declared field of CLS_JMSMessage.
				loadJMSClasses(classLoader);

				loadMQJMSClasses(classLoader);

				// Reached only when every core lookup above succeeded. Whatever the four loaders
				// did has no effect on this flag.
				loadSuccess = true;
				MQPPLog.getLogger().debug(MQPPLog.getModule(),CLASS_NAME + "initialize(ClassLoader)  successful");
			}
		}catch(Exception e){
			// The error entry carries only the exception message and a class path hint; the stack
			// trace goes to debug on the next line.
			MQPPLog.getLogger().error(MQPPLog.getModule(), new StringBuilder().append(CLASS_NAME + "initialize(ClassLoader) Exception: ").append(e.getMessage()).append(". Make sure that MQ libraries such as com.ibm.mq.jar and com.ibm.mqjms.jar exist in server class path." ).toString());
			MQPPLog.getLogger().debug(MQPPLog.getModule(),CLASS_NAME + "initialize(ClassLoader) ", e);
			// Resetting the flag makes the next call retry from the first lookup. Handles assigned
			// before the failure keep their values until that retry overwrites them.
			loadSuccess = false;
		}
		return loadSuccess;
	}


	/**
	 * Resolves the JMS message and destination classes plus the JMSMessage accessors and one
	 * declared field. Any exception stops the remaining lookups, is logged at warn and is not
	 * rethrown, so a caller gets no signal and has to test the handles for null.
	 */
	public static void loadJMSClasses(ClassLoader classLoader){
		try{
			// Load classes from here
			CLS_Message = Class.forName("javax.jms.Message", false, classLoader);
			CLS_JMSMessage = Class.forName("com.ibm.jms.JMSMessage", false, classLoader);
			CLS_Destination = Class.forName("javax.jms.Destination", false, classLoader);

			// Load methods
			mJMSMessage_getJMSMessageID = CLS_JMSMessage.getMethod("getJMSMessageID");
			mJMSMessage_setJMSMessageID = CLS_JMSMessage.getMethod("setJMSMessageID", String.class);
			mJMSMessage_getJMSCorrelationID = CLS_JMSMessage.getMethod("getJMSCorrelationID");
			mJMSMessage_setJMSCorrelationID = CLS_JMSMessage.getMethod("setJMSCorrelationID", String.class);

			mJMSMessage_getJMSDeliveryMode = CLS_JMSMessage.getMethod("getJMSDeliveryMode");
			mJMSMessage_setJMSDeliveryMode = CLS_JMSMessage.getMethod("setJMSDeliveryMode", int.class);
			mJMSMessage_getJMSPriority = CLS_JMSMessage.getMethod("getJMSPriority");
			mJMSMessage_setJMSPriority = CLS_JMSMessage.getMethod("setJMSPriority", int.class);
			mJMSMessage_getJMSExpiration = CLS_JMSMessage.getMethod("getJMSExpiration");
			mJMSMessage_setJMSExpiration = CLS_JMSMessage.getMethod("setJMSExpiration", long.class);
			mJMSMessage_getJMSTimestamp = CLS_JMSMessage.getMethod("getJMSTimestamp");
			mJMSMessage_setJMSTimestamp = CLS_JMSMessage.getMethod("setJMSTimestamp", long.class);

			mJMSMessage_getIntProperty = CLS_JMSMessage.getMethod("getIntProperty", String.class);
			mJMSMessage_setIntProperty = CLS_JMSMessage.getMethod("setIntProperty", String.class, int.class);
			mJMSMessage_getStringProperty = CLS_JMSMessage.getMethod("getStringProperty", String.class);
			mJMSMessage_setStringProperty = CLS_JMSMessage.getMethod("setStringProperty", String.class, String.class);


			mJMSMessage_getJMSReplyTo = CLS_JMSMessage.getMethod("getJMSReplyTo");
			// setJMSReplyTo is matched on the CLS_Destination loaded earlier in this method from
			// the same loader, not on a compile-time Destination type.
			mJMSMessage_setJMSReplyTo = CLS_JMSMessage.getMethod("setJMSReplyTo", CLS_Destination);

			// Fields
			fJMSMessage_propertiesReadOnly = CLS_JMSMessage.getDeclaredField("propertiesReadOnly");
			// This is the last lookup in the method. So when propertiesReadOnly is the only thing
			// missing, every method handle above has already been set.
			fJMSMessage_propertiesReadOnly.setAccessible(true);

			MQPPLog.getLogger().debug(MQPPLog.getModule(),CLASS_NAME + "loadJMSClasses(ClassLoader) "+" successful");
		}catch(Exception e){
			// The text logged comes from the exception's cause when there is one, otherwise from
			// the exception itself.
			String fErr = "";
			if(e.getCause() != null){fErr = e.getCause().getMessage();} else {fErr = e.getMessage();}
			// getDeclaredField reports a missing field with a NoSuchFieldException whose message
			// is the field name. A client without propertiesReadOnly therefore gives fErr
			// "propertiesReadOnly", and the warning reads "Ignore for MQ7.x: propertiesReadOnly".
			if( fErr.trim().equals("propertiesReadOnly")){
				fErr = "Ignore for MQ7.x: " + fErr;
			}
			MQPPLog.getLogger().warn(MQPPLog.getModule(), new StringBuilder().append(CLASS_NAME + "loadJMSClasses(ClassLoader) JMS Class Loading: ").append(fErr).append(". Make sure that MQ and JMS libraries such as com.ibm.mq.jar and com.ibm.mqjms.jar exist in server class path.").toString());
		}
	}

	/**
	 * Adds the message property methods and the properties field to CLS_MQMessage. If this runs
	 * before initialize has set CLS_MQMessage, the first lookup throws NullPointerException, which
	 * the catch logs at debug and swallows.
	 */
	public static void loadMQ7Classes(ClassLoader classLoader){
		try{
			// Load methods
			mMQMessage_getStringProperty = CLS_MQMessage.getMethod("getStringProperty", String.class);
			mMQMessage_setStringProperty = CLS_MQMessage.getMethod("setStringProperty", String.class, String.class);
			mMQMessage_deleteProperty = CLS_MQMessage.getMethod("deleteProperty", String.class);

			// Fields
			fMQMessage_properties = CLS_MQMessage.getDeclaredField("properties");
			// properties is found only when MQMessage declares it itself, and setAccessible lets
			// callers read it whatever its modifier.
			fMQMessage_properties.setAccessible(true);

			MQPPLog.getLogger().debug(MQPPLog.getModule(),CLASS_NAME + "loadMQ7Classes(ClassLoader) "+" successful");
		}catch(Exception e){
			// Failures here are logged only at debug, so a client without these members yields no
			// warning or error entry.
			MQPPLog.getLogger().debug(MQPPLog.getModule(), new StringBuilder().append(CLASS_NAME + "loadMQ7Classes(ClassLoader) Ignore for MQ6.x: MQ Class Loading: ").append(e.getCause() != null ? e.getCause().getMessage() : e.getMessage()).append(". Make sure that MQ libraries such as com.ibm.mq.jar and com.ibm.mqjms.jar exist in server class path.").toString());
		}
	}
	/**
	 * Loads the com.ibm.msg.client.wmq.v6.base.internal classes and their members. A failure at
	 * any lookup skips the rest, keeps what was already set and is logged at debug only.
	 */
	public static void loadMQ6Internal(ClassLoader classLoader){
		try{
			// Load class
			CLS_MQMessage6 = Class.forName("com.ibm.msg.client.wmq.v6.base.internal.MQMessage", false, classLoader);
			CLS_MQMsg26 = Class.forName("com.ibm.msg.client.wmq.v6.base.internal.MQMsg2", false, classLoader);
			CLS_MQMD6 = Class.forName("com.ibm.msg.client.wmq.v6.base.internal.MQMD", false, classLoader);
			CLS_MQPutMessageOptions6 = Class.forName("com.ibm.msg.client.wmq.v6.base.internal.MQPutMessageOptions", false, classLoader);
			CLS_MQGetMessageOptions6 = Class.forName("com.ibm.msg.client.wmq.v6.base.internal.MQGetMessageOptions", false, classLoader);
			CLS_MQManagedObject6 = Class.forName("com.ibm.msg.client.wmq.v6.base.internal.MQManagedObject", false, classLoader);
			CLS_MQQueueManager6 = Class.forName("com.ibm.msg.client.wmq.v6.base.internal.MQQueueManager", false, classLoader);
			CLS_MQQueue6 = Class.forName("com.ibm.msg.client.wmq.v6.base.internal.MQQueue", false, classLoader);
			CLS_Pint6    = Class.forName("com.ibm.mq.jmqi.handles.Pint", false, classLoader);

			// load methods
			mMQMessage6_writeString = CLS_MQMessage6.getMethod("writeString", new Class[] { String.class });
			mMQMsg26_getMessageId = CLS_MQMsg26.getMethod("getMessageId");
			mMQMsg26_getCorrelationId = CLS_MQMsg26.getMethod("getCorrelationId");
			mMQMsg26_getReplyToQueueName = CLS_MQMsg26.getMethod("getReplyToQueueName");
			mMQMsg26_setReplyToQueueName = CLS_MQMsg26.getMethod("setReplyToQueueName", new Class[] { String.class });
			mMQMsg26_getReport = CLS_MQMsg26.getMethod("getReport");
			mMQMsg26_setReport = CLS_MQMsg26.getMethod("setReport", new Class[] { int.class });
			mMQMsg26_getUserId = CLS_MQMsg26.getMethod("getUserId");
			mMQMsg26_setUserId = CLS_MQMsg26.getMethod("setUserId", new Class[] { String.class });
			mMQMsg26_getPersistence = CLS_MQMsg26.getMethod("getPersistence");
			mMQMsg26_getPriority = CLS_MQMsg26.getMethod("getPriority");
			mMQMsg26_getExpiry = CLS_MQMsg26.getMethod("getExpiry");
			mMQMsg26_getPutTimeMillis = CLS_MQMsg26.getMethod("getPutTimeMillis");
			mMQMsg26_getFeedback = CLS_MQMsg26.getMethod("getFeedback");
			mMQMsg26_setFeedback = CLS_MQMsg26.getMethod("setFeedback", new Class[] { int.class });
			mMQMsg26_getMessageType = CLS_MQMsg26.getMethod("getMessageType");

			mMQManagedObject6_getAttributeString = CLS_MQManagedObject6.getMethod("getAttributeString", new Class[] { int.class, int.class });
			mMQManagedObject6_close = CLS_MQManagedObject6.getMethod("close");

			mMQQueueManager6_accessQueue = CLS_MQQueueManager6.getMethod("accessQueue", new Class[] { String.class, int.class });
			// put is matched on CLS_MQMessage6 from this same loader, the internal message class
			// loaded at the start of this method.
			mMQQueue6_put           = CLS_MQQueue6.getMethod("put", new Class[] { CLS_MQMessage6 });
			mMQQueue6_close           = CLS_MQQueue6.getMethod("close");

			// Load Fields
			fMQMD6_correlationId = CLS_MQMD6.getField("correlationId");
			fMQMD6_messageId = CLS_MQMD6.getField("messageId");
			fMQMD6_replyToQueueName = CLS_MQMD6.getField("replyToQueueName");
			fMQMD6_report = CLS_MQMD6.getField("report");
			fMQMD6_userId = CLS_MQMD6.getField("userId");
			fMQMD6_persistence = CLS_MQMD6.getField("persistence");
			fMQMD6_priority = CLS_MQMD6.getField("priority");
			fMQMD6_expiry = CLS_MQMD6.getField("expiry");
			fMQMD6_putDateTime = CLS_MQMD6.getField("putDateTime");
			fMQMD6_format = CLS_MQMD6.getField("format");
			fMQMD6_feedback = CLS_MQMD6.getField("feedback");
			fMQMD6_messageType = CLS_MQMD6.getField("messageType");
			fMQManagedObject6_openOptions  = CLS_MQManagedObject6.getField("openOptions");
			fMQManagedObject6_name = CLS_MQManagedObject6.getField("name");

			// As with the core MQQueue, mgr must be declared on this internal MQQueue itself and
			// is opened with setAccessible.
			fMQQueue6_mgr          = CLS_MQQueue6.getDeclaredField("mgr");
			fMQQueue6_mgr.setAccessible(true);

			fMQGetMessageOptions6_options = CLS_MQGetMessageOptions6.getField("options");
			fMQPutMessageOptions6_options = CLS_MQPutMessageOptions6.getField("options");
			fMQPutMessageOptions6_recordFields = CLS_MQPutMessageOptions6.getField("recordFields");

			fPint6_x         = CLS_Pint6.getField("x");

			MQPPLog.getLogger().debug(MQPPLog.getModule(),CLASS_NAME + "loadMQ6Internal(ClassLoader) "+" successful");
		}catch(Exception e){
			MQPPLog.getLogger().debug(MQPPLog.getModule(), new StringBuilder().append(CLASS_NAME + "loadMQ6Internal(ClassLoader) Ignore for MQ6.x: MQ Class Loading: ").append(e.getCause() != null ? e.getCause().getMessage() : e.getMessage()).append(". Make sure that MQ libraries such as com.ibm.mq.jar and com.ibm.mqjms.jar exist in server class path.").toString());
		}
	}

	/**
	 * Resolves the JMS implementation classes and their private members. It depends on
	 * CLS_Destination, CLS_Message and CLS_JMSMessage from loadJMSClasses. Any failed lookup skips
	 * everything after it in this method, so later handles such as fJMSMessage_delegateMsg can
	 * stay unset even when earlier ones succeeded.
	 */
	public static void loadMQJMSClasses(ClassLoader classLoader){
		try{
			CLS_JmsDestinationImpl = Class.forName("com.ibm.msg.client.jms.admin.JmsDestinationImpl", false, classLoader);
			CLS_JmsMessageImpl = Class.forName("com.ibm.msg.client.jms.internal.JmsMessageImpl", false, classLoader);
			CLS_JmsTextMessageImpl = Class.forName("com.ibm.msg.client.jms.internal.JmsTextMessageImpl", false, classLoader);
			CLS_JmsPropertyContextImpl = Class.forName("com.ibm.msg.client.jms.internal.JmsPropertyContextImpl", false, classLoader);
			CLS_JmsSessionImpl = Class.forName("com.ibm.msg.client.jms.internal.JmsSessionImpl", false, classLoader);
			CLS_JmsMessageProducerImpl = Class.forName("com.ibm.msg.client.jms.internal.JmsMessageProducerImpl", false, classLoader);
			CLS_JmsQueueSenderImpl = Class.forName("com.ibm.msg.client.jms.internal.JmsQueueSenderImpl", false, classLoader);
			CLS_JmsTopicPublisherImpl = Class.forName("com.ibm.msg.client.jms.internal.JmsTopicPublisherImpl", false, classLoader);
			CLS_JmsMessageConsumerImpl = Class.forName("com.ibm.msg.client.jms.internal.JmsMessageConsumerImpl", false, classLoader);
			CLS_JmsQueueReceiverImpl = Class.forName("com.ibm.msg.client.jms.internal.JmsQueueReceiverImpl", false, classLoader);
			CLS_JmsTopicSubscriberImpl = Class.forName("com.ibm.msg.client.jms.internal.JmsTopicSubscriberImpl", false, classLoader);

			CLS_jmsMQMessageProducer = Class.forName("com.ibm.mq.jms.MQMessageProducer", false, classLoader);
			CLS_jmsMQMessageConsumer = Class.forName("com.ibm.mq.jms.MQMessageConsumer", false, classLoader);
			// Nested classes are named with $ between outer and inner name, which is the binary
			// name Class.forName resolves.
			CLS_jmsMQMessageConsumer$FacadeMessageListener = Class.forName("com.ibm.mq.jms.MQMessageConsumer$FacadeMessageListener", false, classLoader);
			CLS_jmsMQSession$FacadeMessageListener= Class.forName("com.ibm.mq.jms.MQSession$FacadeMessageListener", false, classLoader);

			// methods
			mJmsDestinationImpl_getName = CLS_JmsDestinationImpl.getDeclaredMethod("getName");
			// getName is found with getDeclaredMethod, so it must be declared on
			// JmsDestinationImpl itself, and setAccessible allows invoking it even if it is not
			// public. getQueueName below uses getMethod, so it must be public but may be
			// inherited.
			mJmsDestinationImpl_getName.setAccessible(true);
			mJmsDestinationImpl_getQueueName = CLS_JmsDestinationImpl.getMethod("getQueueName");

			mJmsMessageImpl_getJMSMessageID = CLS_JmsMessageImpl.getMethod("getJMSMessageID");
			mJmsMessageImpl_setJMSMessageID = CLS_JmsMessageImpl.getMethod("setJMSMessageID", String.class);
			mJmsMessageImpl_getJMSCorrelationID = CLS_JmsMessageImpl.getMethod("getJMSCorrelationID");
			mJmsMessageImpl_setJMSCorrelationID = CLS_JmsMessageImpl.getMethod("setJMSCorrelationID", String.class);

			mJmsMessageImpl_getJMSDeliveryMode = CLS_JmsMessageImpl.getMethod("getJMSDeliveryMode");
			mJmsMessageImpl_setJMSDeliveryMode = CLS_JmsMessageImpl.getMethod("setJMSDeliveryMode", int.class);
			mJmsMessageImpl_getJMSPriority = CLS_JmsMessageImpl.getMethod("getJMSPriority");
			mJmsMessageImpl_setJMSPriority = CLS_JmsMessageImpl.getMethod("setJMSPriority", int.class);
			mJmsMessageImpl_getJMSExpiration = CLS_JmsMessageImpl.getMethod("getJMSExpiration");
			mJmsMessageImpl_setJMSExpiration = CLS_JmsMessageImpl.getMethod("setJMSExpiration", long.class);
			mJmsMessageImpl_getJMSTimestamp = CLS_JmsMessageImpl.getMethod("getJMSTimestamp");
			mJmsMessageImpl_setJMSTimestamp = CLS_JmsMessageImpl.getMethod("setJMSTimestamp", long.class);

			mJmsMessageImpl_getIntProperty = CLS_JmsMessageImpl.getMethod("getIntProperty", String.class);
			mJmsMessageImpl_setIntProperty = CLS_JmsMessageImpl.getMethod("setIntProperty", String.class, int.class);
			mJmsMessageImpl_getStringProperty = CLS_JmsMessageImpl.getMethod("getStringProperty", String.class);
			mJmsMessageImpl_setStringProperty = CLS_JmsMessageImpl.getMethod("setStringProperty", String.class, String.class);

			mJmsMessageImpl_getJMSReplyTo = CLS_JmsMessageImpl.getMethod("getJMSReplyTo");
			mJmsMessageImpl_setJMSReplyTo = CLS_JmsMessageImpl.getMethod("setJMSReplyTo", CLS_Destination);
			mJmsTextMessageImpl_setText = CLS_JmsTextMessageImpl.getMethod("setText", String.class);
			mJmsPropertyContextImpl_getBooleanProperty = CLS_JmsPropertyContextImpl.getMethod("getBooleanProperty", String.class);
			mJmsPropertyContextImpl_setBooleanProperty = CLS_JmsPropertyContextImpl.getMethod("setBooleanProperty", String.class, boolean.class);

			mJmsSessionImpl_createQueue = CLS_JmsSessionImpl.getMethod("createQueue", String.class);
			mJmsSessionImpl_createTextMessage = CLS_JmsSessionImpl.getMethod("createTextMessage");
			mJmsSessionImpl_createProducer = CLS_JmsSessionImpl.getMethod("createProducer", CLS_Destination);

			// Matches the JMS send overload taking a message, delivery mode, priority and time to
			// live, with the message type given as CLS_Message from the same loader.
			mJmsMessageProducerImpl_send = CLS_JmsMessageProducerImpl.getMethod("send", CLS_Message, int.class, int.class, long.class);
			mJmsMessageProducerImpl_close = CLS_JmsMessageProducerImpl.getMethod("close");

			// Fields
			fJmsMessageImpl_propertiesReadOnly = CLS_JmsMessageImpl.getDeclaredField("propertiesReadOnly");
			fJmsMessageImpl_propertiesReadOnly.setAccessible(true);
			// session and destination must be declared on JmsMessageProducerImpl itself; fields of
			// the same name in its subclasses are not what these handles read.
			fJmsMessageProducerImpl_session = CLS_JmsMessageProducerImpl.getDeclaredField("session");
			fJmsMessageProducerImpl_session.setAccessible(true);
			fJmsMessageProducerImpl_destination = CLS_JmsMessageProducerImpl.getDeclaredField("destination");
			fJmsMessageProducerImpl_destination.setAccessible(true);

			// commonProducer is a declared field of com.ibm.mq.jms.MQMessageProducer, opened with
			// setAccessible so callers can read it.
			fMQMessageProducer_commonProducer = CLS_jmsMQMessageProducer.getDeclaredField("commonProducer");
			fMQMessageProducer_commonProducer.setAccessible(true);

			fJmsQueueSenderImpl_queue = CLS_JmsQueueSenderImpl.getDeclaredField("queue");
			fJmsQueueSenderImpl_queue.setAccessible(true);

			fJmsMessageConsumerImpl_session = CLS_JmsMessageConsumerImpl.getDeclaredField("session");
			fJmsMessageConsumerImpl_session.setAccessible(true);
			fMQMessageConsumer_commonConsumer = CLS_jmsMQMessageConsumer.getDeclaredField("commonConsumer");
			fMQMessageConsumer_commonConsumer.setAccessible(true);

			fJmsQueueReceiverImpl_queue = CLS_JmsQueueReceiverImpl.getDeclaredField("queue");
			fJmsQueueReceiverImpl_queue.setAccessible(true);

			// this$0 is the field through which an instance of the nested listener class refers to
			// its enclosing MQMessageConsumer instance; listener is read from the same class.
			fMQMessageConsumer$FacadeMessageListener_this$0 = CLS_jmsMQMessageConsumer$FacadeMessageListener.getDeclaredField("this$0");
			fMQMessageConsumer$FacadeMessageListener_this$0.setAccessible(true);
			fMQMessageConsumer$FacadeMessageListener_listener = CLS_jmsMQMessageConsumer$FacadeMessageListener.getDeclaredField("listener");
			fMQMessageConsumer$FacadeMessageListener_listener.setAccessible(true);

			fMQSession$FacadeMessageListener_this$0 = CLS_jmsMQSession$FacadeMessageListener.getDeclaredField("this$0");
			fMQSession$FacadeMessageListener_this$0.setAccessible(true);
			fMQSession$FacadeMessageListener_listener = CLS_jmsMQSession$FacadeMessageListener.getDeclaredField("listener");
			fMQSession$FacadeMessageListener_listener.setAccessible(true);

			// delegateMsg belongs to CLS_JMSMessage, which loadJMSClasses sets. If that class
			// handle is null, getDeclaredField throws NullPointerException and the catch below
			// logs it.
			fJMSMessage_delegateMsg = CLS_JMSMessage.getDeclaredField("delegateMsg");
			fJMSMessage_delegateMsg.setAccessible(true);

			MQPPLog.getLogger().debug(MQPPLog.getModule(),CLASS_NAME + "loadMQJMSClasses(ClassLoader) "+" successful");
		}catch(Exception e){
			// Like the other optional loaders, this logs at debug only and prefers the cause's
			// message when the exception has a cause.
			MQPPLog.getLogger().debug(MQPPLog.getModule(), new StringBuilder().append(CLASS_NAME + "loadMQJMSClasses(ClassLoader) Ignore for MQ6.x: JMS Class Loading: ").append(e.getCause() != null ? e.getCause().getMessage() : e.getMessage()).append(". Make sure that MQ and JMS libraries such as com.ibm.mq.jar and com.ibm.mqjms.jar exist in server class path.").toString());
		}
	}

}
