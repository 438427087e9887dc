/*
 * Holds the shared constants for the MQ name formatter. These are brace-wrapped placeholder
 * tokens, the fully qualified names of IBM MQ and JMS client classes in both their base and v6
 * internal packages, and default names for unknown objects. It also holds integer MQ selector,
 * option and queue-type values. As interface fields they are implicitly public, static and final,
 * and a class implementing Kconstants can use them unqualified.
 */
package com.dorratra.powerpack.websphereMQ.agent.extensions.nameformatter;

public interface Kconstants {
	/**
	 * The tokens are brace-wrapped lowercase text and compare by exact characters, so "{Queue}"
	 * does not equal kQueuePlaceholder.
	 */
	static final String kQueueManagerPlaceholder = "{queuemanager}";
	static final String kQueuePlaceholder = "{queue}";
	static final String kHostnamePlaceholder = "{hostname}";

	static final String kModulename = "MQNameFormatter";

	/******************* MQSeries Classes ***********************/
	static final String kMQEnvironment = "com.ibm.mq.MQEnvironment";
	/**
	 * A name ending in 6 repeats the simple class name of its partner but sits under
	 * com.ibm.msg.client.wmq.v6.base.internal, so each pair names one class in two packages.
	 */
	static final String kMQEnvironment6 = "com.ibm.msg.client.wmq.v6.base.internal.MQEnvironment";
	static final String kMQQueueManager   = "com.ibm.mq.MQQueueManager";	
	static final String kMQQueueManager6   = "com.ibm.msg.client.wmq.v6.base.internal.MQQueueManager";	
	static final String kMQSPIQueueManager   = "com.ibm.mq.MQSPIQueueManager";	
	static final String kMQQueue          = "com.ibm.mq.MQQueue";
	static final String kMQQueue6          = "com.ibm.msg.client.wmq.v6.base.internal.MQQueue";
	static final String kMQDestination = "com.ibm.mq.MQDestination";
	static final String kMQSPIQueue       = "com.ibm.mq.MQSPIQueue";


	/******************* JMSSeries Classes ***********************/
	static final String kJMSMQQueueAgentThread = "com.ibm.mq.jms.MQQueueAgentThread";
	/**
	 * The same pairing applies to the JMS agent thread classes, whose 6 variants sit under
	 * com.ibm.msg.client.wmq.v6.jms.internal instead of com.ibm.mq.jms.
	 */
	static final String kJMSMQQueueAgentThread6 = "com.ibm.msg.client.wmq.v6.jms.internal.MQQueueAgentThread";
	static final String kJMSMQQueueAgentThread1Impl = "com.ibm.mq.jms.MQQueueAgentThread1Impl";
	static final String kJMSMQQueueAgentThread1Impl6 = "com.ibm.msg.client.wmq.v6.jms.internal.MQQueueAgentThread1Impl";
	static final String kJMSMQQueue       = "com.ibm.mq.jms.MQQueue";
	static final String kMQTemporaryQueue = "com.ibm.mq.jms.MQTemporaryQueue";
	static final String kJMSMQTopic       = "com.ibm.mq.jms.MQTopic";
	static final String kMQTemporaryTopic = "com.ibm.mq.jms.MQTemporaryTopic";	
	static final String kJMSMQDestination = "com.ibm.mq.jms.MQDestination";


	/**
	 * These name the MQSESSION class in com.ibm.mq, in its server subpackage and in the v6
	 * internal package, plus a separately named client class.
	 */
	static final String kMQSESSION         = "com.ibm.mq.MQSESSION";
	static final String kMQServerSESSION         = "com.ibm.mq.server.MQSESSION";
	static final String kMQSESSION6         = "com.ibm.msg.client.wmq.v6.base.internal.MQSESSION";
	static final String kMQSESSIONClient         = "com.ibm.mq.MQSESSIONClient";
	static final String kMQv6InternalCommunications         = "com.ibm.mq.MQv6InternalCommunications";
	static final String kMQInternalCommunications         = "com.ibm.mq.MQInternalCommunications";
	/**
	 * J11 is part of the class name itself. Only the trailing 6 in the second name follows the v6
	 * package convention.
	 */
	static final String kMQManagedConnectionJ11         = "com.ibm.mq.MQManagedConnectionJ11";
	static final String kMQManagedConnectionJ116         = "com.ibm.msg.client.wmq.v6.base.internal.MQManagedConnectionJ11";
	static final String kMQManagedObject         = "com.ibm.mq.MQManagedObject";
	static final String kMQManagedObject6         = "com.ibm.msg.client.wmq.v6.base.internal.MQManagedObject";
	static final String kJmsMessageImpl         = "com.ibm.msg.client.jms.internal.JmsMessageImpl";
	static final String kJMSMQSession         = "com.ibm.mq.jms.MQSession";
	static final String kJMSMQMessageReference = "com.ibm.mq.jms.MQMessageReference";
	/**
	 * Names containing $ are binary names of nested classes, the form Class.getName() returns. The
	 * dotted source form com.ibm.mq.jms.MQSession.FacadeMessageListener would never equal a
	 * getName() result.
	 */
	static final String kJMSMQSession$FacadeMessageListener = "com.ibm.mq.jms.MQSession$FacadeMessageListener";
	static final String kJMSMQConnection  = "com.ibm.mq.jms.MQConnection";
	static final String kJMSMQMessageProducer = "com.ibm.mq.jms.MQMessageProducer";
	static final String kJMSMQMessageConsumer = "com.ibm.mq.jms.MQMessageConsumer";
	static final String kJMSMQMessageConsumer$FacadeMessageListener = "com.ibm.mq.jms.MQMessageConsumer$FacadeMessageListener";
	static final String kWMQConsumerShadow = "com.ibm.msg.client.wmq.internal.WMQConsumerShadow";
	static final String kWMQSyncConsumerShadow = "com.ibm.msg.client.wmq.internal.WMQSyncConsumerShadow";
	static final String kWMQAsyncConsumerShadow = "com.ibm.msg.client.wmq.internal.WMQAsyncConsumerShadow";
	/**
	 * $1 is the binary name the compiler gives the first anonymous class declared inside
	 * WMQSession. Which code it refers to depends on the order of anonymous classes in that
	 * class's source.
	 */
	static final String kWMQSession$1 = "com.ibm.msg.client.wmq.internal.WMQSession$1";

	static final String kJMSMQConnectionFactory = "com.ibm.mq.jms.MQConnectionFactory";
	/**
	 * Session class names in XA, queue and topic forms, plus the XA queue and XA topic
	 * combinations.
	 */
	static final String kJMSMQXASession           = "com.ibm.mq.jms.MQXASession";
	static final String kJMSMQQueueSession        = "com.ibm.mq.jms.MQQueueSession";
	static final String kJMSMQTopicSession        = "com.ibm.mq.jms.MQTopicSession";
	static final String kJMSMQXAQueueSession = "com.ibm.mq.jms.MQXAQueueSession";
	static final String kJMSMQXATopicSession = "com.ibm.mq.jms.MQXATopicSession";
	
	/**
	 * Queue senders and receivers alongside topic publishers and subscribers, all from
	 * com.ibm.mq.jms.
	 */
	static final String kJMSMQQueueSender         = "com.ibm.mq.jms.MQQueueSender";
	static final String kJMSMQQueueReceiver       = "com.ibm.mq.jms.MQQueueReceiver";
	static final String kJMSMQTopicPublisher      = "com.ibm.mq.jms.MQTopicPublisher";
	static final String kJMSMQTopicSubscriber     = "com.ibm.mq.jms.MQTopicSubscriber";

	static final String kJMSMQQueueConnection = "com.ibm.mq.jms.MQQueueConnection";
	static final String kJMSMQTopicConnection = "com.ibm.mq.jms.MQTopicConnection";
	static final String kJMSMQXAConnection    = "com.ibm.mq.jms.MQXAConnection";
	static final String kJMSMQXAQueueConnection = "com.ibm.mq.jms.MQXAQueueConnection";
	static final String kJMSMQXATopicConnection = "com.ibm.mq.jms.MQXATopicConnection";
	
	/**
	 * The RRS connection and factory names come in base, queue and topic forms, mirroring the
	 * non-RRS groups.
	 */
	static final String kJMSMQRRSConnection = "com.ibm.mq.jms.MQRRSConnection";
	static final String kJMSMQRRSQueueConnection = "com.ibm.mq.jms.MQRRSQueueConnection";
	static final String kJMSMQRRSTopicConnection = "com.ibm.mq.jms.MQRRSTopicConnection";

	static final String kJMSMQRRSConnectionFactory = "com.ibm.mq.jms.MQRRSConnectionFactory";
	static final String kJMSMQRRSQueueConnectionFactory = "com.ibm.mq.jms.MQRRSQueueConnectionFactory";
	static final String kJMSMQRRSTopicConnectionFactory = "com.ibm.mq.jms.MQRRSTopicConnectionFactory";
	
	static final String kJMSMQQueueConnectionFactory = "com.ibm.mq.jms.MQQueueConnectionFactory";
	static final String kJMSMQTopicConnectionFactory = "com.ibm.mq.jms.MQTopicConnectionFactory";

	static final String kJMSMQXAQueueConnectionFactory = "com.ibm.mq.jms.MQXAQueueConnectionFactory";
	static final String kJMSMQXAConnectionFactory = "com.ibm.mq.jms.MQXAConnectionFactory";
	static final String kJMSMQXATopicConnectionFactory = "com.ibm.mq.jms.MQXATopicConnectionFactory";

	static final String kMDBWrapperClass_NAME = "com.ibm.mq.connector.inbound.MessageEndpointWrapper";

	
	
	/**
	 * Calling intern() on a literal returns the pooled instance the literal already has, so ==
	 * against the same literal holds. A method call is not a constant expression, so these values
	 * are not inlined into other classes at compile time; they are set when the interface
	 * initializes.
	 */
	static final String     QM_UNKNOWN                = "UnknownQueueManager".intern();
	static final String     QUEUE_UNKNOWN             = "UnknownQueue".intern();
	static final String     HOST_UNKNOWN              = "UnknownHost".intern();
	static final String     CLASS_UNKNOWN             = "UnknownObject".intern();

	/**
	 * 96 is 32 plus 64, so QUEUE_INQUIRE_SET contains the QUEUE_INQUIRE bit plus one more, and 96
	 * & QUEUE_INQUIRE gives 32.
	 */
	static final int        QUEUE_INQUIRE             = 32;
	static final int        QUEUE_INQUIRE_SET         = 96;
	static final int        Q_MGR_NAME                = 2015;
	/**
	 * The width for queue and queue manager names. A buffer of this size holding a 10-character
	 * name has 38 positions left over.
	 */
	static final int        MQ_NAME_LENGTH            = 48;
	static final int        Q_NAME                    = 2016;
	/**
	 * These are integer attribute selectors for a queue's definition type and queue type. By name,
	 * the QUEUE_* values below are answers to them.
	 */
	static final int        MQIA_DEFINITION_TYPE      = 7;
	static final int        MQIA_Q_TYPE               = 20;
	/**
	 * 33554432 is 2 to the 25th power, a single bit, so it can be ORed with other option flags
	 * without overlapping any lower bit.
	 */
	static final int        MQGMO_PROPERTIES_FORCE_MQRFH2 = 33554432;
	/**
	 * These are lowercase text keys rather than numeric selectors, naming the port, host and
	 * channel of a connection.
	 */
	static final String     Q_MGR_PORT                = "port";
	static final String     Q_MGR_HOSTNAME            = "hostname";
	static final String     Q_MGR_CHANNEL             = "channel";
	/**
	 * The values 2 and 3 tell permanent and temporary dynamic definition types apart.
	 * QUEUE_TYPE_LOCAL's 1 belongs to the separate queue-type attribute.
	 */
	static final int        QUEUE_PERMANENT_DYNAMIC   = 2;
	static final int        QUEUE_TEMPORARY_DYNAMIC   = 3;
	static final int        QUEUE_TYPE_LOCAL          = 1;	

	/**
	 * The J11 and plain names of the client managed connection factory are listed separately
	 * because a class-name match on one never matches the other.
	 */
	static final String kMQClientManagedConnectionFactoryJ11="com.ibm.mq.MQClientManagedConnectionFactoryJ11";

	static final String kMQClientManagedConnectionFactory="com.ibm.mq.MQClientManagedConnectionFactory";


	/** JMS client classes **/
	static final String kClientJmsMessageProducer = "com.ibm.msg.client.jms.JmsMessageProducer";
	/**
	 * The public JMS client types in com.ibm.msg.client.jms come first, followed by their
	 * implementation classes in the .internal subpackage.
	 */
	static final String kClientJmsQueueReceiver = "com.ibm.msg.client.jms.JmsQueueReceiver";
	static final String kInternalJmsQueueSenderImpl="com.ibm.msg.client.jms.internal.JmsQueueSenderImpl";
	static final String kInternalJmsQueueReceiverImpl="com.ibm.msg.client.jms.internal.JmsQueueReceiverImpl";
	static final String kInternalJmsTopicPublisherImpl="com.ibm.msg.client.jms.internal.JmsTopicPublisherImpl";
	static final String kInternalJmsTopicSubscriberImpl="com.ibm.msg.client.jms.internal.JmsTopicSubscriberImpl";
	static final String kInternalJmsMessageProducerImpl= "com.ibm.msg.client.jms.internal.JmsMessageProducerImpl";
	static final String kInternalJmsMessageConsumerImpl="com.ibm.msg.client.jms.internal.JmsMessageConsumerImpl";
	static final String kInternalJmsSessionImpl="com.ibm.msg.client.jms.internal.JmsSessionImpl";
	static final String kInternalJmsQueueSessionImpl="com.ibm.msg.client.jms.internal.JmsQueueSessionImpl";
	static final String kInternalJmsTopicSessionImpl="com.ibm.msg.client.jms.internal.JmsTopicSessionImpl";
	static final String kInternalJmsXASessionImpl="com.ibm.msg.client.jms.internal.JmsXASessionImpl";
	static final String kInternalJmsXAQueueSessionImpl="com.ibm.msg.client.jms.internal.JmsXAQueueSessionImpl";
	static final String kInternalJmsXATopicSessionImpl="com.ibm.msg.client.jms.internal.JmsXATopicSessionImpl";
	static final String kInternalJmsConnectionConsumerImpl="com.ibm.msg.client.jms.internal.JmsConnectionConsumerImpl";
	/**
	 * Destination classes from three packages: jms.admin, wmq.common.internal, and jms.internal
	 * for the temporary queue and topic implementations.
	 */
	static final String kJmsDestinationImpl= "com.ibm.msg.client.jms.admin.JmsDestinationImpl";
	static final String kWMQDestination= "com.ibm.msg.client.wmq.common.internal.WMQDestination";
	static final String kJmsTemporaryQueueImpl = "com.ibm.msg.client.jms.internal.JmsTemporaryQueueImpl";
	static final String kJmsTemporaryTopicImpl = "com.ibm.msg.client.jms.internal.JmsTemporaryTopicImpl";

	/**
	 * These are v6 JMS internals, again marked by a trailing 6 and placed under
	 * com.ibm.msg.client.wmq.v6.jms.internal.
	 */
	static final String kInternalMQSession6= "com.ibm.msg.client.wmq.v6.jms.internal.MQSession";
	static final String kInternalMQMessageReference6= "com.ibm.msg.client.wmq.v6.jms.internal.MQMessageReference";
	static final String kInternalMQXASession6= "com.ibm.msg.client.wmq.v6.jms.internal.MQXASession";
	static final String kInternalMQConnection6= "com.ibm.msg.client.wmq.v6.jms.internal.MQConnection";
	static final String kInternalMQXAConnection6= "com.ibm.msg.client.wmq.v6.jms.internal.MQXAConnection";

	/**
	 * Plain and XA session classes from the non-v6 wmq.internal package.
	 */
	static final String kInternalWMQSession="com.ibm.msg.client.wmq.internal.WMQSession";
	static final String kInternalWMQXASession="com.ibm.msg.client.wmq.internal.WMQXASession";


	/**
	 * This value differs from CLASS_UNKNOWN only in the case of the letter after "Unknown", so the
	 * two never compare equal with equals().
	 */
	static final String className = "Unknownobject";


	/**
	 * Lowercase markers whose comparisons under String.equals are case-sensitive, so "Entry" would
	 * not match ENTRY.
	 */
	static final String ENTRY = "entry";
	static final String EXIT = "exit";
	static final String kLocalhost= "localhost";
	/**
	 * kBindingsMode is the string "0", not an int, so it compares against text such as a property
	 * value, not a numeric field.
	 */
	static final String kBindingsMode= "0";
	/**
	 * The value is a dotted key name, not itself a regular expression.
	 */
	static final String REMOTE_DYNAMIC_QUEUE_REGEX="mq.dynamicqueues.regex";
}
