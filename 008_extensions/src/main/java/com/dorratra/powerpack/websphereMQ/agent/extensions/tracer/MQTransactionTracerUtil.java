/*
 * Reflective helpers that let the MQ and JMS tracers read and adjust client messages,
 * destinations, queue managers, distribution lists and put/get options, identified only by
 * class-name strings. Each method compares the runtime class name (sometimes also the superclass
 * or grandparent name) to choose one of the Field or Method handles from its supertypes; on the
 * JMS side a per-call getMethod lookup covers other classes. Most methods catch reflection
 * failures, log them at debug level and return a default instead of throwing. The ID getters feed
 * addToCorrelation and populateCorrelationID. createDummyMessage with putDummyMessage, and
 * createDummyJMSMessage with sendDummyMessage, build a text record and write it to the activity
 * queue through handles cached in three weak-keyed static maps, which clearAllObjects closes and
 * empties.
 */
package com.dorratra.powerpack.websphereMQ.agent.extensions.tracer;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.trace.IInvocationDataParameterCallback;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.powerpack.websphereMQ.agent.extensions.nameformatter.logger.MQPPLog;
import com.dorratra.powerpack.websphereMQ.agent.extensions.nameformatter.utils.CAMQUtils;
import com.dorratra.powerpack.websphereMQ.agent.extensions.nameformatter.utils.MQClassLoaderUtil;
import com.dorratra.powerpack.websphereMQ.agent.extensions.nameformatter.utils.QMRepository;
import com.dorratra.powerpack.websphereMQ.agent.extensions.nameformatter.utils.QMVO;
import com.dorratra.powerpack.websphereMQ.agent.extensions.nameformatter.utils.QueueManagerRepository;
import com.dorratra.powerpack.websphereMQ.agent.extensions.nameformatter.utils.QueueRepository;
import com.dorratra.powerpack.websphereMQ.agent.extensions.nameformatter.utils.QueueVO;
import com.dorratra.util.feedback.Module;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.GregorianCalendar;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Extends MQClassLoaderUtil so that reflection handles such as fMQMD_report, mMQMsg2_getReport and
 * CLS_MQMessage can be used without qualification. Every member is static, so callers never create
 * an instance.
 */
public class MQTransactionTracerUtil extends MQClassLoaderUtil implements MQTransactionTracerConstants {

	/**
	 * Weak keys are distribution list objects and each value is an MQDistributionListVO caching
	 * that list's queue manager and its name, so the reflective reads in
	 * getDistributionListQueueManager and getDistributionListQueueManagerName are not repeated for
	 * the same list. An entry goes away once its list is no longer strongly reachable, and
	 * clearAllDistributionLists empties the map.
	 */
	public static Map distributionListObjects = new WeakHashMap();
	
	/**
	 * Maps a queue manager object to the activity queue that accessQueueOnQueueManager opened on
	 * it. putDummyMessage and shouldSetActivityBit both fill it lazily and share the same entry,
	 * and closeActivityQueues closes every value before clearing it.
	 */
	public static Map qmActivityQueues = new WeakHashMap();
	
	/**
	 * Maps a JMS session to the producer that sendDummyMessage created on it for the activity
	 * queue, so each session reuses one producer. closeSessionMessageProducers closes and clears
	 * them.
	 */
	public static Map sessionMessageProducers = new WeakHashMap();

	/**
	 * Logging module passed to every MQPPLog call in this class.
	 */
	private static final Module kModule = new Module("MQTransactionTracerUtil");

	/**
	 * Prefix for log texts. Its trailing dot joins it to the method signature text appended after
	 * it.
	 */
	private static final String CLASS_NAME = "MQTransactionTracerUtil.";

	/**
	 * Returns the major MQ provider version of a JMS object as a single digit, defaulting to 6.
	 * The provider-version property is used unless it reads unspecified, in which case the version
	 * property is parsed whole. A null object, a missing property (trim on null throws) or a
	 * non-numeric value all end in the catch and leave 6.
	 */
	public static int getMQProviderVersion(Object jmsObject) {
		MQPPLog.getLogger().debug(kModule,
				new StringBuilder(CLASS_NAME)
						.append("getMQProviderVersion(jmsObject) entry")
						.toString());
		int mqProviderVersion = 6;
		try {
			if (jmsObject != null) {
				String providerVersion = CAMQUtils.getJMSObjectProperty(
						jmsObject, "XMSC_WMQ_PROVIDER_VERSION");
				// The check trims first and ignores case, so " Unspecified " also falls back to
				// the version property. Otherwise only the first character is parsed: "7.5" gives
				// 7 and "8" gives 8.
				if (!providerVersion.trim().equalsIgnoreCase("unspecified")) {
					mqProviderVersion = Integer.parseInt((providerVersion
							.length() > 1) ? providerVersion.substring(0, 1)
							: providerVersion);
				} else {
					mqProviderVersion = Integer.parseInt(CAMQUtils
							.getJMSObjectProperty(jmsObject, "version"));
				}
			}
		} catch (Exception e) {
			// The cause's message is preferred because an InvocationTargetException from a
			// reflective call holds the real error as its cause.
			MQPPLog.getLogger()
					.debug(
							kModule,
							new StringBuilder(CLASS_NAME)
									.append(
											"getMQProviderVersion(jmsObject) Ignoring method call for MQ6.x ")
									.append(
											(e.getCause() != null) ? e
													.getCause().getMessage() : e
													.getMessage()).toString());
		}
		MQPPLog.getLogger().debug(
				kModule,
				new StringBuilder(CLASS_NAME).append(
						"getMQProviderVersion(jmsObject) mqProviderVersion ")
						.append(mqProviderVersion).toString());
		MQPPLog.getLogger().debug(kModule,
				new StringBuilder(CLASS_NAME).append(
						"getMQProviderVersion(jmsObject) exit").toString());
		return mqProviderVersion;
	}

	/**
	 * Returns the JMS correlation ID, upper-cased, or 48 zeros when the message is null, the ID is
	 * null or a lookup fails. The class, its superclass and its grandparent are matched by name. A
	 * class that directly extends Object has no grandparent, which then matches no name.
	 */
	public static String getJMSCorrelationID(Object jmsMessage) {
		MQPPLog.getLogger().debug(kModule,
				new StringBuilder(CLASS_NAME)
						.append("getJMSCorrelationID(jmsMessage) entry")
						.toString());
		String correlationID = "000000000000000000000000000000000000000000000000";
		try {
			if (jmsMessage != null) {
				Class jmsMessageClass = jmsMessage.getClass();
				String jmsMessageClassName = jmsMessageClass.getName();
				String jmsMessageSuperClassName = jmsMessageClass
						.getSuperclass().getName();
				String jmsMessageSuper2ClassName = jmsMessageClass.getSuperclass() == Object.class ? ""
						: jmsMessageClass.getSuperclass().getSuperclass().getName();
				if (jmsMessageClassName.equals("com.ibm.jms.JMSMessage")
						|| jmsMessageSuperClassName.equals("com.ibm.jms.JMSMessage")
						|| jmsMessageSuper2ClassName.equals("com.ibm.jms.JMSMessage")) {
					// The cached handle is invoked on a subclass instance as well, which works
					// because the method is inherited from the matched class.
					correlationID = (String) mJMSMessage_getJMSCorrelationID
							.invoke(jmsMessage);
				} else if (jmsMessageClassName.equals("com.ibm.msg.client.jms.internal.JmsMessageImpl")
						|| jmsMessageSuperClassName.equals("com.ibm.msg.client.jms.internal.JmsMessageImpl")
						|| jmsMessageSuper2ClassName
								.equals("com.ibm.msg.client.jms.internal.JmsMessageImpl")) {
					correlationID = (String) mJmsMessageImpl_getJMSCorrelationID
							.invoke(jmsMessage);
				} else {
					// Any other message class is probed with a public getJMSCorrelationID, looked
					// up on each call. A class without one throws NoSuchMethodException, and the
					// catch leaves the zero default.
					Method mMessage_getJMSCorrelationID = jmsMessageClass
							.getMethod("getJMSCorrelationID");
					correlationID = (String) mMessage_getJMSCorrelationID
							.invoke(jmsMessage);
				}
				// A value longer than 48 characters loses its first three characters. For example,
				// a three-character prefix followed by 48 hex digits becomes those 48 digits.
				// Values of 49 or 50 characters are also cut by three.
				if (correlationID != null && correlationID.length() > 48) {
					correlationID = correlationID.substring(3);
				}
			}
		} catch (Exception e) {
			MQPPLog.getLogger().debug(kModule,
					new StringBuilder(CLASS_NAME).append(
							"getJMSCorrelationID(jmsMessage) ").toString(), e);
		}
		MQPPLog.getLogger().debug(kModule,
				new StringBuilder(CLASS_NAME).append(
						"getJMSCorrelationID(jmsMessage) correlationID ")
						.append(correlationID).toString());
		MQPPLog.getLogger().debug(kModule,
				new StringBuilder(CLASS_NAME).append(
						"getJMSCorrelationID(jmsMessage) exit").toString());
		// Upper-casing puts the result in the same case as the hex IDs that getHexId builds for
		// base MQ messages.
		return (correlationID == null) ? "000000000000000000000000000000000000000000000000"
				: correlationID.toUpperCase();
	}

	/**
	 * Reads the JMS message ID the same way getJMSCorrelationID reads the correlation ID. The
	 * class, superclass or grandparent name selects a cached handle; otherwise getJMSMessageID is
	 * looked up by reflection. A null message, a failed lookup or a null ID yields the 48-zero
	 * default. Otherwise the ID is cut by three characters when it is over 48 characters long,
	 * then upper-cased.
	 */
	public static String getJMSMessageID(Object jmsMessage) {
		MQPPLog.getLogger().debug(kModule,
				new StringBuilder(CLASS_NAME)
						.append("getJMSMessageID(jmsMessage) entry").toString());
		String messageID = "000000000000000000000000000000000000000000000000";
		try {
			if (jmsMessage != null) {
				Class jmsMessageClass = jmsMessage.getClass();
				String jmsMessageClassName = jmsMessageClass.getName();
				String jmsMessageSuperClassName = jmsMessageClass
						.getSuperclass().getName();
				// When the superclass is Object, the grandparent name is the empty string.
				// Object.getSuperclass() returns null, and calling getName on it would throw.
				String jmsMessageSuper2ClassName = jmsMessageClass.getSuperclass() == Object.class ? ""
						: jmsMessageClass.getSuperclass().getSuperclass().getName();
				if (jmsMessageClassName.equals("com.ibm.jms.JMSMessage")
						|| jmsMessageSuperClassName.equals("com.ibm.jms.JMSMessage")
						|| jmsMessageSuper2ClassName.equals("com.ibm.jms.JMSMessage")) {
					messageID = (String) mJMSMessage_getJMSMessageID
							.invoke(jmsMessage);
				} else if (jmsMessageClassName.equals("com.ibm.msg.client.jms.internal.JmsMessageImpl")
						|| jmsMessageSuperClassName.equals("com.ibm.msg.client.jms.internal.JmsMessageImpl")
						|| jmsMessageSuper2ClassName
								.equals("com.ibm.msg.client.jms.internal.JmsMessageImpl")) {
					messageID = (String) mJmsMessageImpl_getJMSMessageID
							.invoke(jmsMessage);
				} else {
					Method mMessage_getJMSMessageID = jmsMessageClass
							.getMethod("getJMSMessageID");
					messageID = (String) mMessage_getJMSMessageID
							.invoke(jmsMessage);
				}
				if (messageID != null && messageID.length() > 48) {
					messageID = messageID.substring(3);
				}
			}
		} catch (Exception e) {
			MQPPLog.getLogger().debug(kModule,
					new StringBuilder(CLASS_NAME).append(
							"getJMSMessageID(jmsMessage) ").toString(), e);
		}
		MQPPLog.getLogger().debug(kModule,
				new StringBuilder(CLASS_NAME).append(
						"getJMSMessageID(jmsMessage) messageID ").append(
						messageID).toString());
		MQPPLog.getLogger().debug(kModule,
				new StringBuilder(CLASS_NAME).append(
						"getJMSMessageID(jmsMessage) exit").toString());
		return (messageID == null) ? "000000000000000000000000000000000000000000000000"
				: messageID.toUpperCase();
	}

	/**
	 * Prepares an outgoing JMS message for tracking. It sets the reply-to destination only when
	 * none is set, then ORs 0x04 into the JMS_IBM_MQMD_Report property and writes the result back.
	 * Example: an existing report value of 0x10 becomes 0x14, and a missing, zero or unreadable
	 * value leaves just 0x04. Nothing changes unless both arguments are non-null. A later failure
	 * is logged at debug and does not undo a reply-to that was already set.
	 */
	public static void setJMSReportbitAndReplyToQueue(Object jmsMessage,
			Object jmsDestination) {
		MQPPLog.getLogger().debug(kModule,
				new StringBuilder(CLASS_NAME).append(
						"setJMSReportbitAndReplyToQueue(jmsMessage) entry")
						.toString());
		Object replyToQueue = null;
		int reportOpts = 0x04;
		try {
			if (jmsMessage != null && jmsDestination != null) {
				Class jmsMessageClass = jmsMessage.getClass();
				String jmsMessageClassName = jmsMessageClass.getName();
				String jmsMessageSuperClassName = jmsMessageClass
						.getSuperclass().getName();
				String jmsMessageSuper2ClassName = jmsMessageClass.getSuperclass() == Object.class ? ""
						: jmsMessageClass.getSuperclass().getSuperclass().getName();
				if (jmsMessageClassName.equals("com.ibm.jms.JMSMessage")
						|| jmsMessageSuperClassName.equals("com.ibm.jms.JMSMessage")
						|| jmsMessageSuper2ClassName.equals("com.ibm.jms.JMSMessage")) {
					// An existing reply-to destination is kept; only a null one is replaced by
					// jmsDestination.
					replyToQueue = mJMSMessage_getJMSReplyTo.invoke(jmsMessage);
					if (replyToQueue == null) {
						mJMSMessage_setJMSReplyTo
								.invoke(jmsMessage, jmsDestination);
					}
					// The read sits in its own try, so a missing or non-integer property does not
					// stop the write below; the value written is then 0x04.
					try {
						Integer reportOptions = (Integer) mJMSMessage_getIntProperty
								.invoke(jmsMessage, "JMS_IBM_MQMD_Report");
						if (reportOptions != null
								&& reportOptions.intValue() != 0) {
							reportOpts = reportOpts | reportOptions.intValue();
						}
					} catch (Exception e) {
					}
					mJMSMessage_setIntProperty.invoke(jmsMessage,
							"JMS_IBM_MQMD_Report", new Integer(reportOpts));
				} else if (jmsMessageClassName.equals("com.ibm.msg.client.jms.internal.JmsMessageImpl")
						|| jmsMessageSuperClassName.equals("com.ibm.msg.client.jms.internal.JmsMessageImpl")
						|| jmsMessageSuper2ClassName
								.equals("com.ibm.msg.client.jms.internal.JmsMessageImpl")) {
					replyToQueue = mJmsMessageImpl_getJMSReplyTo
							.invoke(jmsMessage);
					if (replyToQueue == null) {
						mJmsMessageImpl_setJMSReplyTo.invoke(jmsMessage,
								jmsDestination);
					}
					try {
						Integer reportOptions = (Integer) mJmsMessageImpl_getIntProperty
								.invoke(jmsMessage, "JMS_IBM_MQMD_Report");
						if (reportOptions != null
								&& reportOptions.intValue() != 0) {
							reportOpts = reportOpts | reportOptions.intValue();
						}
					} catch (Exception e) {
					}
					mJmsMessageImpl_setIntProperty.invoke(jmsMessage,
							"JMS_IBM_MQMD_Report", new Integer(reportOpts));
				} else {
					Method mMessage_getJMSReplyTo = jmsMessageClass
							.getMethod("getJMSReplyTo");
					replyToQueue = mMessage_getJMSReplyTo.invoke(jmsMessage);
					if (replyToQueue == null) {
						// The generic branch resolves setJMSReplyTo with a CLS_Destination
						// parameter. getMethod finds only public methods, so a class declaring it
						// otherwise throws into the outer catch.
						Method mMessage_setJMSReplyTo = jmsMessageClass
								.getMethod("setJMSReplyTo", new Class[] { CLS_Destination });
						mMessage_setJMSReplyTo.invoke(jmsMessage,
								new Object[] { jmsDestination });
					}
					Method mMessage_getIntProperty = jmsMessageClass.getMethod(
							"getIntProperty", new Class[] { String.class });
					try {
						Integer reportOptions = (Integer) mMessage_getIntProperty
								.invoke(jmsMessage,
										new Object[] { "JMS_IBM_MQMD_Report" });
						if (reportOptions != null
								&& reportOptions.intValue() != 0) {
							reportOpts = reportOpts | reportOptions.intValue();
						}
					} catch (Exception e) {
					}
					// setIntProperty is looked up with a primitive int parameter (Integer.TYPE);
					// reflection unboxes the Integer passed to invoke.
					Method mMessage_setIntProperty = jmsMessageClass.getMethod(
							"setIntProperty", new Class[] {
									String.class,
									Integer.TYPE });
					mMessage_setIntProperty.invoke(jmsMessage, new Object[] {
							"JMS_IBM_MQMD_Report", new Integer(reportOpts) });
				}
			}
		} catch (Exception e) {
			MQPPLog.getLogger().debug(kModule,
					new StringBuilder(CLASS_NAME).append(
							"setJMSReportbitAndReplyToQueue(jmsMessage) ")
							.toString(), e);
		}
		MQPPLog.getLogger().debug(kModule,
				new StringBuilder(CLASS_NAME).append(
						"setJMSReportbitAndReplyToQueue(jmsMessage) exit")
						.toString());
	}

	/**
	 * Sets a named boolean property on a JMS destination through the cached property-context
	 * handle, boxing the value first. A null destination is skipped, and any reflection failure is
	 * logged at debug only.
	 */
	public static void setJMSDestinationBooleanProperty(
			Object jmsDestination, String propertyName, boolean propertyValue) {
		MQPPLog.getLogger()
				.debug(
						kModule,
						new StringBuilder(CLASS_NAME)
								.append(
										"setJMSDestinationBooleanProperty(jmsDestination,propertyName,propertyValue) entry")
								.toString());
		try {
			if (jmsDestination != null) {
				mJmsPropertyContextImpl_setBooleanProperty
						.invoke(jmsDestination, new Object[] { propertyName,
								new Boolean(propertyValue) });
			}
		} catch (Exception e) {
			MQPPLog.getLogger()
					.debug(
							kModule,
							new StringBuilder(CLASS_NAME)
									.append(
											"setJMSDestinationBooleanProperty(jmsDestination,propertyName,propertyValue) ")
									.toString(), e);
		}
		MQPPLog.getLogger()
				.debug(
						kModule,
						new StringBuilder(CLASS_NAME)
								.append(
										"setJMSDestinationBooleanProperty(jmsDestination,propertyName,propertyValue) exit")
								.toString());
	}

	/**
	 * Returns the name of a JMS queue destination, or null. Only four exact runtime class names
	 * are read through the cached getName handle. Every other class, including subclasses of the
	 * listed ones, returns null because the comparison is on the exact name.
	 */
	public static String getJMSDestinationName(Object jmsDestination) {
		MQPPLog.getLogger().debug(kModule,
				new StringBuilder(CLASS_NAME).append(
						"getJMSDestinationName(jmsDestination) entry")
						.toString());
		String jmsDestinationName = null;
		try {
			if (jmsDestination != null) {
				Class jmsDestinationClass = jmsDestination.getClass();
				String jmsDestinationClassName = jmsDestinationClass.getName();
				if (jmsDestinationClassName.equals("com.ibm.mq.jms.MQQueue")
						|| jmsDestinationClassName.equals("com.ibm.mq.jms.MQDestination")
						|| jmsDestinationClassName.equals("com.ibm.msg.client.jms.admin.JmsDestinationImpl")
						|| jmsDestinationClassName.equals("com.ibm.msg.client.jms.admin.JmsJndiDestinationImpl")) {
					jmsDestinationName = (String) mJmsDestinationImpl_getName
							.invoke(jmsDestination);
				} else if (jmsDestinationClassName
						.equals("com.ibm.mq.jms.MQTemporaryQueue")
						|| jmsDestinationClassName
								.equals("com.ibm.msg.client.jms.internal.JmsTemporaryQueueImpl")) {
					// no name is read for temporary queues
				}
			}
		} catch (Exception e) {
			MQPPLog.getLogger().debug(kModule,
					new StringBuilder(CLASS_NAME).append(
							"getJMSDestinationName(jmsDestination) ")
							.toString(), e);
		}
		MQPPLog.getLogger().debug(
				kModule,
				new StringBuilder(CLASS_NAME).append(
						"getJMSDestinationName(jmsDestination) jmsDestinationName ").append(
						jmsDestinationName).toString());
		MQPPLog.getLogger().debug(kModule,
				new StringBuilder(CLASS_NAME).append(
						"getJMSDestinationName(jmsDestination) exit")
						.toString());
		return jmsDestinationName;
	}

	/**
	 * Delegates to CAMQUtils.getJMSObjectProperties for the object and its destination. Returns
	 * null when the object is null or the call throws. A non-null table can be passed to
	 * getQueueVO, where it takes priority over the queue and the queue manager.
	 */
	public static Hashtable getJMSPropertiesObject(Object jmsObject,
			Object jmsDestination) {
		MQPPLog.getLogger().debug(kModule,
				new StringBuilder(CLASS_NAME)
						.append("getJMSPropertiesObject(jmsObject) entry")
						.toString());
		Hashtable jmsProperties = null;
		try {
			if (jmsObject != null) {
				jmsProperties = CAMQUtils.getJMSObjectProperties(jmsObject,
						jmsDestination);
			}
		} catch (Exception e) {
			MQPPLog.getLogger().debug(kModule,
					new StringBuilder(CLASS_NAME).append(
							"getJMSPropertiesObject(jmsObject) ").toString(), e);
		}
		MQPPLog.getLogger().debug(kModule,
				new StringBuilder(CLASS_NAME).append(
						"getJMSPropertiesObject(jmsObject) jmsProperties ")
						.append(jmsProperties).toString());
		MQPPLog.getLogger().debug(
				kModule,
				new StringBuilder(CLASS_NAME).append(
						"getJMSPropertiesObject(jmsObject) exit").toString());
		return jmsProperties;
	}

	/**
	 * Walks from an MQ JMS facade object to its session in two reflective field reads. A producer
	 * or sender goes through its common producer to that object's session field; a consumer or
	 * receiver goes through its common consumer. Any other class, or a failed read, yields null.
	 */
	public static Object getJMSSessionObject(Object jmsObject) {
		MQPPLog.getLogger().debug(kModule,
				new StringBuilder(CLASS_NAME)
						.append("getJMSSessionObject(jmsObject) entry")
						.toString());
		Object jmsSessionObject = null;
		try {
			if (jmsObject != null) {
				String jmsObjectClassName = jmsObject.getClass().getName();
				// The comparison uses exact facade class names, so subclasses of these classes
				// fall through and return null.
				if (jmsObjectClassName.equals("com.ibm.mq.jms.MQMessageProducer")
						|| jmsObjectClassName.equals("com.ibm.mq.jms.MQQueueSender")) {
					Object jmsMessageProducerObject = fMQMessageProducer_commonProducer
							.get(jmsObject);
					jmsSessionObject = fJmsMessageProducerImpl_session
							.get(jmsMessageProducerObject);
				} else if (jmsObjectClassName.equals("com.ibm.mq.jms.MQMessageConsumer")
						|| jmsObjectClassName.equals("com.ibm.mq.jms.MQQueueReceiver")) {
					Object jmsMessageConsumerObject = fMQMessageConsumer_commonConsumer
							.get(jmsObject);
					jmsSessionObject = fJmsMessageConsumerImpl_session
							.get(jmsMessageConsumerObject);
				}
			}
		} catch (Exception e) {
			MQPPLog.getLogger().debug(kModule,
					new StringBuilder(CLASS_NAME).append(
							"getJMSSessionObject(jmsObject) ").toString(), e);
		}
		MQPPLog.getLogger().debug(kModule,
				new StringBuilder(CLASS_NAME).append(
						"getJMSSessionObject(jmsObject) exit").toString());
		return jmsSessionObject;
	}

	/**
	 * Finds the destination behind a producer, consumer or message-listener facade. For producers
	 * and consumers, the inner common object is read and its exact class name selects either its
	 * queue field or its destination field. An inner class that matches neither leaves the result
	 * null.
	 */
	public static Object getJMSDestinationObject(Object jmsObject) {
		MQPPLog.getLogger().debug(kModule,
				new StringBuilder(CLASS_NAME)
						.append("getJMSDestinationObject(jmsObject) entry")
						.toString());
		Object jmsDestinationObject = null;
		try {
			if (jmsObject != null) {
				String jmsObjectClassName = jmsObject.getClass().getName();
				if (jmsObjectClassName.equals("com.ibm.mq.jms.MQMessageProducer")
						|| jmsObjectClassName.equals("com.ibm.mq.jms.MQQueueSender")) {
					Object jmsMessageProducerObject = fMQMessageProducer_commonProducer
							.get(jmsObject);
					// A null common producer makes getClass throw; the general catch below logs it
					// and the result stays null.
					String jmsMessageProducerClassName = jmsMessageProducerObject
							.getClass().getName();
					if (jmsMessageProducerClassName
							.equals("com.ibm.msg.client.jms.internal.JmsQueueSenderImpl")) {
						jmsDestinationObject = fJmsQueueSenderImpl_queue
								.get(jmsMessageProducerObject);
					} else if (jmsMessageProducerClassName
							.equals("com.ibm.msg.client.jms.internal.JmsMessageProducerImpl")) {
						jmsDestinationObject = fJmsMessageProducerImpl_destination
								.get(jmsMessageProducerObject);
					}
				} else if (jmsObjectClassName.equals("com.ibm.mq.jms.MQMessageConsumer")
						|| jmsObjectClassName.equals("com.ibm.mq.jms.MQQueueReceiver")) {
					Object jmsMessageConsumerObject = fMQMessageConsumer_commonConsumer
							.get(jmsObject);
					String jmsMessageConsumerClassName = jmsMessageConsumerObject
							.getClass().getName();
					if (jmsMessageConsumerClassName
							.equals("com.ibm.msg.client.jms.internal.JmsQueueReceiverImpl")) {
						jmsDestinationObject = fJmsQueueReceiverImpl_queue
								.get(jmsMessageConsumerObject);
					} else if (jmsMessageConsumerClassName
							.equals("com.ibm.msg.client.jms.internal.JmsMessageConsumerImpl")) {
						jmsDestinationObject = fJmsMessageConsumerImpl_destination
								.get(jmsMessageConsumerObject);
					}
				} else if (jmsObjectClassName
						.equals("com.ibm.mq.jms.MQSession$FacadeMessageListener")) {
					// This branch works only when the inherited listener handle is non-null;
					// otherwise the result stays null.
					if (fMQSession$FacadeMessageListener_listener != null) {
						Object mdbWrapperObject = fMQSession$FacadeMessageListener_listener
								.get(jmsObject);
						String mdbWrapperObjectClassName = mdbWrapperObject
								.getClass().getName();
						// the MQ resource adapter's endpoint wrapper has no destination field
						if (!mdbWrapperObjectClassName
								.equals("com.ibm.mq.connector.inbound.MessageEndpointWrapper")) {
							// The jmsDest field is looked up on every call, on the wrapper's own
							// class, with getDeclaredField, which does not search superclasses. A
							// wrapper without that field throws NoSuchFieldException, which is
							// logged as a warning and returns null.
							Field mdbWrapperJmsDest = null;
							mdbWrapperJmsDest = mdbWrapperObject.getClass()
									.getDeclaredField("jmsDest");
							mdbWrapperJmsDest.setAccessible(true);
							jmsDestinationObject = mdbWrapperJmsDest
									.get(mdbWrapperObject);
						}
					}
				} else if (jmsObjectClassName
						.equals("com.ibm.mq.jms.MQMessageConsumer$FacadeMessageListener")) {
					// getJMSListenerParent fills this handle lazily. Until that method has seen a
					// consumer listener, the handle may still be null and no destination is
					// resolved here.
					if (fMQMessageConsumer$FacadeMessageListener_this$0 != null) {
						Object jmsParentObject = fMQMessageConsumer$FacadeMessageListener_this$0
								.get(jmsObject);
						// The outer consumer is passed back into this method, where it takes the
						// consumer branch above. Recursion goes further only if that parent is
						// itself a listener facade.
						jmsDestinationObject = getJMSDestinationObject(jmsParentObject); 
					}
				}
			}
		} catch (NoSuchFieldException nsfEx) {
			jmsDestinationObject = null;
			MQPPLog.getLogger().warn(
					kModule,
					new StringBuilder(CLASS_NAME).append(
							"getJMSDestinationObject(jmsObject) ").append(
							nsfEx.getMessage()).toString());
		} catch (Exception e) {
			MQPPLog.getLogger().debug(kModule,
					new StringBuilder(CLASS_NAME).append(
							"getJMSDestinationObject(jmsObject) ").toString(), e);
		}
		MQPPLog.getLogger().debug(kModule,
				new StringBuilder(CLASS_NAME).append(
						"getJMSDestinationObject(jmsObject) jmsDestinationObject ").append(
						jmsDestinationObject).toString());
		MQPPLog.getLogger().debug(kModule,
				new StringBuilder(CLASS_NAME).append(
						"getJMSDestinationObject(jmsObject) exit").toString());
		return jmsDestinationObject;
	}

	/**
	 * Returns the outer object of a session or consumer listener facade by reading its this$0
	 * field, through which a Java inner-class instance refers to its enclosing instance. Each
	 * Field is looked up once and stored in the shared static that getJMSDestinationObject also
	 * reads. Any other class returns null.
	 */
	public static Object getJMSListenerParent(Object jmsListenerObject) {
		MQPPLog.getLogger().debug(kModule,
				new StringBuilder(CLASS_NAME).append(
						"getJMSListenerParent(jmsObject) entry").toString());
		Object jmsListenerParent = null;
		try {
			if (jmsListenerObject != null) {
				String jmsObjectClassName = jmsListenerObject.getClass()
						.getName();
				if (jmsObjectClassName.equals("com.ibm.mq.jms.MQSession$FacadeMessageListener")) {
					// The field is resolved from the runtime class of the first listener seen,
					// then reused for every later listener with the same class name.
					if (fMQSession$FacadeMessageListener_this$0 == null) {
						fMQSession$FacadeMessageListener_this$0 = jmsListenerObject
								.getClass().getDeclaredField("this$0");
						fMQSession$FacadeMessageListener_this$0
								.setAccessible(true);
					}
					jmsListenerParent = fMQSession$FacadeMessageListener_this$0
							.get(jmsListenerObject);
				} else if (jmsObjectClassName
						.equals("com.ibm.mq.jms.MQMessageConsumer$FacadeMessageListener")) {
					if (fMQMessageConsumer$FacadeMessageListener_this$0 == null) {
						fMQMessageConsumer$FacadeMessageListener_this$0 = jmsListenerObject
								.getClass().getDeclaredField("this$0");
						fMQMessageConsumer$FacadeMessageListener_this$0
								.setAccessible(true);
					}
					jmsListenerParent = fMQMessageConsumer$FacadeMessageListener_this$0
							.get(jmsListenerObject);
				}
			}
		} catch (NoSuchFieldException nsfEx) {
			jmsListenerParent = null;
			MQPPLog.getLogger().warn(
					kModule,
					new StringBuilder(CLASS_NAME).append(
							"getJMSListenerParent(jmsObject) ").append(
							nsfEx.getMessage()).toString());
		} catch (Exception e) {
			MQPPLog.getLogger().debug(kModule,
					new StringBuilder(CLASS_NAME).append(
							"getJMSListenerParent(jmsObject) ").toString(), e);
		}
		MQPPLog.getLogger().debug(kModule,
				new StringBuilder(CLASS_NAME).append(
						"getJMSListenerParent(jmsObject) jmsListenerParent ").append(
						jmsListenerParent).toString());
		MQPPLog.getLogger().debug(kModule,
				new StringBuilder(CLASS_NAME).append(
						"getJMSListenerParent(jmsObject) exit").toString());
		return jmsListenerParent;
	}

	/**
	 * Returns the correlation ID of a base MQ message or descriptor as 48 upper-case hex digits,
	 * or the zero default. mqMessage must be non-null, because its class is read before the try.
	 * An MQMessage instance, or any class whose direct superclass is MQMsg2 in either package, is
	 * first replaced by its superclass. A class two levels below MQMsg2 matches no branch and
	 * keeps the default.
	 */
	public static String getMQCorrelationID(Object mqMessage) {
		MQPPLog.getLogger().debug(kModule,
				new StringBuilder(CLASS_NAME)
						.append("getMQCorrelationID(mqMessage) entry")
						.toString());
		String correlationID = "000000000000000000000000000000000000000000000000";
		Class mqMessageClass = mqMessage.getClass();
		if (mqMessageClass.getName().equals("com.ibm.mq.MQMessage")
				|| mqMessageClass.getSuperclass().getName().equals("com.ibm.mq.MQMsg2")
				|| mqMessageClass.getName().equals("com.ibm.msg.client.wmq.v6.base.internal.MQMessage")
				|| mqMessageClass.getSuperclass().getName().equals("com.ibm.msg.client.wmq.v6.base.internal.MQMsg2")) {
			mqMessageClass = mqMessageClass.getSuperclass();
		}
		try {
			if (mqMessageClass.getName().equals("com.ibm.mq.MQMsg2")) {
				// getBytes returns the Java serialization stream of the ID object, not its raw
				// bytes. A byte array's stream ends with its elements, so keeping the last 48 hex
				// digits keeps the last 24 bytes. Example: a 102-digit hex string gives length 54,
				// and digits 54 to 101 are kept. A null ID makes length() throw and leaves the
				// default.
				String corrID = getHexId(getBytes(mMQMsg2_getCorrelationId
						.invoke(mqMessage)));
						int length = corrID.length() - 48;
						correlationID = corrID.substring(length,corrID.length());
						MQPPLog.getLogger().debug(kModule, new StringBuilder("MQMsg2 correlationID: ").append(correlationID).toString());
			} else if (mqMessageClass.getName().equals("com.ibm.mq.MQMD")) {
				// The descriptor branches read the ID field directly instead of calling a getter.
				// The same serialize-and-keep-the-tail step follows.
				String corrID = getHexId(getBytes(fMQMD_correlationId
						.get(mqMessage)));
						int length = corrID.length() - 48;
						correlationID = corrID.substring(length,corrID.length());
						MQPPLog.getLogger().debug(kModule, new StringBuilder("MQMessage correlationID: ").append(correlationID).toString());
			} else if (mqMessageClass.getName().equals("com.ibm.msg.client.wmq.v6.base.internal.MQMsg2")) {
				String corrID = getHexId(getBytes(mMQMsg26_getCorrelationId
						.invoke(mqMessage)));
						int length = corrID.length() - 48;
						correlationID = corrID.substring(length,corrID.length());
						MQPPLog.getLogger().debug(kModule, new StringBuilder("MQMsg2 correlationID: ").append(correlationID).toString());
			} else if (mqMessageClass.getName().equals("com.ibm.msg.client.wmq.v6.base.internal.MQMD")) {
				String corrID = getHexId(getBytes(fMQMD6_correlationId
						.get(mqMessage)));
				int length = corrID.length() - 48;
				correlationID = corrID.substring(length,corrID.length());
				MQPPLog.getLogger().debug(kModule, new StringBuilder("MQMessage correlationID: ").append(correlationID).toString());
			}
		} catch (Exception e) {
			MQPPLog.getLogger().debug(kModule,
					new StringBuilder(CLASS_NAME).append(
							"getMQCorrelationID(mqMessage) ").toString(), e);
		}
		MQPPLog.getLogger().debug(kModule,
				new StringBuilder(CLASS_NAME).append(
						"getMQCorrelationID(mqMessage) exit").toString());
		return (correlationID == null) ? "000000000000000000000000000000000000000000000000"
				: correlationID.toUpperCase();
	}

	/**
	 * Mirrors getMQCorrelationID for the message ID: the same non-null precondition, the same
	 * one-step climb from MQMessage or a direct MQMsg2 subclass, the same serialize, hex and
	 * keep-the-last-48-digits step, and the same zero default when no branch matches or a step
	 * throws.
	 */
	public static String getMQMessageID(Object mqMessage) {
		MQPPLog.getLogger().debug(kModule,
				new StringBuilder(CLASS_NAME)
						.append("getMQMessageID(mqMessage) entry").toString());
		String messageID = "000000000000000000000000000000000000000000000000";
		Class mqMessageClass = mqMessage.getClass();
		if (mqMessageClass.getName().equals("com.ibm.mq.MQMessage")
				|| mqMessageClass.getSuperclass().getName().equals("com.ibm.mq.MQMsg2")
				|| mqMessageClass.getName().equals("com.ibm.msg.client.wmq.v6.base.internal.MQMessage")
				|| mqMessageClass.getSuperclass().getName().equals("com.ibm.msg.client.wmq.v6.base.internal.MQMsg2")) {
			mqMessageClass = mqMessageClass.getSuperclass();
		}
		try {
			if (mqMessageClass.getName().equals("com.ibm.mq.MQMsg2")) {
				String MsgID = getHexId(getBytes(mMQMsg2_getMessageId
						.invoke(mqMessage)));
						int length = MsgID.length() - 48;
						messageID = MsgID.substring(length,MsgID.length());
						MQPPLog.getLogger().debug(kModule, new StringBuilder("MQMsg2 messageID: ").append(messageID).toString());
			} else if (mqMessageClass.getName().equals("com.ibm.mq.MQMD")) {
				String MsgID = getHexId(getBytes(fMQMD_messageId.get(mqMessage)));
						int length = MsgID.length() - 48;
						messageID = MsgID.substring(length,MsgID.length());
						MQPPLog.getLogger().debug(kModule, new StringBuilder("MQMessage messageID: ").append(messageID).toString());
			} else if (mqMessageClass.getName().equals("com.ibm.msg.client.wmq.v6.base.internal.MQMsg2")) {
				String MsgID = getHexId(getBytes(mMQMsg26_getMessageId
						.invoke(mqMessage)));
						int length = MsgID.length() - 48;
						messageID = MsgID.substring(length,MsgID.length());
						MQPPLog.getLogger().debug(kModule, new StringBuilder("MQMsg2 messageID: ").append(messageID).toString());
			} else if (mqMessageClass.getName().equals("com.ibm.msg.client.wmq.v6.base.internal.MQMD")) {
				String MsgID = getHexId(getBytes(fMQMD6_messageId.get(mqMessage)));
				int length = MsgID.length() - 48;
				messageID = MsgID.substring(length, MsgID.length());
				MQPPLog.getLogger().debug(kModule, new StringBuilder("MQMessage messageID: ").append(messageID).toString());
			}
		} catch (Exception e) {
			MQPPLog.getLogger().debug(kModule,
					new StringBuilder(CLASS_NAME).append(
							"getMQMessageID(mqMessage) ").toString(), e);
		}
		MQPPLog.getLogger().debug(kModule,
				new StringBuilder(CLASS_NAME).append(
						"getMQMessageID(mqMessage) exit").toString());
		return (messageID == null) ? "000000000000000000000000000000000000000000000000"
				: messageID.toUpperCase();
	}

	/**
	 * Marks a base MQ message for activity tracking. The reply-to queue name is set to the
	 * activity queue name when empty, and 0x04 is ORed into the report field and written back: 0x0
	 * becomes 0x4, and 0x100 becomes 0x104. mqMessage must be non-null. When
	 * TraceProperties.extractUserid is on, a non-blank user ID is logged at info level.
	 */
	public static void setReportbitAndReplyToQueue(Object mqMessage) {
		MQPPLog.getLogger().debug(kModule,
				new StringBuilder(CLASS_NAME)
						.append("setReportbitAndReplyToQueue(mqMessage) entry")
						.toString());
		String replyToQueue = null;
		int reportOpts = 0x04;
		Class mqMessageClass = mqMessage.getClass();
		if (mqMessageClass.getName().equals("com.ibm.mq.MQMessage")
				|| mqMessageClass.getSuperclass().getName().equals("com.ibm.mq.MQMsg2")
				|| mqMessageClass.getName().equals("com.ibm.msg.client.wmq.v6.base.internal.MQMessage")
				|| mqMessageClass.getSuperclass().getName().equals("com.ibm.msg.client.wmq.v6.base.internal.MQMsg2")) {
			mqMessageClass = mqMessageClass.getSuperclass();
		}
		try {
			if (mqMessageClass.getName().equals("com.ibm.mq.MQMsg2")) {
				replyToQueue = (String) mMQMsg2_getReplyToQueueName
						.invoke(mqMessage);
				// For the MQMsg2 variants, the trimmed name is assigned back, and a reply-to equal
				// to the fixed marker string is also overwritten. The MQMD branches below treat
				// only null or blank as empty.
				if (replyToQueue == null
						|| (replyToQueue = replyToQueue.trim()).length() == 0
						|| "CA_WILY_REPLY_NONE".equals(replyToQueue)) {
					mMQMsg2_setReplyToQueueName.invoke(mqMessage,
							new Object[] { "SYSTEM.ADMIN.ACTIVITY.QUEUE" });
				}
				// The report is read after the reply-to write, so a failure here leaves the
				// reply-to change in place and skips the report and user-ID steps.
				reportOpts = reportOpts
						| ((Integer) mMQMsg2_getReport.invoke(mqMessage))
								.intValue();
				mMQMsg2_setReport.invoke(mqMessage, new Integer(reportOpts));
				if (TraceProperties.extractUserid) {
					String sUserId = (String) mMQMsg2_getUserId
							.invoke(mqMessage);
					if (sUserId != null && (sUserId = sUserId.trim()).length() > 0) {
						MQPPLog.getLogger().info(kModule, new StringBuilder("UserId: ").append(sUserId).toString());
					}
				}
			} else if (mqMessageClass.getName().equals("com.ibm.mq.MQMD")) {
				// Descriptor objects are changed through Field get, set and setInt on their
				// fields; no getter or setter is called.
				replyToQueue = (String) fMQMD_replyToQueueName.get(mqMessage);
				if (replyToQueue == null || replyToQueue.trim().length() == 0) {
					fMQMD_replyToQueueName.set(mqMessage,
							"SYSTEM.ADMIN.ACTIVITY.QUEUE");
				}
				reportOpts = reportOpts | fMQMD_report.getInt(mqMessage);
				fMQMD_report.setInt(mqMessage, reportOpts);
				if (TraceProperties.extractUserid) {
					String sUserId = (String) fMQMD_userId.get(mqMessage);
					if (sUserId != null && (sUserId = sUserId.trim()).length() > 0) {
						MQPPLog.getLogger().info(kModule, new StringBuilder("UserId: ").append(sUserId).toString());
					}
				}
			} else if (mqMessageClass.getName().equals("com.ibm.msg.client.wmq.v6.base.internal.MQMsg2")) {
				replyToQueue = (String) mMQMsg26_getReplyToQueueName
						.invoke(mqMessage);
				if (replyToQueue == null
						|| (replyToQueue = replyToQueue.trim()).length() == 0
						|| "CA_WILY_REPLY_NONE".equals(replyToQueue)) {
					mMQMsg26_setReplyToQueueName.invoke(mqMessage,
							new Object[] { "SYSTEM.ADMIN.ACTIVITY.QUEUE" });
				}
				reportOpts = reportOpts
						| ((Integer) mMQMsg26_getReport.invoke(mqMessage))
								.intValue();
				mMQMsg26_setReport.invoke(mqMessage, new Integer(reportOpts));
				if (TraceProperties.extractUserid) {
					String sUserId = (String) mMQMsg26_getUserId
							.invoke(mqMessage);
					if (sUserId != null && (sUserId = sUserId.trim()).length() > 0) {
						MQPPLog.getLogger().info(kModule, new StringBuilder("UserId: ").append(sUserId).toString());
					}
				}
			} else if (mqMessageClass.getName().equals("com.ibm.msg.client.wmq.v6.base.internal.MQMD")) {
				replyToQueue = (String) fMQMD6_replyToQueueName.get(mqMessage);
				if (replyToQueue == null || replyToQueue.trim().length() == 0) {
					fMQMD6_replyToQueueName.set(mqMessage,
							"SYSTEM.ADMIN.ACTIVITY.QUEUE");
				}
				reportOpts = reportOpts | fMQMD6_report.getInt(mqMessage);
				fMQMD6_report.setInt(mqMessage, reportOpts);
				if (TraceProperties.extractUserid) {
					String sUserId = (String) fMQMD6_userId.get(mqMessage);
					if (sUserId != null && (sUserId = sUserId.trim()).length() > 0) {
						MQPPLog.getLogger().info(kModule, new StringBuilder("UserId: ").append(sUserId).toString());
					}
				}
			}
		} catch (Exception e) {
			MQPPLog.getLogger().debug(kModule,
					new StringBuilder(CLASS_NAME).append(
							"setReportbitAndReplyToQueue(mqMessage) ")
							.toString(), e);
		}
		MQPPLog.getLogger().debug(kModule,
				new StringBuilder(CLASS_NAME).append(
						"setReportbitAndReplyToQueue(mqMessage) exit")
						.toString());
	}

	/**
	 * Overwrites the user ID of a base MQ message with a fixed string, using the setter for MQMsg2
	 * classes and a direct field write for descriptors. mqMessage must be non-null. Unmatched
	 * classes are left unchanged, and failures are logged at debug.
	 */
	public static void setMessageUserID(Object mqMessage) {
		MQPPLog.getLogger().debug(kModule,
				new StringBuilder(CLASS_NAME)
						.append("setMessageUserID(mqMessage) entry").toString());
		String userID = "CA_WILY";
		Class mqMessageClass = mqMessage.getClass();
		if (mqMessageClass.getName().equals("com.ibm.mq.MQMessage")
				|| mqMessageClass.getSuperclass().getName().equals("com.ibm.mq.MQMsg2")
				|| mqMessageClass.getName().equals("com.ibm.msg.client.wmq.v6.base.internal.MQMessage")
				|| mqMessageClass.getSuperclass().getName().equals("com.ibm.msg.client.wmq.v6.base.internal.MQMsg2")) {
			mqMessageClass = mqMessageClass.getSuperclass();
		}
		try {
			if (mqMessageClass.getName().equals("com.ibm.mq.MQMsg2")) {
				mMQMsg2_setUserId.invoke(mqMessage, new Object[] { userID });
			} else if (mqMessageClass.getName().equals("com.ibm.mq.MQMD")) {
				fMQMD_userId.set(mqMessage, userID);
			} else if (mqMessageClass.getName().equals("com.ibm.msg.client.wmq.v6.base.internal.MQMsg2")) {
				mMQMsg26_setUserId.invoke(mqMessage, new Object[] { userID });
			} else if (mqMessageClass.getName().equals("com.ibm.msg.client.wmq.v6.base.internal.MQMD")) {
				fMQMD6_userId.set(mqMessage, userID);
			}
		} catch (Exception e) {
			MQPPLog.getLogger().debug(kModule,
					new StringBuilder(CLASS_NAME).append(
							"setMessageUserID(mqMessage) ").toString(), e);
		}
		MQPPLog.getLogger()
				.debug(kModule,
						new StringBuilder(CLASS_NAME).append(
								"setMessageUserID(mqMessage) exit").toString());
	}

	/**
	 * Returns the base queue type from the QueueVO that QueueRepository gives for this queue and
	 * name. This helper and the next few catch nothing, so an exception or a null QueueVO from the
	 * repository reaches the caller.
	 */
	public static int getAliasBaseQueueType(Object mqQueue, String qName) {
		QueueVO queueVO = QueueRepository.getQueueVO(mqQueue, qName);
		return queueVO.getBaseQueueType();
	}

	/**
	 * Same repository lookup as getAliasBaseQueueType; returns the base queue's definition type.
	 */
	public static int getAliasBaseQueueDefinitionType(Object mqQueue,
			String qName) {
		QueueVO queueVO = QueueRepository.getQueueVO(mqQueue, qName);
		return queueVO.getBaseQueueDefinitionType();
	}

	/**
	 * Same repository lookup; returns the name of the queue that the alias resolves to.
	 */
	public static String getAliasBaseQueueName(Object mqQueue, String qName) {
		QueueVO queueVO = QueueRepository.getQueueVO(mqQueue, qName);
		return queueVO.getBaseQueueName();
	}

	/**
	 * Same repository lookup; returns the definition type of the queue itself.
	 */
	public static int getQueueDefinitionType(Object mqQueue, String qName) {
		QueueVO queueVO = QueueRepository.getQueueVO(mqQueue, qName);
		return queueVO.getQueueDefinitionType();
	}

	/**
	 * Same repository lookup; returns the queue's own type.
	 */
	public static int getQueueType(Object mqQueue, String qName) {
		QueueVO queueVO = QueueRepository.getQueueVO(mqQueue, qName);
		return queueVO.getQueueType();
	}

	/**
	 * Passes a null queue name, so the lookup uses only the queue object.
	 */
	public static String getQueueManagerName(Object mqQueue) {
		QueueVO queueVO = QueueRepository.getQueueVO(mqQueue, null);
		return queueVO.getQmName();
	}

	/**
	 * Chooses one repository lookup in priority order: a non-null properties table wins, then the
	 * queue object, then the queue manager together with the name. If props, the queue and the
	 * manager are all null, it returns null. Example: a caller holding a table from
	 * getJMSPropertiesObject reaches the first branch even when mqQueue is null.
	 */
	public static QueueVO getQueueVO(Object mqQueue, Object mqQueueManager,
			String queueName, Hashtable props) {
		MQPPLog.getLogger().debug(kModule,
				new StringBuilder(CLASS_NAME).append(
						"getQueueVO(mqQueue, mqQueueManager, queueName, props) entry").toString());
		QueueVO queueVO = null;
		if (props != null) {
			queueVO = QueueRepository.getQueueVO(mqQueue, queueName, props);
		} else if (mqQueue != null) {
			queueVO = QueueRepository.getQueueVO(mqQueue, queueName);
		} else if (mqQueueManager != null) {
			queueVO = QueueManagerRepository.getQueueVO(mqQueueManager,
					queueName);
		}
		MQPPLog.getLogger()
				.debug(
						kModule,
						new StringBuilder(CLASS_NAME).append(
								"getQueueVO(mqQueue, mqQueueManager, queueName, props) queueVO ").append(
								queueVO).toString());
		MQPPLog.getLogger().debug(kModule,
				new StringBuilder(CLASS_NAME).append(
						"getQueueVO(mqQueue, mqQueueManager, queueName, props) exit").toString());
		return queueVO;
	}

	/**
	 * Reads the queue manager that owns an MQ queue through one of two field handles. The v6
	 * handle is used only when the exact class is the v6 internal MQQueue; every other class uses
	 * the standard handle. Returns null for a null queue or on failure.
	 */
	public static Object getQueueManager(Object mqQueue) {
		MQPPLog.getLogger().debug(kModule,
				new StringBuilder(CLASS_NAME).append(
						"getQueueManager(mqQueue) entry").toString());
		Object qm = null;
		if (mqQueue == null)
			return qm;
		try {
			if (mqQueue.getClass().getName().equals("com.ibm.msg.client.wmq.v6.base.internal.MQQueue")) {
				qm = fMQQueue6_mgr.get(mqQueue);
			} else {
				qm = fMQQueue_mgr.get(mqQueue);
			}
		} catch (Exception e) {
			MQPPLog.getLogger().debug(kModule,
					new StringBuilder(CLASS_NAME).append(
							"getQueueManager(mqQueue) ").toString(), e);
		}
		MQPPLog.getLogger().debug(kModule,
				new StringBuilder(CLASS_NAME).append(
						"getQueueManager(mqQueue) qm ").append(qm).toString());
		MQPPLog.getLogger().debug(kModule,
				new StringBuilder(CLASS_NAME).append(
						"getQueueManager(mqQueue) exit").toString());
		return qm;
	}

	/**
	 * Returns the queue manager name through the QMRepository cache. Nothing is caught here, so in
	 * getDistributionListQueueManagerName a null QMVO or lookup error lands in that method's
	 * catch.
	 */
	public static String getQMName(Object mqQueueManager) {
		QMVO qmVO = QMRepository.getQMVO(mqQueueManager);
		return qmVO.getQMName();
	}

	/**
	 * Reads the managed-object name field and trims it. A null name makes trim throw, which is
	 * logged and returns null, as a null queue does.
	 */
	public static String getQueueName(Object mqQueue) {
		MQPPLog.getLogger().debug(kModule,
				new StringBuilder(CLASS_NAME).append(
						"getQueueName(mqQueue) entry").toString());
		String qName = null;
		if (mqQueue == null)
			return qName;
		try {
			if (mqQueue.getClass().getName().equals("com.ibm.msg.client.wmq.v6.base.internal.MQQueue")) {
				qName = ((String) fMQManagedObject6_name.get(mqQueue)).trim();
			} else {
				qName = ((String) fMQManagedObject_name.get(mqQueue)).trim();
			}

		} catch (Exception e) {
			MQPPLog.getLogger().debug(kModule,
					new StringBuilder(CLASS_NAME).append(
							"getQueueName(mqQueue) ").toString(), e);
		}
		MQPPLog.getLogger().debug(kModule,
				new StringBuilder(CLASS_NAME).append(
						"getQueueName(mqQueue) qName ").append(qName).toString());
		MQPPLog.getLogger().debug(kModule,
				new StringBuilder(CLASS_NAME).append(
						"getQueueName(mqQueue) exit").toString());
		return qName;
	}

	/**
	 * Builds a new non-persistent, string-format MQ message that records a traced put, which
	 * putDummyMessage then writes to the activity queue. The correlation ID of the new message is
	 * objMessageID when given, else the original's message ID. User ID, expiry and put time are
	 * read from the original, and the v6 flag selects which message class and handles build the
	 * record.
	 */
	public static Object createDummyMessage(QueueVO queueVO, Object mqMessage,
			Object objMessageID) {
		MQPPLog.getLogger().debug(
				kModule,
				new StringBuilder(CLASS_NAME).append(
						"createDummyMessage(queueVO, mqMessage, objMessageID) entry").toString());
		Object dummyMQMessage = null;
		Object arrMessageId = objMessageID;
		String sUserId = "";
		long lPutDateTime = 0L;
		int expiryTime = -1;
		boolean mqv6Message = false;

		// MQClassLoaderUtil.initialize receives the original message's class loader before any
		// inherited handle is used below.
		MQClassLoaderUtil.initialize(mqMessage.getClass().getClassLoader());

		try {
			
				Class mqMessageClass = mqMessage.getClass();
				// Same one-level class climb as getMQCorrelationID. If no branch matches, the v6
				// flag stays false and the fields keep their defaults (empty user, expiry -1, time
				// 0). A standard message is still built, with a null correlation ID when
				// objMessageID is null.
				if (mqMessageClass.getName().equals("com.ibm.mq.MQMessage")
						|| mqMessageClass.getSuperclass().getName().equals("com.ibm.mq.MQMsg2")
						|| mqMessageClass.getName().equals("com.ibm.msg.client.wmq.v6.base.internal.MQMessage")
						|| mqMessageClass.getSuperclass().getName().equals(
								"com.ibm.msg.client.wmq.v6.base.internal.MQMsg2")) {
					mqMessageClass = mqMessageClass.getSuperclass();
				}
				if (mqMessageClass.getName().equals("com.ibm.mq.MQMsg2")) {
					if (arrMessageId == null) {
						arrMessageId = mMQMsg2_getMessageId.invoke(mqMessage);
					}
					// trim runs on the user ID, so a null user ID throws; the catch logs it and
					// dummyMQMessage stays null.
					sUserId = ((String) mMQMsg2_getUserId.invoke(mqMessage))
							.trim();
					expiryTime = ((Integer) mMQMsg2_getExpiry.invoke(mqMessage))
							.intValue();
					lPutDateTime = ((Long) mMQMsg2_getPutTimeMillis
							.invoke(mqMessage)).longValue();
				} else if (mqMessageClass.getName().equals("com.ibm.mq.MQMD")) {
					if (arrMessageId == null) {
						arrMessageId = fMQMD_messageId.get(mqMessage);
					}
					sUserId = ((String) fMQMD_userId.get(mqMessage)).trim();
					expiryTime = fMQMD_expiry.getInt(mqMessage);
					// The descriptor holds the put time as a GregorianCalendar, converted here to
					// epoch milliseconds to match the MQMsg2 branches.
					lPutDateTime = ((GregorianCalendar) fMQMD_putDateTime.get(mqMessage))
							.getTimeInMillis();
				} else if (mqMessageClass.getName().equals("com.ibm.msg.client.wmq.v6.base.internal.MQMsg2")) {
					mqv6Message = true;
					if (arrMessageId == null) {
						arrMessageId = mMQMsg26_getMessageId.invoke(mqMessage);
					}
					sUserId = ((String) mMQMsg26_getUserId.invoke(mqMessage))
							.trim();
					expiryTime = ((Integer) mMQMsg26_getExpiry
							.invoke(mqMessage)).intValue();
					lPutDateTime = ((Long) mMQMsg26_getPutTimeMillis
							.invoke(mqMessage)).longValue();
				} else if (mqMessageClass.getName().equals("com.ibm.msg.client.wmq.v6.base.internal.MQMD")) {
					mqv6Message = true;
					if (arrMessageId == null) {
						arrMessageId = fMQMD6_messageId.get(mqMessage);
					}
					sUserId = ((String) fMQMD6_userId.get(mqMessage)).trim();
					expiryTime = fMQMD6_expiry.getInt(mqMessage);
					lPutDateTime = ((GregorianCalendar) fMQMD6_putDateTime
							.get(mqMessage)).getTimeInMillis();
				}
			
			// The format is five letters padded with three spaces to eight characters. The body is
			// one string of NAME=value pairs joined by ||. Example with queue manager QM1, queue
			// Q1, user app, expiry 300 and put time 1000:
			// APPLICATION_NAME=...||PUT_DATE_TIME=1000||QUEUE_MANAGER_NAME=QM1||QUEUE_NAME=Q1||USER_ID=app||MESSAGE_EXPIRY=300.
			if (mqv6Message) {
				dummyMQMessage = CLS_MQMessage6.newInstance();
				fMQMD6_correlationId.set(dummyMQMessage, arrMessageId);
				fMQMD6_persistence.setInt(dummyMQMessage, 0);
				fMQMD6_format.set(dummyMQMessage, "MQSTR   ");
				mMQMessage6_writeString
						.invoke(
								dummyMQMessage,
								new Object[] {
										new StringBuilder(
												"APPLICATION_NAME=CA_WILY_MQPP||PUT_DATE_TIME=")
										.append(
												convertTimeinMillisToGMT(lPutDateTime))
										.append("||").append(
												"QUEUE_MANAGER_NAME").append(
												"=").append(
												queueVO.getQmName()).append(
												"||").append(
												"QUEUE_NAME").append(
												"=").append(
												queueVO.getQueueName())
										.append("||").append(
												"USER_ID").append("=").append(
												sUserId).append("||").append(
												"MESSAGE_EXPIRY").append("=")
										.append(String.valueOf(expiryTime))
										.toString() });

			} else {
				// If filling the new message fails after newInstance, the partly built object is
				// still in dummyMQMessage and is returned.
				dummyMQMessage = CLS_MQMessage.newInstance();
				fMQMD_correlationId.set(dummyMQMessage, arrMessageId);
				fMQMD_persistence.setInt(dummyMQMessage, 0);
				fMQMD_format.set(dummyMQMessage, "MQSTR   ");
				mMQMessage_writeString
						.invoke(
								dummyMQMessage,
								new Object[] {
										new StringBuilder(
												"APPLICATION_NAME=CA_WILY_MQPP||PUT_DATE_TIME=")
										.append(
												convertTimeinMillisToGMT(lPutDateTime))
										.append("||").append(
												"QUEUE_MANAGER_NAME").append(
												"=").append(
												queueVO.getQmName()).append(
												"||").append(
												"QUEUE_NAME").append(
												"=").append(
												queueVO.getQueueName())
										.append("||").append(
												"USER_ID").append("=").append(
												sUserId).append("||").append(
												"MESSAGE_EXPIRY").append("=")
										.append(String.valueOf(expiryTime))
										.toString() });
			}
		} catch (Exception e) {
			MQPPLog.getLogger().debug(
					kModule,
					new StringBuilder(CLASS_NAME).append(
							"createDummyMessage(queueVO, mqMessage, objMessageID) ").toString(), e);
		}
		MQPPLog.getLogger().debug(
				kModule,
				new StringBuilder(CLASS_NAME).append(
						"createDummyMessage(queueVO, mqMessage, objMessageID) dummyMQMessage ").append(
						dummyMQMessage).toString());
		MQPPLog.getLogger().debug(
				kModule,
				new StringBuilder(CLASS_NAME).append(
						"createDummyMessage(queueVO, mqMessage, objMessageID) exit").toString());
		return dummyMQMessage;
	}

	/**
	 * Writes a record from createDummyMessage to the activity queue of the given queue manager. On
	 * first use the queue is opened with options 8240 and cached in qmActivityQueues. A null
	 * message is skipped. If opening fails, null is cached, the put throws and is logged, and the
	 * next call sees null and tries to open again.
	 */
	public static void putDummyMessage(Object mqQueueManager, Object dummyMQMessage) {
		MQPPLog.getLogger().debug(
				kModule,
				new StringBuilder(CLASS_NAME).append(
						"putDummyMessage(mqQueueManager, dummyMQMessage) entry").toString());
		if (dummyMQMessage == null) {
			MQPPLog.getLogger().debug(
					kModule,
					new StringBuilder(CLASS_NAME).append(
							"putDummyMessage(mqQueueManager, dummyMQMessage) Input dummy MQ message is NULL").toString());
			return;
		}
		Object activityQueue = qmActivityQueues.get(mqQueueManager);
		try {
			if (activityQueue == null) {
				activityQueue = accessQueueOnQueueManager(mqQueueManager, "SYSTEM.ADMIN.ACTIVITY.QUEUE", 8240);
				qmActivityQueues.put(mqQueueManager, activityQueue);
			}
			// The v6 put handle is used only when the cached queue's exact class is the v6
			// internal MQQueue.
			if (activityQueue.getClass().getName().equals("com.ibm.msg.client.wmq.v6.base.internal.MQQueue")) {
				mMQQueue6_put.invoke(activityQueue, dummyMQMessage);
			} else {
				mMQQueue_put.invoke(activityQueue, dummyMQMessage);
			}
		} catch (Exception e) {
			MQPPLog.getLogger().debug(
					kModule,
					new StringBuilder(CLASS_NAME).append(
							"putDummyMessage(mqQueueManager, dummyMQMessage) ").toString(), e);
		}
		MQPPLog.getLogger().debug(
				kModule,
				new StringBuilder(CLASS_NAME).append(
						"putDummyMessage(mqQueueManager, dummyMQMessage) exit").toString());
	}
	
	/**
	 * JMS counterpart of createDummyMessage. It reads the original's message ID and timestamp,
	 * creates a text message on the given session, sets that ID as the new message's correlation
	 * ID and sets delivery mode 1. The text has the same NAME=value||... layout but no user ID.
	 * Handles are initialized from the thread's context class loader, not the message's.
	 * jmsMessage must be non-null.
	 */
	public static Object createDummyJMSMessage(QueueVO queueVO, Object jmsMessage, Object jmsSessionObject, long timeToLive) {
		MQPPLog.getLogger().debug(kModule, 
				new StringBuilder(CLASS_NAME).append("createDummyMessage(queueVO, jmsMessage, jmsSessionObject, timeToLive) entry").toString());
		Object dummyJMSMessage = null;
		Object jmsMessageId = null;
		long lPutDateTime = 0L;
		MQClassLoaderUtil.initialize(Thread.currentThread().getContextClassLoader());
		try {
			Class jmsMessageClass = jmsMessage.getClass();
			String jmsMessageClassName = jmsMessageClass.getName();
			String jmsMessageSuperClassName = jmsMessageClass.getSuperclass().getName();
			String jmsMessageSuper2ClassName = jmsMessageClass.getSuperclass() == Object.class ? "" : jmsMessageClass.getSuperclass().getSuperclass().getName();
			if (jmsMessageClassName.equals("com.ibm.jms.JMSMessage") 
					|| jmsMessageSuperClassName.equals("com.ibm.jms.JMSMessage")
					|| jmsMessageSuper2ClassName.equals("com.ibm.jms.JMSMessage")) {
				jmsMessageId = (String) mJMSMessage_getJMSMessageID.invoke(jmsMessage);
				lPutDateTime = ((Long) mJMSMessage_getJMSTimestamp.invoke(jmsMessage)).longValue();
			} else if (jmsMessageClassName.equals("com.ibm.msg.client.jms.internal.JmsMessageImpl") 
					|| jmsMessageSuperClassName.equals("com.ibm.msg.client.jms.internal.JmsMessageImpl")
					|| jmsMessageSuper2ClassName.equals("com.ibm.msg.client.jms.internal.JmsMessageImpl")) {
				jmsMessageId = (String) mJmsMessageImpl_getJMSMessageID.invoke(jmsMessage);
				lPutDateTime = ((Long) mJmsMessageImpl_getJMSTimestamp.invoke(jmsMessage)).longValue();
			} else {
				Method mMessage_getJMSMessageID = jmsMessageClass.getMethod("getJMSMessageID");
				jmsMessageId = (String) mMessage_getJMSMessageID.invoke(jmsMessage);
				Method mMessage_getJMSTimestamp = jmsMessageClass.getMethod("getJMSTimestamp");
				lPutDateTime = ((Long) mMessage_getJMSTimestamp.invoke(jmsMessage)).longValue();
			}
			// timeToLive is rescaled by integer division after adding 100: 5000 becomes 51, 150
			// becomes 2 and 1 becomes 1, while zero or negative becomes -1. Only the text uses
			// this value; sendDummyMessage receives its own timeToLive.
			if (timeToLive <= 0) {
				timeToLive = -1L;
			} else {
				timeToLive = (timeToLive + 100)/100;
			}
			// A null session or one of another class makes invoke throw; the catch logs it and
			// null is returned.
			dummyJMSMessage = mJmsSessionImpl_createTextMessage.invoke(jmsSessionObject);
			mJmsMessageImpl_setJMSCorrelationID.invoke(dummyJMSMessage, jmsMessageId);
			mJmsMessageImpl_setJMSDeliveryMode.invoke(dummyJMSMessage, new Integer(1));
			mJmsTextMessageImpl_setText.invoke(dummyJMSMessage, new StringBuilder("APPLICATION_NAME=CA_WILY_MQPP||PUT_DATE_TIME=")
			.append(convertTimeinMillisToGMT(lPutDateTime)).append("||").append("QUEUE_MANAGER_NAME").append("=")
			.append(queueVO.getQmName()).append("||").append("QUEUE_NAME").append("=").append(queueVO.getQueueName())
			.append("||").append("MESSAGE_EXPIRY").append("=").append(String.valueOf(timeToLive)).toString());
		} catch (Exception e) {
			MQPPLog.getLogger().debug(kModule, 
					new StringBuilder(CLASS_NAME).append("createDummyMessage(queueVO, jmsMessage, jmsSessionObject, timeToLive) ").toString(), e);
		}
			
		MQPPLog.getLogger().debug(kModule, 
				new StringBuilder(CLASS_NAME).append("createDummyMessage(queueVO, jmsMessage, jmsSessionObject, timeToLive) exit").toString());
		return dummyJMSMessage;
	}
	
	/**
	 * Sends a record from createDummyJMSMessage to the activity queue through a producer cached
	 * per session, created on first use by createMessageProducer. The arguments follow the JMS
	 * send order of message, delivery mode, priority and time to live, here mode 1 and priority 4.
	 * A null message is skipped. A failed producer creation caches null and is retried on the next
	 * call.
	 */
	public static void sendDummyMessage(Object jmsSession, Object dummyJMSMessage, long timeToLive) {
		MQPPLog.getLogger().debug(
				kModule,
				new StringBuilder(CLASS_NAME).append(
						"sendDummyMessage(jmsMessageProducer, dummyJMSMessage, timeToLive) entry").toString());
		if (dummyJMSMessage == null) {
			MQPPLog.getLogger().debug(
					kModule,
					new StringBuilder(CLASS_NAME).append(
							"sendDummyMessage(jmsMessageProducer, dummyJMSMessage, timeToLive) Input dummy JMS message is NULL").toString());
			return;
		}
		Object activityMessageProducer = sessionMessageProducers.get(jmsSession); 
		try {
			if (activityMessageProducer == null) {
				activityMessageProducer = createMessageProducer(jmsSession, "SYSTEM.ADMIN.ACTIVITY.QUEUE");
				sessionMessageProducers.put(jmsSession, activityMessageProducer);
			}
			mJmsMessageProducerImpl_send.invoke(activityMessageProducer, new Object[] {dummyJMSMessage, new Integer(1),
					new Integer(4), new Long(timeToLive)});
		} catch (Exception e) {
			MQPPLog.getLogger().debug(
					kModule,
					new StringBuilder(CLASS_NAME).append(
							"sendDummyMessage(jmsMessageProducer, dummyJMSMessage, timeToLive) ").toString(), e);
		}
		MQPPLog.getLogger().debug(
				kModule,
				new StringBuilder(CLASS_NAME).append(
						"sendDummyMessage(jmsMessageProducer, dummyJMSMessage, timeToLive) exit").toString());
	}
	
	
	/**
	 * Opens a queue by name on a queue manager with the given open options. The v6 handle is used
	 * when the manager's exact class is the v6 internal one. Returns null on failure; a null
	 * manager throws inside the try and also returns null.
	 */
	public static Object accessQueueOnQueueManager(Object mqQueueManager, String qName, int openOptions) {
		MQPPLog.getLogger().debug(kModule,
				new StringBuilder(CLASS_NAME).append("accessQueueOnQueueManager(mqQueueManager, qName, openOptions) entry").toString());
		Object queue = null;
		try {
			if(mqQueueManager.getClass().getName().equals("com.ibm.msg.client.wmq.v6.base.internal.MQQueueManager")) {
				queue = mMQQueueManager6_accessQueue.invoke(mqQueueManager, new Object[] {qName, new Integer(openOptions)});
			} else {
				queue = mMQQueueManager_accessQueue.invoke(mqQueueManager, new Object[] {qName, new Integer(openOptions)});
			}
		} catch (Exception e) {
			MQPPLog.getLogger().debug(kModule,
					new StringBuilder(CLASS_NAME).append("accessQueueOnQueueManager(mqQueueManager, qName, openOptions) ").toString(), e);
		}
		MQPPLog.getLogger().debug(kModule,
				new StringBuilder(CLASS_NAME).append("accessQueueOnQueueManager(mqQueueManager, qName, openOptions) queue ").append(queue)
						.toString());
		MQPPLog.getLogger().debug(kModule,
				new StringBuilder(CLASS_NAME).append("accessQueueOnQueueManager(mqQueueManager, qName, openOptions) exit").toString());
		return queue;
	}
	
	/**
	 * Creates a JMS queue for the name on the session, then a producer for that queue, both
	 * through session handles. If either step fails, the result is null.
	 */
	public static Object createMessageProducer(Object jmsSession, String qName) {
		MQPPLog.getLogger().debug(kModule,
				new StringBuilder(CLASS_NAME).append("createMessageProducer(jmsSession, qName) entry").toString());
		Object messageProducer = null;
		try {
			Object jmsQueue = mJmsSessionImpl_createQueue.invoke(jmsSession, qName);
			messageProducer = mJmsSessionImpl_createProducer.invoke(jmsSession, jmsQueue);
		} catch (Exception e) {
			MQPPLog.getLogger().debug(kModule,
					new StringBuilder(CLASS_NAME).append("createMessageProducer(jmsSession, qName) ").toString(), e);
		}
		MQPPLog.getLogger().debug(kModule,
				new StringBuilder(CLASS_NAME).append("createMessageProducer(jmsSession, qName) exit").toString());
		return messageProducer;
	}

	/**
	 * Opens a named queue with option 32 on a queue manager. The first argument may be a queue
	 * manager itself (three exact class names) or a queue, whose manager is found with
	 * getQueueManager. Returns null for a null object, a null or blank name, an unresolved manager
	 * or a failed open.
	 */
	public static Object createTemporaryQueue(Object mqObject, String queueName) {
		MQPPLog.getLogger().debug(kModule, new StringBuilder(CLASS_NAME).append(
				"createTemporaryQueue(mqObject, queueName) entry for Queue : ").append(queueName).toString());
		if(mqObject == null || queueName == null || queueName.trim().length() == 0) {
			return null;
		}
		Object mqQueue = null;
		Object queueManagerObject = null;
		String mqObjectClassName = mqObject.getClass().getName();
		if (mqObjectClassName.equals("com.ibm.mq.MQQueueManager")
				|| mqObjectClassName.equals("com.ibm.mq.MQSPIQueueManager")
				|| mqObjectClassName.equals("com.ibm.msg.client.wmq.v6.base.internal.MQQueueManager")) {
			queueManagerObject = mqObject;
		} else {
			queueManagerObject = getQueueManager(mqObject);
		}
		if (queueManagerObject != null) {
			Class mqQueueManagerClass = queueManagerObject.getClass();
			try {
				if (mqQueueManagerClass.getName().equals("com.ibm.msg.client.wmq.v6.base.internal.MQQueueManager")) {
					mqQueue = mMQQueueManager6_accessQueue.invoke(queueManagerObject,
							new Object[] { queueName, new Integer(32) });
				} else {
					mqQueue = mMQQueueManager_accessQueue.invoke(queueManagerObject,
							new Object[] { queueName, new Integer(32) });
				}
			} catch (Exception e) {
				MQPPLog.getLogger().debug(kModule, new StringBuilder(CLASS_NAME).append(
						"createTemporaryQueue(mqObject, queueName) ").toString(), e);
			}
		}
		MQPPLog.getLogger().debug(kModule, new StringBuilder(CLASS_NAME).append(
				"createTemporaryQueue(mqObject, queueName) mqQueue ").append(mqQueue).toString());
		MQPPLog.getLogger().debug(kModule, new StringBuilder(CLASS_NAME).append(
				"createTemporaryQueue(mqObject, queueName) exit").toString());
		return mqQueue;
	}
	
	/**
	 * Closes a queue with the v6 or standard handle, chosen by exact class name. Null is ignored
	 * and a failed close is only logged, so closeActivityQueues continues with the remaining
	 * queues.
	 */
	public static void closeQueue(Object mqQueue) {
		MQPPLog.getLogger().debug(kModule, new StringBuilder(CLASS_NAME).append("closeQueue(mqQueue) entry").toString());
		if (mqQueue != null) {
			try {
				if (mqQueue.getClass().getName().equals("com.ibm.msg.client.wmq.v6.base.internal.MQQueue")) {
					mMQQueue6_close.invoke(mqQueue);
				} else {
					mMQQueue_close.invoke(mqQueue);
				}
			} catch (Exception e) {
				MQPPLog.getLogger().debug(kModule,
						new StringBuilder(CLASS_NAME).append("closeQueue(mqQueue) ").toString(), e);
			}
		}
		MQPPLog.getLogger().debug(kModule, new StringBuilder(CLASS_NAME).append("closeQueue(mqQueue) exit").toString());
	}
	
	/**
	 * Closes a producer through the cached JMS producer handle. Null is ignored and failures are
	 * only logged, so closeSessionMessageProducers continues with the remaining producers.
	 */
	public static void closeMessageProducer(Object messageProducer) {
		MQPPLog.getLogger().debug(kModule, new StringBuilder(CLASS_NAME).append("closeMessageProducer(messageProducer) entry").toString());
		if (messageProducer != null) {
			try {
				mJmsMessageProducerImpl_close.invoke(messageProducer);
			} catch (Exception e) {
				MQPPLog.getLogger().debug(kModule,
						new StringBuilder(CLASS_NAME).append("closeMessageProducer(messageProducer) ").toString(), e);
			}
		}
		MQPPLog.getLogger().debug(kModule, new StringBuilder(CLASS_NAME).append("closeMessageProducer(messageProducer) exit").toString());
	}

	/**
	 * ORs a flag into the options field of put-message options; for example, options 0x2 become
	 * 0x402. A second call changes nothing because the bit is already set. A null argument throws
	 * inside the try and is logged.
	 */
	public static void updatePutMessageOptionsContext(Object mqPutMessageOptions) {
		MQPPLog.getLogger().debug(
				kModule,
				new StringBuilder(CLASS_NAME).append(
						"updatePutMessageOptionsContext(mqPutMessageOptions) entry").toString());
		try {
			if (mqPutMessageOptions.getClass().getName().equals("com.ibm.msg.client.wmq.v6.base.internal.MQPutMessageOptions")) {
				int options = fMQPutMessageOptions6_options.getInt(mqPutMessageOptions);
				// Bitwise OR with MQPMO_SET_IDENTITY_CONTEXT (0x400)
				fMQPutMessageOptions6_options.setInt(mqPutMessageOptions, options | 0x400);
			} else {
				int options = fMQPutMessageOptions_options.getInt(mqPutMessageOptions);
				// Bitwise OR with MQPMO_SET_IDENTITY_CONTEXT (0x400)
				fMQPutMessageOptions_options.setInt(mqPutMessageOptions, options | 0x400);
			}
		} catch (Exception e) {
			MQPPLog.getLogger().debug(
					kModule,
					new StringBuilder(CLASS_NAME).append(
							"updatePutMessageOptionsContext(mqPutMessageOptions) ").toString(), e);
		}
		MQPPLog.getLogger().debug(
				kModule,
				new StringBuilder(CLASS_NAME).append(
						"updatePutMessageOptionsContext(mqPutMessageOptions) exit").toString());
	}
	
	/**
	 * Sets both record-field bits 0x01 and 0x02 and, when either was missing, also sets option
	 * 0x40. Example: recordFields 0x01 with options 0x0 become 0x03 and 0x40. When recordFields is
	 * already 0x03, both fields are left untouched even if 0x40 is clear.
	 */
	public static void updatePutMessageOptions(Object mqPutMessageOptions) {
		MQPPLog.getLogger().debug(
				kModule,
				new StringBuilder(CLASS_NAME).append(
						"updatePutMessageOptions(mqPutMessageOptions) entry").toString());
		// This bare getClass call throws NullPointerException for a null argument before the try,
		// so the exception reaches the caller instead of being logged.
		mqPutMessageOptions.getClass();
		try {
			if (mqPutMessageOptions.getClass().getName().equals("com.ibm.msg.client.wmq.v6.base.internal.MQPutMessageOptions")) {
				int recordFields = fMQPutMessageOptions6_recordFields.getInt(mqPutMessageOptions);
				int options = fMQPutMessageOptions6_options.getInt(mqPutMessageOptions);
				if ((recordFields & 0x01) == 0 || (recordFields & 0x02) == 0) {
					// Bitwise OR with the MQPMRF_MSG_ID and MQPMRF_CORREL_ID flags into the pmo.RecordFields property
					fMQPutMessageOptions6_recordFields.setInt(mqPutMessageOptions, recordFields | 0x01 | 0x02);
					if ((options & 0x40) == 0) {
						// Bitwise OR with MQPMO_NEW_MSG_ID 0x40
						fMQPutMessageOptions6_options.setInt(mqPutMessageOptions, options | 0x40);
					}
				}
			} else {
				int recordFields = fMQPutMessageOptions_recordFields.getInt(mqPutMessageOptions);
				int options = fMQPutMessageOptions_options.getInt(mqPutMessageOptions);
				if ((recordFields & 0x01) == 0 || (recordFields & 0x02) == 0) {
					// Bitwise OR with the MQPMRF_MSG_ID and MQPMRF_CORREL_ID flags into the pmo.RecordFields property
					fMQPutMessageOptions_recordFields.setInt(mqPutMessageOptions, recordFields | 0x01 | 0x02);
					if ((options & 0x40) == 0) {
						// Bitwise OR with MQPMO_NEW_MSG_ID 0x40
						fMQPutMessageOptions_options.setInt(mqPutMessageOptions, options | 0x40);
					}
				}
			}
		} catch (Exception e) {
			MQPPLog.getLogger().debug(
					kModule,
					new StringBuilder(CLASS_NAME).append(
							"updatePutMessageOptions(mqPutMessageOptions) ").toString(), e);
		}
		MQPPLog.getLogger().debug(
				kModule,
				new StringBuilder(CLASS_NAME).append(
						"updatePutMessageOptions(mqPutMessageOptions) exit").toString());
	}
	
	/**
	 * Returns the queue manager of a distribution list. A cached VO supplies it when present;
	 * otherwise the list's manager field is read and stored in distributionListObjects. A failed
	 * read is logged and returns null. A read that yields null is stored and read again on the
	 * next call.
	 */
	public static Object getDistributionListQueueManager(Object mqDistributionList) {
		MQPPLog.getLogger().debug(kModule,
				new StringBuilder(CLASS_NAME).append("getDistributionListQueueManager(mqDistributionList) entry").toString());
		Object qm = null;
		MQDistributionListVO mqDistributionListVO = (MQDistributionListVO) distributionListObjects.get(mqDistributionList);
		if(mqDistributionListVO != null){
			qm = mqDistributionListVO.getQueueManager();
		} else {
			// A fresh VO is created when the list is not cached yet; it is stored only after the
			// field read below.
			mqDistributionListVO = new MQDistributionListVO();
		}
		try {
			if(qm == null) {
				qm = fMQDistributionList_mgr.get(mqDistributionList);
				mqDistributionListVO.setQueueManager(qm);
				distributionListObjects.put(mqDistributionList, mqDistributionListVO);
			}
		} catch (Exception e) {
			MQPPLog.getLogger().debug(kModule,
					new StringBuilder(CLASS_NAME).append("getDistributionListQueueManager(mqDistributionList) ").toString(), e);
		}
		MQPPLog.getLogger().debug(
				kModule,
				new StringBuilder(CLASS_NAME)
						.append("getDistributionListQueueManager(mqDistributionList) qm ").append(qm).toString());
		MQPPLog.getLogger().debug(
				kModule,
				new StringBuilder(CLASS_NAME)
						.append("getDistributionListQueueManager(mqDistributionList) exit").toString());
		return qm;
	}

	/**
	 * Returns and caches the queue manager name of a distribution list. When the cached name is
	 * null or blank, the manager comes from getDistributionListQueueManager and the name from
	 * getQMName. When no entry existed, the VO put here replaces the one that inner call stored
	 * and carries only the name. A later getDistributionListQueueManager therefore reads the field
	 * again into this VO.
	 */
	public static String getDistributionListQueueManagerName(
			Object mqDistributionList) {
		MQPPLog.getLogger().debug(
				kModule,
				new StringBuilder(CLASS_NAME).append(
						"getDistributionListQueueManagerName(mqDistributionList) entry").toString());
		String qmName = null;
		MQDistributionListVO mqDistributionListVO = (MQDistributionListVO) distributionListObjects.get(mqDistributionList);
		if(mqDistributionListVO != null) {
			qmName = mqDistributionListVO.getQueueManagerName();
		} else {
			mqDistributionListVO = new MQDistributionListVO();
		}
		try {
			if (qmName == null || qmName.trim().length() == 0) {
				Object mqQueueManager = getDistributionListQueueManager(mqDistributionList);
				qmName = getQMName(mqQueueManager);
				mqDistributionListVO.setQueueManagerName(qmName);
				distributionListObjects.put(mqDistributionList, mqDistributionListVO);
			}
		} catch (Exception e) {
			MQPPLog.getLogger().debug(
					kModule,
					new StringBuilder(CLASS_NAME).append(
							"getDistributionListQueueManagerName(mqDistributionList) ").toString(), e);
		}
		MQPPLog.getLogger().debug(
				kModule,
				new StringBuilder(CLASS_NAME).append(
						"getDistributionListQueueManagerName(mqDistributionList) qmName ").append(qmName).toString());
		MQPPLog.getLogger().debug(
				kModule,
				new StringBuilder(CLASS_NAME).append(
						"getDistributionListQueueManagerName(mqDistributionList) exit").toString());
		return qmName;
	}    
	
	/**
	 * Builds one entry per distribution list item, in item order, using
	 * getDistributionListItemQueueVO. An item on another queue manager or without a queue name
	 * contributes null, so the list keeps one slot per item unless an exception ends the loop
	 * early.
	 */
	public static List getDistributionListQueueVOs(Object mqDistributionList) {
		MQPPLog.getLogger().debug(kModule,
				new StringBuilder(CLASS_NAME).append("getDistributionListQueueVOs(mqDistributionList) entry").toString());
		// The list is created before the try, so a failed read still returns an empty list rather
		// than null.
		List distributionQueueVOs = new ArrayList();
		try {
			Object[] items = getDistributionListItems(mqDistributionList);
			Object distributionListQM = getDistributionListQueueManager(mqDistributionList);
			String distributionListQMName = getDistributionListQueueManagerName(mqDistributionList);
			QueueVO queueVO = null;
			if (items != null && items.length > 0) {
				for (int i = 0; i < items.length; i++) {
					queueVO = getDistributionListItemQueueVO(mqDistributionList, items[i], distributionListQM, distributionListQMName);
					distributionQueueVOs.add(queueVO);
				}
			}
		} catch (Exception e) {
			MQPPLog.getLogger().debug(kModule,
					new StringBuilder(CLASS_NAME).append("getDistributionListQueueVOs(mqDistributionList) ").toString(), e);
		}
		MQPPLog.getLogger().debug(
				kModule,
				new StringBuilder(CLASS_NAME).append("getDistributionListQueueVOs(mqDistributionList) distributionQueueVOs ")
						.append(distributionQueueVOs).toString());
		MQPPLog.getLogger().debug(
				kModule,
				new StringBuilder(CLASS_NAME).append("getDistributionListQueueVOs(mqDistributionList) exit").toString());
		return distributionQueueVOs;
	}

	/**
	 * Reads the list's items field as an Object array. Returns null on failure or when the field
	 * is null; callers check for null and for zero length.
	 */
	public static Object[] getDistributionListItems(Object mqDistributionList) {
		MQPPLog.getLogger().debug(kModule,
				new StringBuilder(CLASS_NAME).append("getDistributionListItems(mqDistributionList) entry").toString());
		Object[] items = null;
		try {			
			items = (Object[]) fMQDistributionList_items.get(mqDistributionList);
		} catch (Exception e) {
			MQPPLog.getLogger().debug(kModule,
					new StringBuilder(CLASS_NAME).append("getDistributionListItems(mqDistributionList) ").toString(), e);
		}
		MQPPLog.getLogger().debug(kModule,
				new StringBuilder(CLASS_NAME).append("getDistributionListItems(mqDistributionList) items ").append(items).toString());
		MQPPLog.getLogger().debug(kModule,
				new StringBuilder(CLASS_NAME).append("getDistributionListItems(mqDistributionList) exit").toString());
		return items;
	}
	
	/**
	 * Reads the item's queue name field directly and returns it untrimmed, or null on failure.
	 */
	public static String getDistributionItemQueueName(Object mqDistributionList, Object mqDistributionListItem) {
		MQPPLog.getLogger().debug(
				kModule,
				new StringBuilder(CLASS_NAME).append(
						"getDistributionItemQueueName(mqDistributionList, mqDistributionListItem) entry").toString());
		String queueName = null;
		try {
			queueName = (String) fMQDistributionListItem_queueName.get(mqDistributionListItem);
		} catch (Exception e) {
			MQPPLog.getLogger().debug(
					kModule,
					new StringBuilder(CLASS_NAME).append(
							"getDistributionItemQueueName(mqDistributionList, mqDistributionListItem) ").toString(), e);
		}
		MQPPLog.getLogger().debug(
				kModule,
				new StringBuilder(CLASS_NAME).append(
						"getDistributionItemQueueName(mqDistributionList, mqDistributionListItem) queueName ").append(queueName)
						.toString());
		MQPPLog.getLogger().debug(
				kModule,
				new StringBuilder(CLASS_NAME).append(
						"getDistributionItemQueueName(mqDistributionList, mqDistributionListItem) exit").toString());
		return queueName;
	}
	
	/**
	 * Uses the item's own queue manager name when it is non-blank; otherwise falls back to the
	 * list's queue manager name from getDistributionListQueueManagerName. The item's value is
	 * returned untrimmed.
	 */
	public static String getDistributionItemQueueManagerName(Object mqDistributionList, Object mqDistributionListItem) {
		MQPPLog.getLogger().debug(kModule, "MQTransactionTracerUtil.getDistributionItemQueueManagerName(mqDistributionList, mqDistributionListItem) entry");
		String qmName = null;
		try {
			qmName = (String) fMQDistributionListItem_queueManagerName.get(mqDistributionListItem);
			if(qmName == null || qmName.trim().length() == 0) {
				qmName = getDistributionListQueueManagerName(mqDistributionList);
			}
		} catch (Exception e) {
			MQPPLog.getLogger().debug(kModule,
					"MQTransactionTracerUtil.getDistributionItemQueueManagerName(mqDistributionList, mqDistributionListItem) ", e);
		}
		MQPPLog.getLogger().debug(
				kModule,
				new StringBuilder(CLASS_NAME).append(
						"getDistributionItemQueueManagerName(mqDistributionList, mqDistributionListItem) distributionItemQueueManagerName ")
						.append(qmName).toString());
		MQPPLog.getLogger().debug(kModule, "MQTransactionTracerUtil.getDistributionItemQueueManagerName(mqDistributionList, mqDistributionListItem) exit");
		return qmName;
	}
	
	/**
	 * Collects getDistributionItemMessageID for every item in order; null IDs stay in the list as
	 * null. Returns an empty list when the items cannot be read.
	 */
	public static List getDistributionListMessageIDs(Object mqDistributionList) {
		MQPPLog.getLogger().debug(kModule, "MQTransactionTracerUtil.getDistributionListMessageIDs(mqDistributionList) entry");
		List messageIDs = new ArrayList();
		Object[] items = getDistributionListItems(mqDistributionList);
		try {
			if(items != null && items.length != 0) {
				Object messageID = null;
				for(int i = 0; i < items.length; i++) {
					messageID = getDistributionItemMessageID(items[i]);
					messageIDs.add(messageID);
				}
			}
		} catch (Exception e) {
			MQPPLog.getLogger().debug(kModule,
					"MQTransactionTracerUtil.getDistributionListMessageIDs(mqDistributionList) ", e);
		}
		MQPPLog.getLogger().debug(kModule,
				new StringBuilder(CLASS_NAME).append("getDistributionListMessageIDs(mqDistributionList) messageIDs ").append(
						messageIDs).toString());
		MQPPLog.getLogger().debug(kModule,
				new StringBuilder(CLASS_NAME).append("getDistributionListMessageIDs(mqDistributionList) exit").toString());
		return messageIDs;

	}
	
	/**
	 * Reads the item's message ID through the message-tracker field handle. Returns the raw field
	 * object, not a hex string, or null on failure.
	 */
	public static Object getDistributionItemMessageID(Object mqDistributionListItem) {
		MQPPLog.getLogger().debug(kModule, "MQTransactionTracerUtil.getDistributionItemMessageID(mqDistributionListItem) entry");
		Object messageID = null;
		try {
			messageID = fMQMessageTracker_messageId.get(mqDistributionListItem);
		} catch (Exception e) {
			MQPPLog.getLogger().debug(kModule,
					"MQTransactionTracerUtil.getDistributionItemMessageID(mqDistributionListItem) ", e);
		}
		MQPPLog.getLogger().debug(
				kModule,
				new StringBuilder(CLASS_NAME).append(
						"getDistributionItemMessageID(mqDistributionListItem) messageID ").append(messageID).toString());
		MQPPLog.getLogger().debug(kModule, "MQTransactionTracerUtil.getDistributionItemMessageID(mqDistributionListItem) exit");
		return messageID;
	}
	
	/**
	 * Collects getDistributionItemCorrelationID for every item in order, keeping nulls. Returns an
	 * empty list when the items cannot be read.
	 */
	public static List getDistributionListCorrelationIDs(Object mqDistributionList) {
		MQPPLog.getLogger().debug(kModule, "MQTransactionTracerUtil.getDistributionListCorrelationIDs(mqDistributionList) entry");
		List correlationIDs = new ArrayList();
		Object[] items = getDistributionListItems(mqDistributionList);
		try {
			if(items != null && items.length != 0) {
				Object correlationID = null;
				for(int i = 0; i < items.length; i++) {
					correlationID = getDistributionItemCorrelationID(items[i]);
					correlationIDs.add(correlationID);
				}
			}
		} catch (Exception e) {
			MQPPLog.getLogger().debug(kModule,
					"MQTransactionTracerUtil.getDistributionListCorrelationIDs(mqDistributionList) ", e);
		}
		MQPPLog.getLogger().debug(kModule,
				new StringBuilder(CLASS_NAME).append("getDistributionListCorrelationIDs(mqDistributionList) correlationIDs ").append(
						correlationIDs).toString());
		MQPPLog.getLogger().debug(kModule, "MQTransactionTracerUtil.getDistributionListCorrelationIDs(mqDistributionList) exit");
		return correlationIDs;

	}
	
	/**
	 * Reads the item's correlation ID through the message-tracker field handle. Returns the raw
	 * field object, or null on failure.
	 */
	public static Object getDistributionItemCorrelationID(Object mqDistributionListItem) {
		MQPPLog.getLogger().debug(kModule, "MQTransactionTracerUtil.getDistributionItemCorrelationID(mqDistributionListItem) entry");
		Object correlationID = null;
		try {
			correlationID = fMQMessageTracker_correlationId.get(mqDistributionListItem);
		} catch (Exception e) {
			MQPPLog.getLogger().debug(kModule,
					"MQTransactionTracerUtil.getDistributionItemCorrelationID(mqDistributionListItem) ", e);
		}
		MQPPLog.getLogger().debug(
				kModule,
				new StringBuilder(CLASS_NAME).append(
						"getDistributionItemCorrelationID(mqDistributionListItem) correlationID ").append(
						correlationID).toString());
		MQPPLog.getLogger().debug(kModule, "MQTransactionTracerUtil.getDistributionItemCorrelationID(mqDistributionListItem) exit");
		return correlationID;
	}
	
	/**
	 * Returns a QueueVO only for items that resolve to the list's own queue manager. The item's
	 * manager name must be blank, or equal distributionListQMName ignoring case, with spaces
	 * trimmed only on the item side. Example: list manager QM1 matches item manager " qm1 ", while
	 * item manager QM2 gives null. The lookup uses the list's manager object.
	 */
	public static QueueVO getDistributionListItemQueueVO(Object mqDistributionList, 
														Object mqDistributionListItem, 
														Object distributionListQM,
														String distributionListQMName) {
		MQPPLog.getLogger().debug(
				kModule,
				new StringBuilder(CLASS_NAME)
						.append(
								"getDistributionListItemQueueVO(mqDistributionList, mqDistributionListItem, distributionListQM, distributionListQMName) entry").toString());
		QueueVO distributionItemQueueVO = null;
		try {
			String remoteQMName = getDistributionItemQueueManagerName(mqDistributionList, mqDistributionListItem);
			if (remoteQMName == null || remoteQMName.trim().length() == 0
					|| remoteQMName.trim().equalsIgnoreCase(distributionListQMName)) {
				String qName = getDistributionItemQueueName(mqDistributionList, mqDistributionListItem);
				if (qName != null && qName.trim().length() != 0) {					
					distributionItemQueueVO = QueueManagerRepository.getQueueVO(distributionListQM, qName);
				}
			}
		} catch (Exception e) {
			MQPPLog.getLogger().debug(
					kModule,
					new StringBuilder(CLASS_NAME).append(
							"getDistributionListItemQueueVO(mqDistributionList, mqDistributionListItem, distributionListQM, distributionListQMName) ").toString(),
					e);
		}
		MQPPLog.getLogger().debug(
				kModule,
				new StringBuilder(CLASS_NAME).append(
						"getDistributionListItemQueueVO(mqDistributionList, mqDistributionListItem, distributionListQM, distributionListQMName) distributionItemQueueVO ").append(
						distributionItemQueueVO).toString());
		MQPPLog.getLogger().debug(
				kModule,
				new StringBuilder(CLASS_NAME).append(
						"getDistributionListItemQueueVO(mqDistributionList, mqDistributionListItem, distributionListQM, distributionListQMName) exit").toString());
		return distributionItemQueueVO;
	}
	
	/**
	 * Releases all shared state in a fixed order: session producers are closed and cleared, then
	 * activity queues, then the distribution-list cache is emptied. Each close helper logs its own
	 * failures, so one failing close does not stop the rest.
	 */
	public static void clearAllObjects() {
		MQPPLog.getLogger().debug(kModule, "MQTransactionTracerUtil.clearAllObjects entry");
		try {
			closeSessionMessageProducers();
			closeActivityQueues();
			clearAllDistributionLists();
		} catch (Exception ex) {
			MQPPLog.getLogger().debug(kModule, ex.getMessage(), ex);
		}
		MQPPLog.getLogger().debug(kModule, "MQTransactionTracerUtil.clearAllObjects exit");
	}
	
	private static void clearAllDistributionLists() {
		MQPPLog.getLogger().debug(kModule, "MQTransactionTracerUtil.clearAllDistributionLists entry");
		distributionListObjects.clear();
		MQPPLog.getLogger().debug(kModule, "MQTransactionTracerUtil.clearAllDistributionLists exit");
	}
	
	private static void closeActivityQueues() {
		MQPPLog.getLogger().debug(kModule, "MQTransactionTracerUtil.closeActivityQueues entry");
		try {
			// values() is a live view of the map, and clear() runs only after every value has been
			// passed to closeQueue.
			Collection activityQueues = qmActivityQueues.values();
		    for (Iterator iter = activityQueues.iterator(); iter.hasNext();) {
		    	closeQueue(iter.next());
			}
		    qmActivityQueues.clear();
		} catch (Exception ex) {
			MQPPLog.getLogger().debug(kModule, ex.getMessage(), ex);
		}
		MQPPLog.getLogger().debug(kModule, "MQTransactionTracerUtil.closeActivityQueues exit");
	}

	private static void closeSessionMessageProducers() {
		MQPPLog.getLogger().debug(kModule, "MQTransactionTracerUtil.closeSessionMessageProducers entry");
		try {
			Collection messageProducers = sessionMessageProducers.values();
		    for (Iterator iter = messageProducers.iterator(); iter.hasNext();) {
		    	closeMessageProducer(iter.next());
			}
		    sessionMessageProducers.clear();
		} catch (Exception ex) {
			MQPPLog.getLogger().debug(kModule, ex.getMessage(), ex);
		}
		MQPPLog.getLogger().debug(kModule, "MQTransactionTracerUtil.closeSessionMessageProducers exit");
	}
	
	/**
	 * Returns true only when the queue manager's activity queue is below 60 percent of its maximum
	 * depth and its put-inhibit value is 0. The queue manager is found from a queue, SPI queue,
	 * destination, queue manager or distribution list, matched by exact class name. Other classes
	 * and any failure give false.
	 */
	public static boolean shouldSetActivityBit(Object mqObject) {
		MQPPLog.getLogger().debug(kModule, 
		    	new StringBuilder(CLASS_NAME).append("shouldSetActivityBit(mqObject) entry").toString());
		boolean activityFlag = false;
		Object mqQueueManager = null;
		Object activityQueue = null;
		int maxDepth  = 0;
		int currentDepth  = 0;
		int inhibitPut = 0;
	    try {
	    	// getClass on a null mqObject throws inside the try, so a null argument gives false.
	    	String objectClassName = mqObject.getClass().getName();	        
	    	if(objectClassName.equals("com.ibm.mq.MQQueue") || objectClassName.equals("com.ibm.mq.MQSPIQueue") || objectClassName.equals("com.ibm.mq.MQDestination")) {
	    		// mqObject is an MQQueue, MQSPIQueue or MQDestination Instance
	    		mqQueueManager = getQueueManager(mqObject);	 
	    	} else if(objectClassName.equals("com.ibm.mq.MQQueueManager") || objectClassName.equals("com.ibm.mq.MQSPIQueueManager")) {
	    		// mqObject is an MQQueue Manager Instance
	    		mqQueueManager = mqObject;
	    	}  else if(objectClassName.equals("com.ibm.mq.MQDistributionList")) {
	    		// mqObject is an MQDistributionList Instance
	    		mqQueueManager = getDistributionListQueueManager(mqObject);
	    	}
	    	if(mqQueueManager != null) {
	    		activityQueue = qmActivityQueues.get(mqQueueManager); 
		    	if(activityQueue == null) {
		    		// The queue is opened and cached with the same options as in putDummyMessage,
		    		// so both methods share one queue handle per queue manager.
		    		activityQueue = accessQueueOnQueueManager(mqQueueManager, "SYSTEM.ADMIN.ACTIVITY.QUEUE", 8240);
		    		qmActivityQueues.put(mqQueueManager, activityQueue);
		    	}
		    	maxDepth = ((Integer) mMQQueue_getMaximumDepth.invoke(activityQueue)).intValue();
		    	currentDepth = ((Integer) mMQQueue_getCurrentDepth.invoke(activityQueue)).intValue();
		    	inhibitPut = ((Integer) mMQQueue_getInhibitPut.invoke(activityQueue)).intValue();
		    	MQPPLog.getLogger().debug(kModule, 
		    	        new StringBuilder(CLASS_NAME).append("shouldSetActivityBit(mqObject) Activity Queue Current Depth: ").
		    	        append(currentDepth).append(" Maximum Depth: ").append(maxDepth).toString());
		    	// Example: a maximum depth of 5000 gives a limit of 3000.0. A current depth of
		    	// 2999 with put inhibit 0 returns true; a depth of 3000, or any non-zero inhibit
		    	// value, returns false. A maximum depth of 0 never passes.
		    	if(currentDepth < (maxDepth*0.6) && inhibitPut == 0) {
		    		activityFlag = true;
		    	}
	    	}
	    } catch (Exception ex) {
	    	MQPPLog.getLogger().debug(kModule, ex.getMessage(), ex);
	    }
	    MQPPLog.getLogger().debug(
	    		kModule,
	    		new StringBuilder(CLASS_NAME).append("shouldSetActivityBit(mqObject) ").append(activityFlag).toString());
		MQPPLog.getLogger().debug(
	    		kModule,
	    		new StringBuilder(CLASS_NAME).append("shouldSetActivityBit(mqObject) exit").toString());
		return activityFlag;
	}
	
	/**
	 * Reads the reason code held in the private reason field of an MQ queue, queue manager or
	 * destination object. The field holds a wrapper whose int is read through fPint6_x or fPint_x.
	 * The class is first moved up past SPI subclasses and then past one level below MQDestination,
	 * because getDeclaredField does not search superclasses. Returns 0 on any failure.
	 */
	public static int getMQReasonCode(Object mqObject) {
		MQPPLog.getLogger().debug(kModule,
				new StringBuilder(CLASS_NAME).append("getMQReasonCode(mqObject) entry").toString());
		int reasonCode = 0;
		try {
			Class mqObjectClass = mqObject.getClass();
			if(mqObjectClass.getName().equals("com.ibm.mq.MQSPIQueue") || mqObjectClass.getName().equals("com.ibm.mq.MQSPIQueueManager")) {
				mqObjectClass = mqObjectClass.getSuperclass();
			}
			if (mqObjectClass.getSuperclass().getName().equals("com.ibm.mq.MQDestination")) {
				mqObjectClass = mqObjectClass.getSuperclass();
			}
			Field fReason = mqObjectClass.getDeclaredField("reason");
			fReason.setAccessible(true);
			Object reasonPint = fReason.get(mqObject);
			// A wrapper whose class is the jmqi Pint uses fPint6_x; any other wrapper class uses
			// fPint_x.
			if (reasonPint.getClass().getName().equals("com.ibm.mq.jmqi.handles.Pint")) {
				reasonCode = fPint6_x.getInt(reasonPint);
			} else {
				reasonCode = fPint_x.getInt(reasonPint);
			}
		} catch (Exception e) {
			MQPPLog.getLogger().debug(kModule,
					new StringBuilder(CLASS_NAME).append("getMQReasonCode(mqObject) ").toString(), e);
		}
		MQPPLog.getLogger().debug(kModule,
				new StringBuilder(CLASS_NAME).append("getMQReasonCode(mqObject) reasonCode ").append(reasonCode).toString());
		MQPPLog.getLogger().debug(kModule,
				new StringBuilder(CLASS_NAME).append("getMQReasonCode(mqObject) exit").toString());
		return reasonCode;
	}
	
	/**
	 * Looks for an MQ exception only at the given exception and its direct cause. Example: a
	 * wrapper whose cause is an MQ exception yields that reason code, while a wrapper of a wrapper
	 * yields 0. A null argument throws inside the try and gives 0.
	 */
	public static int getMQReasonCodeFromException(Exception inputException) {
		MQPPLog.getLogger().debug(kModule,
				new StringBuilder(CLASS_NAME).append("getMQReasonCodeFromException(mqObject) entry").toString());
		int reasonCode = 0;
		try {
			Throwable mqe = null;
			if(CLS_MQException.isInstance(inputException)) {
				mqe = inputException;
			} else {
				mqe = inputException.getCause();
			}
			if (CLS_MQException.isInstance(mqe)) {
				reasonCode = fMQException_reasonCode.getInt(mqe);
			}
		} catch (Exception e) {
			MQPPLog.getLogger().debug(kModule,
					new StringBuilder(CLASS_NAME).append("getMQReasonCodeFromException(mqObject) ").toString(), e);
		}
		MQPPLog.getLogger().debug(kModule,
				new StringBuilder(CLASS_NAME).append("getMQReasonCodeFromException(mqObject) reasonCode ").append(reasonCode).toString());
		MQPPLog.getLogger().debug(kModule,
				new StringBuilder(CLASS_NAME).append("getMQReasonCodeFromException(mqObject) exit").toString());
		return reasonCode;
	}
	
	/**
	 * Returns the Java serialization stream of obj, not its raw bytes. For a byte array, the
	 * stream starts with the header and class description and ends with the elements, which is why
	 * callers keep only the hex tail. Null gives null, and a non-serializable object throws
	 * NotSerializableException to the caller.
	 */
	public static byte[] getBytes(Object obj) throws IOException {
		if(obj == null) {
			return null;
		}
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		ObjectOutputStream oos = new ObjectOutputStream(bos);
		oos.writeObject(obj);
		oos.flush();
		oos.close();
		bos.close();
		byte[] data = bos.toByteArray();
		return data;
	}

	/**
	 * Converts bytes to upper-case hex, two digits per byte, adding a leading zero for values
	 * below 0x10; for example, {0x05, (byte)0xAB} gives 05AB. Masking with 0xff first maps
	 * negative bytes to 128 to 255. A null array throws.
	 */
	public static String dumpHexId(byte[] myId) {
		String msgID = "";
		for (int i = 0; i < myId.length; i++) {
			char b = (char) (myId[i] & 0xff);
			if (b < 0x10)
				msgID += "0";
			msgID += Integer.toHexString(b).toUpperCase();
		}
		return msgID;
	}
	
	/**
	 * Gives the same output as dumpHexId but returns null for a null array. Each byte becomes its
	 * high and low four bits through Character.forDigit in base 16. Example: (byte)0xFF gives FF,
	 * because the sign-extended shift is masked to 0x0f, and 0x0A gives 0A.
	 */
	public static String getHexId(byte[] bytes) {
		if (bytes == null) {
			return null;
		}
	    StringBuffer sb = new StringBuffer(bytes.length * 2);
		// Process the data buffer
		for (int i = 0; i < bytes.length; i++) {
			byte b = bytes[i];
			// Top half byte 
			sb.append((char) Character.forDigit((b >> 4) & 0x0f,16));
			// Bottom half byte
			sb.append((char) Character.forDigit(b & 0x0f,16));
		}
		return new String(sb).toUpperCase();
	}
	
	/**
	 * The put time is already in milliseconds since the epoch, which are the same in every zone,
	 * so no zone or DST offset is subtracted.
	 */
	public static long convertTimeinMillisToGMT(long putTime) {
        Calendar cal1 = new GregorianCalendar();
        cal1.setTimeInMillis(putTime);
        return cal1.getTimeInMillis();
    }	
	
	/**
	 * Adds the message ID and, when it differs, the correlation ID to the current component trace.
	 * Each goes in as an extra parameter whose key is Cor followed by the ID and whose value is a
	 * fixed tag. Null, blank and 48-zero IDs are skipped. A correlation ID equal to the message
	 * ID, ignoring case, is not added twice: message ID AB12 with correlation ID ab12 adds only
	 * CorAB12.
	 */
	public static void addToCorrelation(final IAgent agent, final String messageID, final String correlationID) {
		try {
	        if(messageID != null && messageID.trim().length() != 0
	        		&& !"000000000000000000000000000000000000000000000000".equals(messageID)) {
	        	MQPPLog.getLogger().debug(kModule, new StringBuilder("Adding messageID ").append(messageID).append(" to transaction trace").toString());
	        	agent.IAgent_getComponentTracer().addExtraParameter(new StringBuilder("Cor").append(messageID).toString(), "IScopeMQID");
	        }
	        if (correlationID !=  null && correlationID.trim().length() != 0
	        		&& !"000000000000000000000000000000000000000000000000".equals(correlationID)
	        		&& !correlationID.equalsIgnoreCase(messageID)) {
	        	MQPPLog.getLogger().debug(kModule, new StringBuilder("Adding correlationID ").append(correlationID).append(" to transaction trace").toString());
	        	agent.IAgent_getComponentTracer().addExtraParameter(new StringBuilder("Cor").append(correlationID).toString(), "IScopeMQID");
	        }
		} catch (Exception e) {
			MQPPLog.getLogger().debug(kModule, e.getMessage(), e);
		}
	}

	/**
	 * Defers the same filtering to populateCorrelationID by installing a parameter callback on
	 * invocationData. The IDs are captured now and written into whatever map the callback is later
	 * given.
	 */
	public static void addToCorrelation(final IAgent agent, final String messageID, final String correlationID, InvocationData invocationData) {
		invocationData.setParameterCallback(new IInvocationDataParameterCallback() {							
			public void IInvocationDataParameterCallback_addParameters(InvocationData callbackData, Map extraParamsMap) {
				populateCorrelationID(agent, messageID, correlationID, extraParamsMap);
			}
		});
	}		
	
	/**
	 * Map-based form of addToCorrelation with the same skip rules and key format; the pairs go
	 * into extraParamsMap. Putting a key that is already present overwrites it with the same tag
	 * value.
	 */
	public static void populateCorrelationID(IAgent agent, String messageID, String correlationID, Map<String, String> extraParamsMap) {
		try {
			if(messageID != null && messageID.trim().length() != 0
					&& !"000000000000000000000000000000000000000000000000".equals(messageID)) {
				MQPPLog.getLogger().debug(kModule, new StringBuilder("Adding messageID ").append(messageID).append(" to transaction trace").toString());
				extraParamsMap.put(new StringBuilder("Cor").append(messageID).toString(), "IScopeMQID");
			}
			if (correlationID !=  null && correlationID.trim().length() != 0
					&& !"000000000000000000000000000000000000000000000000".equals(correlationID)
					&& !correlationID.equalsIgnoreCase(messageID)) {
				MQPPLog.getLogger().debug(kModule, new StringBuilder("Adding correlationID ").append(correlationID).append(" to transaction trace").toString());
				extraParamsMap.put(new StringBuilder("Cor").append(correlationID).toString(), "IScopeMQID");
			}
		} catch (Exception e) {
			MQPPLog.getLogger().debug(kModule, e.getMessage(), e);
		}
	}
	
	/**
	 * Looks up a compiled pattern in TraceProperties.excludeQMQueuesRegexMap by the trimmed queue
	 * manager name and reports whether the whole trimmed queue name matches it. Example: the
	 * pattern APP\..* excludes APP.IN but not X.APP.IN, because matches() requires a full match.
	 * Blank names, or a manager without a pattern, give false.
	 */
	public static boolean shouldExcludeQueue(String qmName, String queueName) {
		boolean shouldExcludeList = false;
		try {
			if(qmName != null && qmName.trim().length() != 0 
					&& queueName != null && queueName.trim().length() != 0 ) {
				Pattern queueRegexPattern = (Pattern) TraceProperties.excludeQMQueuesRegexMap.get(qmName.trim());
				if(queueRegexPattern != null) {
					Matcher matcher = queueRegexPattern.matcher(queueName.trim());
					shouldExcludeList = matcher.matches();
				}
			}
		} catch (Exception e) {
			MQPPLog.getLogger().debug(kModule, e.getMessage(), e);
		}
		return shouldExcludeList;
	}
	
	/**
	 * Reads the message type from an MQ message or descriptor, using the same class climb as
	 * getMQCorrelationID. Returns -1 for null, an unmatched class or a failed read.
	 */
	public static int getMQMessageType(Object mqMessage) {
		MQPPLog.getLogger().debug(kModule,
				new StringBuilder(CLASS_NAME).append("getMQMessageType(mqMessage) entry").toString());
		int messageType = -1;
		if (mqMessage != null) {
			Class mqMessageClass = mqMessage.getClass();
			if (mqMessageClass.getName().equals("com.ibm.mq.MQMessage")
					|| mqMessageClass.getSuperclass().getName().equals("com.ibm.mq.MQMsg2")
					|| mqMessageClass.getName().equals("com.ibm.msg.client.wmq.v6.base.internal.MQMessage")
					|| mqMessageClass.getSuperclass().getName().equals("com.ibm.msg.client.wmq.v6.base.internal.MQMsg2")) {
				mqMessageClass = mqMessageClass.getSuperclass();
			}
			try {
				if (mqMessageClass.getName().equals("com.ibm.mq.MQMsg2")) {
					messageType = ((Integer) mMQMsg2_getMessageType.invoke(mqMessage)).intValue();
				} else if (mqMessageClass.getName().equals("com.ibm.mq.MQMD")) {
					// Field.get returns an int field boxed as an Integer, hence the cast.
					messageType = ((Integer)fMQMD_messageType.get(mqMessage)).intValue();
			    } else if (mqMessageClass.getName().equals("com.ibm.msg.client.wmq.v6.base.internal.MQMsg2")) {
					messageType = ((Integer) mMQMsg26_getMessageType.invoke(mqMessage)).intValue();
				} else if (mqMessageClass.getName().equals("com.ibm.msg.client.wmq.v6.base.internal.MQMD")) {
					messageType = ((Integer)fMQMD6_messageType.get(mqMessage)).intValue();
				} 
			} catch (Exception e) {
				MQPPLog.getLogger().debug(kModule,
						new StringBuilder(CLASS_NAME).append("getMQMessageType(mqMessage) ").toString(), e);
			}
		}
		MQPPLog.getLogger().debug(kModule,
				new StringBuilder(CLASS_NAME).append("getMQMessageType(mqMessage) ").append(messageType).toString());
		MQPPLog.getLogger().debug(kModule,
				new StringBuilder(CLASS_NAME).append("getMQMessageType(mqMessage) exit").toString());
		return messageType;
	}

	/**
	 * Same structure as getMQMessageType but reads the feedback field; null, unmatched or failed
	 * reads give 0 instead of -1.
	 */
	public static int getMQMessageFeedback(Object mqMessage) {
		MQPPLog.getLogger().debug(kModule,
				new StringBuilder(CLASS_NAME).append("getMQMessageFeedback(mqMessage) entry").toString());
		int feedback = 0;
		if (mqMessage != null) {
			Class mqMessageClass = mqMessage.getClass();
			if (mqMessageClass.getName().equals("com.ibm.mq.MQMessage")
					|| mqMessageClass.getSuperclass().getName().equals("com.ibm.mq.MQMsg2")
					|| mqMessageClass.getName().equals("com.ibm.msg.client.wmq.v6.base.internal.MQMessage")
					|| mqMessageClass.getSuperclass().getName().equals("com.ibm.msg.client.wmq.v6.base.internal.MQMsg2")) {
				mqMessageClass = mqMessageClass.getSuperclass();
			}
			try {
				if (mqMessageClass.getName().equals("com.ibm.mq.MQMsg2")) {
					feedback = ((Integer) mMQMsg2_getFeedback.invoke(mqMessage)).intValue();
				} else if (mqMessageClass.getName().equals("com.ibm.mq.MQMD")) {
					feedback = ((Integer) fMQMD_feedback.get(mqMessage)).intValue();
				} else if (mqMessageClass.getName().equals("com.ibm.msg.client.wmq.v6.base.internal.MQMsg2")) {
					feedback = ((Integer) mMQMsg26_getFeedback.invoke(mqMessage)).intValue();
				} else if (mqMessageClass.getName().equals("com.ibm.msg.client.wmq.v6.base.internal.MQMD")) {
					feedback = ((Integer) fMQMD6_feedback.get(mqMessage)).intValue();
				}
			} catch (Exception e) {
				MQPPLog.getLogger().debug(kModule,
						new StringBuilder(CLASS_NAME).append("getMQMessageFeedback(mqMessage) ").toString(), e);
			}
		}
		MQPPLog.getLogger().debug(kModule,
				new StringBuilder(CLASS_NAME).append("getMQMessageFeedback(mqMessage) ").append(feedback).toString());
		MQPPLog.getLogger().debug(kModule,
				new StringBuilder(CLASS_NAME).append("getMQMessageFeedback(mqMessage) exit").toString());
		return feedback;
	}

	/**
	 * Writes a feedback value through the matching setter or field; Field.set unboxes the Integer
	 * for an int field. Null messages and unmatched classes are left alone.
	 */
	public static void setMQMessageFeedback(Object mqMessage, int newFeedback) {
		MQPPLog.getLogger().debug(kModule,
				new StringBuilder(CLASS_NAME).append("setMQMessageFeedback(mqMessage,newFeedback) entry").toString());
		if (mqMessage != null) {
			Class mqMessageClass = mqMessage.getClass();
			if (mqMessageClass.getName().equals("com.ibm.mq.MQMessage")
					|| mqMessageClass.getSuperclass().getName().equals("com.ibm.mq.MQMsg2")
					|| mqMessageClass.getName().equals("com.ibm.msg.client.wmq.v6.base.internal.MQMessage")
					|| mqMessageClass.getSuperclass().getName().equals("com.ibm.msg.client.wmq.v6.base.internal.MQMsg2")) {
				mqMessageClass = mqMessageClass.getSuperclass();
			}
			try {
				if (mqMessageClass.getName().equals("com.ibm.mq.MQMsg2")) {
					mMQMsg2_setFeedback.invoke(mqMessage, new Object[] { new Integer(newFeedback) });
				} else if (mqMessageClass.getName().equals("com.ibm.mq.MQMD")) {
					fMQMD_feedback.set(mqMessage, new Integer(newFeedback));
				} else if (mqMessageClass.getName().equals("com.ibm.msg.client.wmq.v6.base.internal.MQMsg2")) {
					mMQMsg26_setFeedback.invoke(mqMessage, new Object[] { new Integer(newFeedback) });
				} else if (mqMessageClass.getName().equals("com.ibm.msg.client.wmq.v6.base.internal.MQMD")) {
					fMQMD6_feedback.set(mqMessage, new Integer(newFeedback));
				}
			} catch (Exception e) {
				MQPPLog.getLogger().debug(kModule,
						new StringBuilder(CLASS_NAME).append("setMQMessageFeedback(mqMessage,newFeedback) ").toString(), e);
			}
		}
		MQPPLog.getLogger().debug(kModule,
				new StringBuilder(CLASS_NAME).append("setMQMessageFeedback(mqMessage,newFeedback) exit").toString());
	}
	
	/**
	 * Returns an int property of a JMS message. A null message, a null or empty name, or an absent
	 * or unreadable property gives 0, so a stored 0 cannot be told apart from a missing one.
	 * Failures of the read itself are swallowed silently; only a missing getIntProperty in the
	 * generic branch is logged.
	 */
	public static int getJMSMessageIntProperty(Object jmsMessage, String propertyName) {
		MQPPLog.getLogger().debug(
				kModule,
				new StringBuilder(CLASS_NAME).append(
						"getJMSMessageIntProperty(jmsMessage,propertyName) entry").toString()); 
		int propertyValue = 0;
		Integer propertyInteger = null;
		if (jmsMessage != null && propertyName != null && propertyName.length() != 0) {
			try {
				Class jmsMessageClass = jmsMessage.getClass();
				String jmsMessageClassName = jmsMessageClass.getName();
				String jmsMessageSuperClassName = jmsMessageClass.getSuperclass().getName();
				String jmsMessageSuper2ClassName = jmsMessageClass.getSuperclass() == Object.class ? "" : jmsMessageClass.getSuperclass().getSuperclass().getName();
				if (jmsMessageClassName.equals("com.ibm.jms.JMSMessage")
						|| jmsMessageSuperClassName.equals("com.ibm.jms.JMSMessage")
						|| jmsMessageSuper2ClassName.equals("com.ibm.jms.JMSMessage")) {
					try { 
						propertyInteger = (Integer) mJMSMessage_getIntProperty.invoke(jmsMessage, new Object[] { propertyName });
					} catch (Exception e) {
					}
				} else if (jmsMessageClassName.equals("com.ibm.msg.client.jms.internal.JmsMessageImpl")
						|| jmsMessageSuperClassName.equals("com.ibm.msg.client.jms.internal.JmsMessageImpl")
						|| jmsMessageSuper2ClassName.equals("com.ibm.msg.client.jms.internal.JmsMessageImpl")) {
					try {
						propertyInteger = (Integer) mJmsMessageImpl_getIntProperty.invoke(jmsMessage, new Object[] { propertyName });
					} catch (Exception e) {
					}
				} else {
					Method mMessage_getIntProperty = jmsMessageClass.getMethod("getIntProperty", new Class[] { String.class });
					try {
						propertyInteger = (Integer) mMessage_getIntProperty.invoke(jmsMessage, new Object[] { propertyName });
					} catch (Exception e) {
					}
				}
			} catch (Exception e) {
				MQPPLog.getLogger().debug(
						kModule,
						new StringBuilder(CLASS_NAME).append(
								"getJMSMessageIntProperty(jmsMessage,propertyName) ").toString(), e);
			}
		}
		if(propertyInteger != null) {
			propertyValue = propertyInteger.intValue();
		}
		MQPPLog.getLogger().debug(
				kModule,
				new StringBuilder(CLASS_NAME).append(
						"getJMSMessageIntProperty(jmsMessage,propertyName) ").append(propertyName).append("=")
						.append(propertyValue).toString());
		MQPPLog.getLogger().debug(kModule,
				new StringBuilder(CLASS_NAME).append("getJMSMessageIntProperty(jmsMessage,propertyName) exit").toString());
		return propertyValue;
	}
	
	/**
	 * Sets an int property on a JMS message, choosing the handle by the same three-way class match
	 * as the getter. A null message or a null or empty name does nothing, and failures are logged
	 * at debug.
	 */
	public static void setJMSMessageIntProperty(Object jmsMessage, String propertyName, int propertyValue) {
		MQPPLog.getLogger().debug(
				kModule,
				new StringBuilder(CLASS_NAME).append(
						"setJMSMessageFeedback(jmsMessage,propertyName,propertyValue) entry").toString());
		if (jmsMessage != null && propertyName != null && propertyName.length() != 0) {
			try {
				Class jmsMessageClass = jmsMessage.getClass();
				String jmsMessageClassName = jmsMessageClass.getName();
				String jmsMessageSuperClassName = jmsMessageClass.getSuperclass().getName();
				String jmsMessageSuper2ClassName = jmsMessageClass.getSuperclass() == Object.class ? "" : jmsMessageClass.getSuperclass().getSuperclass().getName();
				if (jmsMessageClassName.equals("com.ibm.jms.JMSMessage")
						|| jmsMessageSuperClassName.equals("com.ibm.jms.JMSMessage")
						|| jmsMessageSuper2ClassName.equals("com.ibm.jms.JMSMessage")) {
					mJMSMessage_setIntProperty.invoke(jmsMessage, new Object[] { propertyName, new Integer(propertyValue) });
				} else if (jmsMessageClassName.equals("com.ibm.msg.client.jms.internal.JmsMessageImpl")
						|| jmsMessageSuperClassName.equals("com.ibm.msg.client.jms.internal.JmsMessageImpl")
						|| jmsMessageSuper2ClassName.equals("com.ibm.msg.client.jms.internal.JmsMessageImpl")) {
					mJmsMessageImpl_setIntProperty.invoke(jmsMessage, new Object[] { propertyName, new Integer(propertyValue) });
				} else {
					Method mMessage_setIntProperty = jmsMessageClass.getMethod("setIntProperty", new Class[] { String.class, Integer.TYPE });
					mMessage_setIntProperty.invoke(jmsMessage, new Object[] { propertyName, new Integer(propertyValue) });
				}
			} catch (Exception e) {
				MQPPLog.getLogger().debug(
						kModule,
						new StringBuilder(CLASS_NAME).append(
								"setJMSMessageFeedback(jmsMessage,propertyName,propertyValue) ").toString(), e);
			}
		}
		MQPPLog.getLogger().debug(
				kModule,
				new StringBuilder(CLASS_NAME).append(
						"setJMSMessageFeedback(jmsMessage,propertyName,propertyValue) exit").toString());
	}
	
	/**
	 * Reads the get-message options through the v6 or standard handle and tests one bit: options
	 * 0x02000004 give true and 0x00000004 give false. Null or a failed read gives false.
	 */
	public static boolean isGMOSetToForcePropsInRFH2(Object mqGetMessageOptions) {
		boolean isGMOSetToForcePropsInRFH2 = false;
		int gmoOptions = 0;
		if (mqGetMessageOptions != null) {
			try {
				if (mqGetMessageOptions.getClass().getName().equals("com.ibm.msg.client.wmq.v6.base.internal.MQGetMessageOptions")) {
					gmoOptions = fMQGetMessageOptions6_options.getInt(mqGetMessageOptions);
				} else {
					gmoOptions = fMQGetMessageOptions_options.getInt(mqGetMessageOptions);
				}
				if ((gmoOptions & 0x02000000) == 0x02000000) {
					// MQGMO_PROPERTIES_FORCE_MQRFH2
					isGMOSetToForcePropsInRFH2 = true;
				}
			} catch (Exception e) {
				MQPPLog.getLogger().debug(
						kModule,
						new StringBuilder(CLASS_NAME).append(
								"isGMOSetToForcePropsInRFH2(mqGetMessageOptions) ").toString(), e);
			}
		}
		MQPPLog.getLogger()
				.debug(
						kModule,
						new StringBuilder(CLASS_NAME).append(
								"isGMOSetToForcePropsInRFH2(mqGetMessageOptions) isGMOSetToForcePropsInRFH2 ").append(
								isGMOSetToForcePropsInRFH2).toString());
		return isGMOSetToForcePropsInRFH2;
	}
	
	/**
	 * Extracts the text between the opening and closing CorIDForSOAPInvocation tags in the user
	 * buffer of an RFH2 message, or returns null. The get method and the usrBuff field are
	 * resolved once from the first such message and kept in shared statics, and get is called
	 * before usrBuff is read. Example: <usr><CorIDForSOAPInvocation
	 * dt='string'>ABC</CorIDForSOAPInvocation></usr> yields ABC, since the text starts after the
	 * first > following the opening tag.
	 */
	public static String getRFH2MessageCorrelationProperty(Object rfh2Message) {
		String soapCorrelationID = null;
		if (rfh2Message != null) {
			if (rfh2Message.getClass().getName().equals("com.ibm.mq.soap.transport.jms.RFH2Message")) {
				try {
					if (mRFH2Message_get == null) {
						mRFH2Message_get = rfh2Message.getClass().getMethod("get");
					}
					if (fRFH2Message_usrBuff == null) {
						fRFH2Message_usrBuff = rfh2Message.getClass().getDeclaredField("usrBuff");
						fRFH2Message_usrBuff.setAccessible(true);
					}
					mRFH2Message_get.invoke(rfh2Message);
					Object rfh2UserProperties = fRFH2Message_usrBuff.get(rfh2Message);
					if(rfh2UserProperties != null) {
						int startPos = rfh2UserProperties.toString().indexOf("<CorIDForSOAPInvocation");
						if(startPos != -1) {
							int startPos2 = rfh2UserProperties.toString().indexOf(">", startPos);
							// If the closing tag is missing, lastPos is -1 and substring throws;
							// the catch logs it and the result stays null.
							int lastPos = rfh2UserProperties.toString().indexOf("</CorIDForSOAPInvocation>");
							soapCorrelationID = rfh2UserProperties.toString().substring((startPos2 + 1), lastPos);
						}
					}
				} catch (Exception e) {
					MQPPLog.getLogger().debug(
							kModule,
							new StringBuilder(CLASS_NAME).append(
									"getRFH2MessageCorrelationProperty(rfh2Message) ").toString(), e);
				} finally {
					// The finally block sets the data offset back to 0 through the standard
					// MQMessage handle, whether or not the read succeeded.
					try {
						mMQMessage_setDataOffset.invoke(rfh2Message, new Object[] { new Integer(0) });
					} catch (Exception e) {
						MQPPLog.getLogger().debug(
								kModule,
								new StringBuilder(CLASS_NAME).append(
										"getRFH2MessageCorrelationProperty(rfh2Message) ").toString(), e);
					}
				}
			}
		}
		MQPPLog.getLogger().debug(
				kModule,
				new StringBuilder(CLASS_NAME).append(
						"getRFH2MessageCorrelationProperty(rfh2Message) soapCorrelationID ").append(
						soapCorrelationID).toString());
		return soapCorrelationID;
	}
}
