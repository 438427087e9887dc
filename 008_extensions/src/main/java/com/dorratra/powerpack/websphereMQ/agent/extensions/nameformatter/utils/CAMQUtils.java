/*
 * Reads MQ connection details such as host name, channel, port, transport mode and queue manager
 * name out of MQ classic and JMS client objects through reflection, reaching their private fields
 * and methods by exact class name. Most lookups first climb from a concrete subclass to the base
 * class whose name the code tests, using fully qualified class names, then read the value through
 * a Field or Method cached in a static for reuse on later calls. Lookups chain: a session yields
 * its connection or queue manager, a queue manager yields its managed connection, and the managed
 * connection's property table holds the values. The JMS property readers retry with other property
 * keys when the first is blank, and two helpers reshape queue names. Each lookup returns an empty
 * string, an empty table or null when given null input.
 */
package com.dorratra.powerpack.websphereMQ.agent.extensions.nameformatter.utils;

import com.dorratra.powerpack.websphereMQ.agent.extensions.nameformatter.Kconstants;
import com.dorratra.powerpack.websphereMQ.agent.extensions.nameformatter.logger.MQPPLog;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Hashtable;

/**
 * 
 * This class contains utility methods which will get WMQ, JMS attributes by reflections
 *
 */
public final class CAMQUtils implements Kconstants {

	/**
	 * The Constant CLASS_NAME.
	 */
	private static final String CLASS_NAME = "CAMQUtils.";

	/**
	 * The Constant HOST_NAME_PROPERTY.
	 */
	public static final String HOST_NAME_PROPERTY = "hostname";

	/**
	 * The Constant CHANNEL_PROPERTY.
	 */
	public static final String CHANNEL_PROPERTY = "channel";

	/**
	 * The Constant PORT_PROPERTY.
	 */
	public static final String PORT_PROPERTY = "port";
	
	public static final String CCSID_PROPERTY = "CCSID";
	
	/**
	 * Connection mode value "0"; getJMSObjectProperties compares the XMSC_WMQ_CONNECTION_MODE
	 * value with it to decide when an empty host becomes localhost.
	 */
	public static final  String MQCONN_BINDING_MODE = String.valueOf(0);
	
	/**
	 * Key of the transport entry in a managed connection's property table, read only when the
	 * hostname entry is missing.
	 */
	public static final String TRANSPORT_PROPERTY = "transport";
	
	public static final String TRANSPORT_MQSERIES_CLIENT = "MQSeries Client";
	
	/**
	 * A transport entry equal to this after trimming makes a missing host "localhost".
	 */
	public static final String TRANSPORT_MQSERIES_BINDINGS = "MQSeries Bindings";

	/**
	 * Key for the connection mode in the table built by getJMSObjectProperties.
	 */
	public static final String TRANSPORT_MODE = "TRANSPORT_MODE";

	/**
	 * Key for the queue manager name in that table; it is put whenever the JMS object is non-null.
	 */
	public static final String QUEUEMANAGER_NAME = "QUEUEMANAGER_NAME";
	/**
	 * Reflection Objects of MQ Classes.
	 */
	private static volatile Field fMQManagedConnectionJ11_properties = null;
	/**
	 * Set only from a class named com.ibm.mq.MQManagedConnectionJ11, then reused for later managed
	 * connections that lack a hostname.
	 */
	private static volatile Field fMQManagedConnectionJ11_session = null;
	
	/**
	 * mqManCon field for queue managers outside the v6 hierarchy, taken from the first such class
	 * seen.
	 */
	private static volatile Field fMQQueueManager_mqManCon = null;
	
	/**
	 * Kept apart from the classic properties field so an object of one hierarchy is never read
	 * through the other's Field, which Field.get would reject.
	 */
	private static volatile Field fMQManagedConnectionJ116_properties = null;

	/**
	 * mqManCon field for the v6 queue manager class only.
	 */
	private static volatile Field fMQQueueManager6_mqManCon = null;
	
	/**
	 * factory field of the classic base connection class.
	 */
	private static volatile Field fjmsMQConnection_factory = null;
	/**
	 * factory field of the v6 base connection class.
	 */
	private static volatile Field fjmsMQConnection6_factory = null;
	/**
	 * Taken from the class of the first factory seen and then reused for factories reached through
	 * either connection branch.
	 */
	private static volatile Field fjmsMQConnectionFactory_hostName = null;
	
	/**
	 * Queue manager object field of the classic base connection.
	 */
	private static volatile Field fjmsMQConnection_qm = null;
	/**
	 * Configured queue manager name; the resolved name below is the fallback when it is blank.
	 */
	private static volatile Field fjmsMQConnection_qmgrName = null;
	private static volatile Field fjmsMQConnection_resolvedQMName = null;
	
	/**
	 * v6 counterparts of the three connection fields above, resolved from the v6 base connection
	 * class.
	 */
	private static volatile Field fjmsMQConnection6_qm = null;
	private static volatile Field fjmsMQConnection6_qmgrName = null;
	private static volatile Field fjmsMQConnection6_resolvedQMName = null;
	
	/**
	 * Queue manager field and resolved name field of the classic base session class.
	 */
	private static volatile Field fjmsMQSession_qm = null;
	private static volatile Field fjmsMQSession_resolvedQmName = null;
	
	/**
	 * The same two fields for the v6 base session class.
	 */
	private static volatile Field fjmsMQSession6_qm = null;
	private static volatile Field fjmsMQSession6_resolvedQmName = null;
	
	/**
	 * Session-to-connection fields; the v6 one is also used for any session class that is not the
	 * classic MQSession.
	 */
	private static volatile Field fjmsMQSession_connection = null;
	private static volatile Field fjmsMQSession6_connection = null;
	/**
	 * Each of these is cached from the class of the first object seen; Field.get throws
	 * IllegalArgumentException if a later object is not an instance of the declaring class.
	 */
	private static volatile Field fJmsSessionImpl_messageListener = null;
	private static Field fJmsMessageImpl_theSession = null;
	private static Field fMQSession_commonSess = null;
	private static Field fMQSession$FacadeMessageListener_listener = null;
	
	/**
	 * Reflection objects of JMS Classes
	 */
	private static Method mJmsSessionImpl_getProviderSession = null;
	/**
	 * Resolved with getDeclaredMethod and setAccessible on the v6 base session class.
	 */
	private static Method mjmsMQSession6_getQM = null;
	/**
	 * Reassigned on every getJMSObjectProperty call; see that method.
	 */
	private static Method mJmsReadablePropertyContextImpl_getStringProperty = null;
	/**
	 * Resolved once from the first object passed to getWMQObjectProperty and never re-checked.
	 */
	private static Method mwmqReadablePropertyContextImpl_getStringProperty = null;
	
	/**
	 * Length of "Queues", the prefix checkMultipleQueues keeps in front of the last '|'.
	 */
	private static final int QUEUE_PREFIX_LENGTH = 6;
		
	/**
	 * Gets the property of the MQManagedConnection object based on the key.
	 * 
	 * @param mqManConObject the MQManagedConnection object
	 * @param propertyName the property name
	 * @return the property
	 * @throws Exception the exception
	 */
	public static String getPropertyMQManagedConnection(Object mqManConObject,
			String propertyName) throws Exception {
		// Stays null unless the table holds the key or a localhost fallback applies; the return
		// maps null to "".
		Object propertyValue = null;
		Hashtable props = null;
		Class mqManConClass;
		if (mqManConObject != null) {
			mqManConClass = mqManConObject.getClass();
			// The v6 managed connection class has the same simple name as the classic one, so only
			// the full name chooses the cached Field to use.
			if(mqManConClass.getName().equals("com.ibm.msg.client.wmq.v6.base.internal.MQManagedConnectionJ11")){
			if (fMQManagedConnectionJ116_properties == null) {
				fMQManagedConnectionJ116_properties = mqManConClass.getDeclaredField("properties");
				fMQManagedConnectionJ116_properties.setAccessible(true);
			}
			props = (Hashtable) fMQManagedConnectionJ116_properties.get(mqManConObject);
			}
			else
			{
				// Any class other than the v6 one falls here, and it must declare a "properties"
				// Hashtable or getDeclaredField throws NoSuchFieldException.
				if (fMQManagedConnectionJ11_properties == null) {
					fMQManagedConnectionJ11_properties = mqManConClass.getDeclaredField("properties");
					fMQManagedConnectionJ11_properties.setAccessible(true);
				}
				props = (Hashtable) fMQManagedConnectionJ11_properties.get(mqManConObject);
			}
			// A missing key gives null; only a missing hostname gets further handling below.
			propertyValue = props.get(propertyName);
			/*
			 * further processing when the hostname is null
			 */
			if(HOST_NAME_PROPERTY.equals(propertyName) && propertyValue == null)
			{
				// A transport entry must exist whenever the hostname is absent. Example: "
				// MQSeries Bindings " trims to the bindings value and the host becomes localhost;
				// "MQSeries Client" goes on to the session check.
				if(props.get(TRANSPORT_PROPERTY).toString().trim().equals(TRANSPORT_MQSERIES_BINDINGS))
				{
					propertyValue = "localhost";
				}
				else
				{
					// The session field is looked up only for the classic managed connection
					// class; other classes use it only if an earlier call already cached it.
					if (fMQManagedConnectionJ11_session == null && mqManConClass.getName().equals("com.ibm.mq.MQManagedConnectionJ11")) 
					{
						fMQManagedConnectionJ11_session = mqManConClass.getDeclaredField("session");
		                fMQManagedConnectionJ11_session.setAccessible(true);
		            }
					
					if(fMQManagedConnectionJ11_session != null )
					{
						Object mqSESSIONObject = fMQManagedConnectionJ11_session.get(mqManConObject);
						Class mqSESSIONClass = mqSESSIONObject.getClass();
						// A session of either MQSESSION class counts as a local connection and
						// reports localhost; any other session class leaves the value null, so the
						// result is "".
						if((mqSESSIONClass.getName().equals("com.ibm.mq.server.MQSESSION") || mqSESSIONClass.getName().equals("com.ibm.mq.MQSESSION")) )
						{
							if((HOST_NAME_PROPERTY.equals(propertyName))) 
							{
								propertyValue = "localhost";
							}
						}
					}
				}	
			}	
			MQPPLog.getLogger().debug(MQPPLog.getModule(),CLASS_NAME + "getPropertyMQManagedConnection property Name: "+ propertyName + " value: " + propertyValue);
		}	
		// Trimming strips padding, and null becomes "", so callers never receive null.
		return propertyValue == null ? "" : propertyValue.toString().trim();
	}

	/**
	 * Gets the property of an object of MQQueueManager class based on the key.
	 * 
	 * @param mqQueueManagerObject the MQQueueManager object
	 * @param propertyName the property name
	 * @return the property
	 * @throws Exception the exception
	 */
	
	public static String getPropertyMQQueueManager(Object mqQueueManagerObject,	String propertyName) throws Exception {
		// Starts empty so a null queue manager returns "" without a lookup.
		String propertyValue = "";
		Class mqQueueManagerClass;
		Object mqManConObject = null;
		if (mqQueueManagerObject != null) {
			mqQueueManagerClass = mqQueueManagerObject.getClass();
			// For MQSPIQueueManager the field is looked up on its direct superclass, the level the
			// name test below checks.
			if(mqQueueManagerClass.getName().equals("com.ibm.mq.MQSPIQueueManager"))
			{
				mqQueueManagerClass = mqQueueManagerClass.getSuperclass();
			}	
			// Only the exact v6 class uses the v6 Field; every other class uses the classic one,
			// cached from the first class seen.
			if(mqQueueManagerClass.getName().equals("com.ibm.msg.client.wmq.v6.base.internal.MQQueueManager"))
			{
			if (fMQQueueManager6_mqManCon == null) {
				fMQQueueManager6_mqManCon = mqQueueManagerClass.getDeclaredField("mqManCon");
				fMQQueueManager6_mqManCon.setAccessible(true);
			}
			mqManConObject = fMQQueueManager6_mqManCon.get(mqQueueManagerObject);
			}
			else
			{	
				if (fMQQueueManager_mqManCon == null) {
					fMQQueueManager_mqManCon = mqQueueManagerClass.getDeclaredField("mqManCon");
					fMQQueueManager_mqManCon.setAccessible(true);
				}
				mqManConObject = fMQQueueManager_mqManCon.get(mqQueueManagerObject);
			}
			// The managed connection read here may be null, in which case the delegate returns "".
			propertyValue = getPropertyMQManagedConnection(mqManConObject,propertyName);
		}
		return propertyValue;
	}
	
	/**
	 * Gets the host name from the MQ Connection object.
	 * 
	 * @param mqConnectionObject the MQ Connection object
	 * @return the MQ Connection host name
	 * @throws Exception the exception
	 */
	 public static String getMQConnectionHostName(Object mqConnectionObject) throws Exception 
	 {
		Class jmsMQConnectionFactoryClass;
		Class jmsMQConnectionClass;
		Object jmsMQConnectionFactoryObject = null;
		String hostName = "";

		if (mqConnectionObject != null)
		{
			jmsMQConnectionClass = mqConnectionObject.getClass();
			String jmsMQConnectionClassName = jmsMQConnectionClass.getName();
			
			// Concrete connection classes are mapped to the base MQConnection the name tests
			// expect: the queue, topic, XA and RRS connections climb one level, their XA/RRS queue
			// and topic variants two.
			if (jmsMQConnectionClassName.equals("com.ibm.mq.jms.MQQueueConnection") || jmsMQConnectionClassName.equals("com.ibm.mq.jms.MQTopicConnection") || jmsMQConnectionClassName.equals("com.ibm.mq.jms.MQXAConnection") || jmsMQConnectionClassName.equals("com.ibm.mq.jms.MQRRSConnection") || jmsMQConnectionClassName.equals("com.ibm.msg.client.wmq.v6.jms.internal.MQXAConnection") )
				jmsMQConnectionClass = jmsMQConnectionClass.getSuperclass();
			else if (jmsMQConnectionClassName.equals("com.ibm.mq.jms.MQXAQueueConnection") || jmsMQConnectionClassName.equals("com.ibm.mq.jms.MQXATopicConnection") || jmsMQConnectionClassName.equals("com.ibm.mq.jms.MQRRSQueueConnection") || jmsMQConnectionClassName.equals("com.ibm.mq.jms.MQRRSTopicConnection"))
				jmsMQConnectionClass = jmsMQConnectionClass.getSuperclass().getSuperclass();
			
			// Only the two base connection classes are read; any other class leaves the factory
			// null and the host "".
			if (jmsMQConnectionClass.getName().equals("com.ibm.mq.jms.MQConnection"))
			{
				if (fjmsMQConnection_factory == null) {
					fjmsMQConnection_factory = jmsMQConnectionClass.getDeclaredField("factory");
					fjmsMQConnection_factory.setAccessible(true);
				}
				jmsMQConnectionFactoryObject = fjmsMQConnection_factory.get(mqConnectionObject);
			}
			else if (jmsMQConnectionClass.getName().equals("com.ibm.msg.client.wmq.v6.jms.internal.MQConnection"))
			{
				if (fjmsMQConnection6_factory == null) {
					fjmsMQConnection6_factory = jmsMQConnectionClass.getDeclaredField("factory");
					fjmsMQConnection6_factory.setAccessible(true);
				}
				jmsMQConnectionFactoryObject = fjmsMQConnection6_factory.get(mqConnectionObject);
			}
			if (jmsMQConnectionFactoryObject != null)
			{
				// The hostName Field is resolved once, from the first factory seen, and reused
				// afterwards whatever the factory's class.
				if (fjmsMQConnectionFactory_hostName == null) {
					jmsMQConnectionFactoryClass = jmsMQConnectionFactoryObject.getClass();
					String jmsMQConnectionFactoryName = jmsMQConnectionFactoryClass.getName();			
					// Listed factories climb one level; if that step lands on
					// MQQueueConnectionFactory, it climbs once more, so hostName is looked up on
					// the class above that one.
					if (jmsMQConnectionFactoryName.equals("com.ibm.mq.jms.MQQueueConnectionFactory") || jmsMQConnectionFactoryName.equals("com.ibm.mq.jms.MQTopicConnectionFactory") || jmsMQConnectionFactoryName.equals("com.ibm.mq.jms.MQXAConnectionFactory") || jmsMQConnectionFactoryName.equals("com.ibm.mq.jms.MQRRSConnectionFactory"))
					{
						jmsMQConnectionFactoryClass = jmsMQConnectionFactoryClass.getSuperclass();
						if (jmsMQConnectionFactoryClass.getName().equals("com.ibm.mq.jms.MQQueueConnectionFactory"))
							jmsMQConnectionFactoryClass = jmsMQConnectionFactoryClass.getSuperclass();
					}
					else if (jmsMQConnectionFactoryName.equals("com.ibm.mq.jms.MQXAQueueConnectionFactory") || jmsMQConnectionFactoryName.equals("com.ibm.mq.jms.MQXATopicConnectionFactory") || jmsMQConnectionFactoryName.equals("com.ibm.mq.jms.MQRRSQueueConnectionFactory") || jmsMQConnectionFactoryName.equals("com.ibm.mq.jms.MQRRSTopicConnectionFactory"))
						jmsMQConnectionFactoryClass = jmsMQConnectionFactoryClass.getSuperclass().getSuperclass();
					fjmsMQConnectionFactory_hostName = jmsMQConnectionFactoryClass.getDeclaredField("hostName");
					fjmsMQConnectionFactory_hostName.setAccessible(true);
				}
				// The field must hold a String; a null value becomes "" at the return.
				hostName = (String) fjmsMQConnectionFactory_hostName.get(jmsMQConnectionFactoryObject);
			}
		}		
		return (hostName == null) ? "":hostName;
	}

	/**
	 * Gets the host name from the MQ Session object.
	 * 
	 * @param mqSessionObject the MQ Session object
	 * @return the MQ Session host name
	 * @throws Exception the exception
	 */
	public static String getMQSessionHostName(Object mqSessionObject) throws Exception 
	{
		Class jmsMQConnectionClass;
		Object jmsMQConnectionObject = null;
		String hostName = "";
		if(mqSessionObject != null)
		{
			jmsMQConnectionClass = mqSessionObject.getClass();
			String jmsMQSessionClassName = jmsMQConnectionClass.getName();
			// Session classes are mapped up to the base MQSession in the same way as connections,
			// one or two superclass steps.
			if (jmsMQSessionClassName.equals("com.ibm.mq.jms.MQXASession") || jmsMQSessionClassName.equals("com.ibm.mq.jms.MQQueueSession") || jmsMQSessionClassName.equals("com.ibm.mq.jms.MQTopicSession") || jmsMQSessionClassName.equals("com.ibm.msg.client.wmq.v6.jms.internal.MQXASession"))
				jmsMQConnectionClass = jmsMQConnectionClass.getSuperclass();
			else if (jmsMQSessionClassName.equals("com.ibm.mq.jms.MQXAQueueSession") || jmsMQSessionClassName.equals("com.ibm.mq.jms.MQXATopicSession"))
				jmsMQConnectionClass = jmsMQConnectionClass.getSuperclass().getSuperclass();
			
			if (jmsMQConnectionClass.getName().equals("com.ibm.mq.jms.MQSession"))
			{
				if (fjmsMQSession_connection == null) {
					fjmsMQSession_connection = jmsMQConnectionClass.getDeclaredField("connection");
					fjmsMQSession_connection.setAccessible(true);
				}			
				jmsMQConnectionObject = fjmsMQSession_connection.get(mqSessionObject);
			}
			else
			{
				if (fjmsMQSession6_connection == null) {
					fjmsMQSession6_connection = jmsMQConnectionClass.getDeclaredField("connection");
					fjmsMQSession6_connection.setAccessible(true);
				}			
				jmsMQConnectionObject = fjmsMQSession6_connection.get(mqSessionObject);
			}
			// With a connection, the host comes from its factory; without one, the session's queue
			// manager supplies it through the managed connection's hostname property, where the
			// localhost rules apply.
			if (jmsMQConnectionObject != null)
			{
				hostName = getMQConnectionHostName(jmsMQConnectionObject);
			}
			else
			{
	/*
	 * The MQ Connection is not present in the session, so get the host name from the queue manager
	 */
				Object mqQueueManagerObject = getMQSessionQueueManager(mqSessionObject);
				hostName = getPropertyMQQueueManager(mqQueueManagerObject,HOST_NAME_PROPERTY);	
			}
		}	
		return (hostName == null) ? "":hostName;
	}
	
	/**
	 * Gets the queue manager object from the MQ Connection object.
	 * 
	 * @param mqConnectionObject the MQ Connection object
	 * @return the MQ Queue Manager object
	 * @throws Exception the exception
	 */
	 
	 public static Object getMQConnectionQueueManager(Object mqConnectionObject) throws Exception {
		Class jmsMQConnectionClass;
		Object jmsMQQueueManagerObject = null;

		if (mqConnectionObject != null) {
			jmsMQConnectionClass = mqConnectionObject.getClass();
			String jmsMQConnectionClassName = jmsMQConnectionClass.getName();
			
			// The same superclass climb as in getMQConnectionHostName, so the qm field is read on
			// the base connection class.
			if (jmsMQConnectionClassName.equals("com.ibm.mq.jms.MQQueueConnection") || jmsMQConnectionClassName.equals("com.ibm.mq.jms.MQTopicConnection") || jmsMQConnectionClassName.equals("com.ibm.mq.jms.MQXAConnection") || jmsMQConnectionClassName.equals("com.ibm.mq.jms.MQRRSConnection") || jmsMQConnectionClassName.equals("com.ibm.msg.client.wmq.v6.jms.internal.MQXAConnection"))
				jmsMQConnectionClass = jmsMQConnectionClass.getSuperclass();
			else if (jmsMQConnectionClassName.equals("com.ibm.mq.jms.MQXAQueueConnection") || jmsMQConnectionClassName.equals("com.ibm.mq.jms.MQXATopicConnection") || jmsMQConnectionClassName.equals("com.ibm.mq.jms.MQRRSQueueConnection") || jmsMQConnectionClassName.equals("com.ibm.mq.jms.MQRRSTopicConnection"))
				jmsMQConnectionClass = jmsMQConnectionClass.getSuperclass().getSuperclass();
			
			if (jmsMQConnectionClass.getName().equals("com.ibm.mq.jms.MQConnection"))
			{
				if (fjmsMQConnection_qm == null) {
					fjmsMQConnection_qm = jmsMQConnectionClass.getDeclaredField("qm");
					fjmsMQConnection_qm.setAccessible(true);
				}
				jmsMQQueueManagerObject = fjmsMQConnection_qm.get(mqConnectionObject);
			}
			else if (jmsMQConnectionClass.getName().equals("com.ibm.msg.client.wmq.v6.jms.internal.MQConnection"))
			{
				if (fjmsMQConnection6_qm == null) {
					fjmsMQConnection6_qm = jmsMQConnectionClass.getDeclaredField("qm");
					fjmsMQConnection6_qm.setAccessible(true);
				}
				jmsMQQueueManagerObject = fjmsMQConnection6_qm.get(mqConnectionObject);
			}
		}
		// Null when the input is null or its class is not one of the recognised connection
		// classes.
		return jmsMQQueueManagerObject;
	 }

	 /**
	 * Gets the queuemanagername from the MQ Connection object.
	 * 
	 * @param mqConnectionObject the MQ Connection object
	 * @return the queue manager name
	 * @throws Exception the exception
	 */
	 
	 public static String getMQConnectionQueueManagerName(Object mqConnectionObject) throws Exception {
			Class jmsMQConnectionClass;
			String qmgrName = "";
			
			
			if (mqConnectionObject != null) {
				jmsMQConnectionClass = mqConnectionObject.getClass();
				String jmsMQConnectionClassName = jmsMQConnectionClass.getName();
				
				if (jmsMQConnectionClassName.equals("com.ibm.mq.jms.MQQueueConnection") || jmsMQConnectionClassName.equals("com.ibm.mq.jms.MQTopicConnection") || jmsMQConnectionClassName.equals("com.ibm.mq.jms.MQXAConnection") || jmsMQConnectionClassName.equals("com.ibm.mq.jms.MQRRSConnection") || jmsMQConnectionClassName.equals("com.ibm.msg.client.wmq.v6.jms.internal.MQXAConnection"))
					jmsMQConnectionClass = jmsMQConnectionClass.getSuperclass();
				else if (jmsMQConnectionClassName.equals("com.ibm.mq.jms.MQXAQueueConnection") || jmsMQConnectionClassName.equals("com.ibm.mq.jms.MQXATopicConnection") || jmsMQConnectionClassName.equals("com.ibm.mq.jms.MQRRSQueueConnection") || jmsMQConnectionClassName.equals("com.ibm.mq.jms.MQRRSTopicConnection"))
					jmsMQConnectionClass = jmsMQConnectionClass.getSuperclass().getSuperclass();
				
				if (jmsMQConnectionClass.getName().equals("com.ibm.mq.jms.MQConnection"))
				{
					if (fjmsMQConnection_qmgrName == null) {
						fjmsMQConnection_qmgrName = jmsMQConnectionClass.getDeclaredField("qmgrName");
						fjmsMQConnection_qmgrName.setAccessible(true);
					}
					// An unset or blank qmgrName falls back to resolvedQMName; for example "  "
					// trims to length 0, so the resolved name is read instead.
					qmgrName = (String) fjmsMQConnection_qmgrName.get(mqConnectionObject);
					if(qmgrName == null || qmgrName.trim().length() == 0)
					{
						if (fjmsMQConnection_resolvedQMName == null) {
							fjmsMQConnection_resolvedQMName = jmsMQConnectionClass.getDeclaredField("resolvedQMName");
							fjmsMQConnection_resolvedQMName.setAccessible(true);
						}
						qmgrName = (String) fjmsMQConnection_resolvedQMName.get(mqConnectionObject);
					}
				}
				else if (jmsMQConnectionClass.getName().equals("com.ibm.msg.client.wmq.v6.jms.internal.MQConnection"))
				{
					if (fjmsMQConnection6_qmgrName == null) {
						fjmsMQConnection6_qmgrName = jmsMQConnectionClass.getDeclaredField("qmgrName");
						fjmsMQConnection6_qmgrName.setAccessible(true);
					}
					// Same fallback for the v6 connection, through its own cached Fields.
					qmgrName = (String) fjmsMQConnection6_qmgrName.get(mqConnectionObject);
					if(qmgrName == null || qmgrName.trim().length() == 0)
					{
						if (fjmsMQConnection6_resolvedQMName == null) {
							fjmsMQConnection6_resolvedQMName = jmsMQConnectionClass.getDeclaredField("resolvedQMName");
							fjmsMQConnection6_resolvedQMName.setAccessible(true);
						}
						qmgrName = (String) fjmsMQConnection6_resolvedQMName.get(mqConnectionObject);
					}
					
				}
							
			}
			// Unlike the host getters, a null field value is returned as is, so the result can be
			// null.
			return qmgrName;
		 }
		 
	/**
	 * Gets the queue manager object from the MQ session object.
	 * 
	 * @param mqSessionObject the MQ session object
	 * @return the queue manager object
	 * @throws Exception the exception
	 */	 
	 public static Object getMQSessionQueueManager(Object mqSessionObject) throws Exception {
			Class jmsMQConnectionClass;
			Object jmsMQQueueManagerObject = null;

			if (mqSessionObject != null) {
				jmsMQConnectionClass = mqSessionObject.getClass();
				String jmsMQSessionClassName = jmsMQConnectionClass.getName();
				if (jmsMQSessionClassName.equals("com.ibm.mq.jms.MQXASession") || jmsMQSessionClassName.equals("com.ibm.mq.jms.MQQueueSession") || jmsMQSessionClassName.equals("com.ibm.mq.jms.MQTopicSession") || jmsMQSessionClassName.equals("com.ibm.msg.client.wmq.v6.jms.internal.MQXASession"))
					jmsMQConnectionClass = jmsMQConnectionClass.getSuperclass();
				else if (jmsMQSessionClassName.equals("com.ibm.mq.jms.MQXAQueueSession") || jmsMQSessionClassName.equals("com.ibm.mq.jms.MQXATopicSession"))
					jmsMQConnectionClass = jmsMQConnectionClass.getSuperclass().getSuperclass();
				
				// Only the classic and v6 base session classes are read; any other class returns
				// null.
				if (jmsMQConnectionClass.getName().equals("com.ibm.mq.jms.MQSession"))
				{
					if (fjmsMQSession_qm == null) {
						fjmsMQSession_qm = jmsMQConnectionClass.getDeclaredField("qm");
						fjmsMQSession_qm.setAccessible(true);
					}
					jmsMQQueueManagerObject = fjmsMQSession_qm.get(mqSessionObject);				
				}
				else if (jmsMQConnectionClass.getName().equals("com.ibm.msg.client.wmq.v6.jms.internal.MQSession"))
				{
					if (fjmsMQSession6_qm == null) {
						fjmsMQSession6_qm = jmsMQConnectionClass.getDeclaredField("qm");
						fjmsMQSession6_qm.setAccessible(true);
					}
					jmsMQQueueManagerObject = fjmsMQSession6_qm.get(mqSessionObject);				
				}
			}
			return jmsMQQueueManagerObject;
		 }
	 
	 /**
	 * Gets the queuemanagername from the mqSession object.
	 * 
	 * @param mqSessionObject the MQ Session object
	 * @return the queue manager name
	 * @throws Exception the exception
	 */
	 
	 public static String getMQSessionQueueManagerName(Object mqSessionObject) throws Exception {
			Class jmsMQConnectionClass;
			String resolvedQmName = "";

			if (mqSessionObject != null) {
				jmsMQConnectionClass = mqSessionObject.getClass();
				String jmsMQSessionClassName = jmsMQConnectionClass.getName();
				if (jmsMQSessionClassName.equals("com.ibm.mq.jms.MQXASession") || jmsMQSessionClassName.equals("com.ibm.mq.jms.MQQueueSession") || jmsMQSessionClassName.equals("com.ibm.mq.jms.MQTopicSession") || jmsMQSessionClassName.equals("com.ibm.msg.client.wmq.v6.jms.internal.MQXASession"))
					jmsMQConnectionClass = jmsMQConnectionClass.getSuperclass();
				else if (jmsMQSessionClassName.equals("com.ibm.mq.jms.MQXAQueueSession") || jmsMQSessionClassName.equals("com.ibm.mq.jms.MQXATopicSession"))
					jmsMQConnectionClass = jmsMQConnectionClass.getSuperclass().getSuperclass();
				
				if (jmsMQConnectionClass.getName().equals("com.ibm.mq.jms.MQSession"))
				{
					if (fjmsMQSession_resolvedQmName == null) {
						fjmsMQSession_resolvedQmName = jmsMQConnectionClass.getDeclaredField("resolvedQmName");
						fjmsMQSession_resolvedQmName.setAccessible(true);
					}
					// The session field is spelled resolvedQmName, not resolvedQMName as on the
					// connection; a null value is returned unchanged.
					resolvedQmName = (String) fjmsMQSession_resolvedQmName.get(mqSessionObject);				
				}
				else if (jmsMQConnectionClass.getName().equals("com.ibm.msg.client.wmq.v6.jms.internal.MQSession"))
				{
					if (fjmsMQSession6_resolvedQmName == null) {
						fjmsMQSession6_resolvedQmName = jmsMQConnectionClass.getDeclaredField("resolvedQmName");
						fjmsMQSession6_resolvedQmName.setAccessible(true);
					}
					resolvedQmName = (String) fjmsMQSession6_resolvedQmName.get(mqSessionObject);				
				}
			}
			return resolvedQmName;
		 }
	 

	 
	 /**
	 * Gets the queue manager object from the JMS session object.
	 * 
	 * @param jmsSessionObject the JMS session object
	 * @return the queue manager object
	 * @throws Exception the exception
	 */
	 public static Object getJMSSessionQueueManager(Object jmsSessionObject) throws Exception {
			Object jmsMQQueueManagerObject = null;
			if(jmsSessionObject != null)
			{
				if (mJmsSessionImpl_getProviderSession == null) {
					// getMethod finds only public methods, inherited ones included; the Method is
					// cached from the first session's class and reused for later sessions.
					mJmsSessionImpl_getProviderSession = jmsSessionObject.getClass().getMethod("getProviderSession");
				}
				// The provider session is dereferenced at once, so it must not be null here.
				Object providerSession = mJmsSessionImpl_getProviderSession.invoke(jmsSessionObject);
				Class jmsSessionClass = providerSession.getClass();
				// XA provider sessions climb one level so the base-class name tests below can
				// match.
				if (jmsSessionClass.getName().equals("com.ibm.msg.client.wmq.v6.jms.internal.MQXASession") || jmsSessionClass.getName().equals("com.ibm.msg.client.wmq.internal.WMQXASession" ))
					jmsSessionClass = jmsSessionClass.getSuperclass();
				// Only the v6 provider session yields a queue manager. The getQM method is looked
				// up on the base session class. For a WMQSession, or any other class, the
				// result is null.
				if (jmsSessionClass.getName().equals("com.ibm.msg.client.wmq.v6.jms.internal.MQSession")) {
					// getDeclaredMethod with setAccessible reaches getQM on the base class
					// whatever its access level.
					if (mjmsMQSession6_getQM == null) {
						mjmsMQSession6_getQM = jmsSessionClass.getDeclaredMethod("getQM");
						mjmsMQSession6_getQM.setAccessible(true);
					}
					jmsMQQueueManagerObject = mjmsMQSession6_getQM.invoke(providerSession);
				} 
				else if(jmsSessionClass.getName().equals("com.ibm.msg.client.wmq.internal.WMQSession")){
					//TODO : Need to get the Queue Manager
					
				}
			}
			return jmsMQQueueManagerObject;
		}
	 
	 /**
	  * Return the MQ session object form the Bytes Message Impl object.
	  * @param jmsBytesMessageImpl the JMS message object
	  * @return the session object of the message
	  * @throws Exception the exception
	  */
	 public static Object getMessageSessionObject(Object jmsBytesMessageImpl) throws Exception {
		 Object jmstheSession = null;
		 
		 MQPPLog.getLogger().debug(MQPPLog.getModule(),CLASS_NAME + "getMessageSessionObject ");
		if (jmsBytesMessageImpl != null) {
			// Only the direct superclass is tested, so the message's class must extend
			// JmsMessageImpl directly; deeper subclasses return null.
			Class jmsMessageImplClass = jmsBytesMessageImpl.getClass().getSuperclass();

			if ((jmsBytesMessageImpl != null)
					&& (jmsMessageImplClass.getName()
							.equals("com.ibm.msg.client.jms.internal.JmsMessageImpl"))) {
				if (fJmsMessageImpl_theSession == null) {
					fJmsMessageImpl_theSession = jmsMessageImplClass.getDeclaredField("theSession");
					fJmsMessageImpl_theSession.setAccessible(true);
				}
				// theSession is declared on JmsMessageImpl, so it is read through the superclass's
				// Field.
				jmstheSession = fJmsMessageImpl_theSession.get(jmsBytesMessageImpl);
				MQPPLog.getLogger().debug(MQPPLog.getModule(),CLASS_NAME + "getMessageSessionObject " + jmstheSession.getClass().getName());
			}
		}
		return jmstheSession;
		 
	 }
	 
	 /**
	  * Gets the destination of the message listener registered on the MQ session object.
	  * @param mqSessionObject the MQ session object
	  * @return the listener destination, or null
	  * @throws Exception the exception
	  */
	 public static Object getMQJMSListenerDestination(Object mqSessionObject) throws Exception {
			Object listenerDestination = null;
			if(mqSessionObject != null)
			   {
				Class jmsMQConnectionClass = mqSessionObject.getClass();
				// The v6 XA session is not mapped here, unlike the other session helpers; whatever
				// class results must declare commonSess.
				if (jmsMQConnectionClass.getName().equals("com.ibm.mq.jms.MQQueueSession") || jmsMQConnectionClass.getName().equals("com.ibm.mq.jms.MQTopicSession") || jmsMQConnectionClass.getName().equals("com.ibm.mq.jms.MQXASession") )
					jmsMQConnectionClass = jmsMQConnectionClass.getSuperclass();
				else if (jmsMQConnectionClass.getName().equals("com.ibm.mq.jms.MQXAQueueSession") || jmsMQConnectionClass.getName().equals("com.ibm.mq.jms.MQXATopicSession"))
					jmsMQConnectionClass = jmsMQConnectionClass.getSuperclass().getSuperclass();

				if (fMQSession_commonSess == null) {
					fMQSession_commonSess = jmsMQConnectionClass.getDeclaredField("commonSess");
					fMQSession_commonSess.setAccessible(true);
				}
				Object jmsSessionObject = fMQSession_commonSess.get(mqSessionObject);
				if(jmsSessionObject != null)
				{
					Class jmsSessionClass = jmsSessionObject.getClass();
					// The common session is climbed to JmsSessionImpl, which declares
					// messageListener; other classes return null.
					if (jmsSessionClass.getName().equals("com.ibm.msg.client.jms.internal.JmsQueueSessionImpl") || jmsSessionClass.getName().equals("com.ibm.msg.client.jms.internal.JmsTopicSessionImpl") || jmsSessionClass.getName().equals("com.ibm.msg.client.jms.internal.JmsXASessionImpl"))
						jmsSessionClass = jmsSessionClass.getSuperclass();
					else if (jmsSessionClass.getName().equals("com.ibm.msg.client.jms.internal.JmsXATopicSessionImpl") || jmsSessionClass.getName().equals("com.ibm.msg.client.jms.internal.JmsXAQueueSessionImpl"))
						jmsSessionClass = jmsSessionClass.getSuperclass().getSuperclass();

					if (jmsSessionClass.getName().equals("com.ibm.msg.client.jms.internal.JmsSessionImpl"))
					{
						if (fJmsSessionImpl_messageListener == null) {
							fJmsSessionImpl_messageListener = jmsSessionClass.getDeclaredField("messageListener");
							fJmsSessionImpl_messageListener.setAccessible(true);
						}
						Object mqFacadeListenerObject = fJmsSessionImpl_messageListener.get(jmsSessionObject);
						// A session without a message listener, as a synchronous consumer's, has no
						// listener destination.
						if (mqFacadeListenerObject == null)
							return null;
										
						// The "listener" field is cached from the class of the first facade
						// listener seen.
						if (fMQSession$FacadeMessageListener_listener == null) {
							fMQSession$FacadeMessageListener_listener = mqFacadeListenerObject.getClass().getDeclaredField("listener");
							fMQSession$FacadeMessageListener_listener.setAccessible(true);
						}
						// The object the facade listener wraps; a MessageEndpointWrapper yields no
						// destination and the result stays null.
						Object mdbWrapperObject = fMQSession$FacadeMessageListener_listener.get(mqFacadeListenerObject);
						if(!mdbWrapperObject.getClass().getName().equals("com.ibm.mq.connector.inbound.MessageEndpointWrapper")){
							// jmsDest is looked up on every call rather than cached, and it must
							// be declared directly on the wrapper's own class or
							// NoSuchFieldException is thrown.
							Field fMDBWrapper_jmsDest = mdbWrapperObject.getClass().getDeclaredField("jmsDest");
							fMDBWrapper_jmsDest.setAccessible(true);
							listenerDestination = fMDBWrapper_jmsDest.get(mdbWrapperObject);
						}
					}
				}
			}
			// Null when there is no session, no common session, an unrecognised class, no listener
			// or an endpoint wrapper.
			return listenerDestination;
		}
	
	
	/**
	 * Gets the xms.wmq property of the JMS object based on the key.
	 * @param jmsObject the JMS object
	 * @param xmsc_wmq_propertyConstant the constant for the JMS property
	 * @return the property
	 * @throws Exception the exception
	 */
	public static   synchronized String getJMSObjectProperty(Object jmsObject,
			String xmsc_wmq_propertyConstant) throws Exception 
	{
		// The method is synchronized because the shared Method is reassigned and then invoked
		// within each call; without the lock another thread could swap it for one from an
		// unrelated class in between.
		String xmsc_wmq_propertyValue = "";
		if (jmsObject != null) {
			Class jmsObjectClass = jmsObject.getClass();
			// A Method object is never an instance of what its getClass() returns for a Class
			// argument, so this condition holds on every call and the method is looked up afresh
			// from the current object's class.
			if(mJmsReadablePropertyContextImpl_getStringProperty == null || !(mJmsReadablePropertyContextImpl_getStringProperty.getClass().isInstance(jmsObjectClass)) ){
				mJmsReadablePropertyContextImpl_getStringProperty = jmsObjectClass.getMethod("getStringProperty", String.class);
			}	
			
			// A null or non-String result leaves the value "", so the fallbacks below can run.
			Object propertyValue = mJmsReadablePropertyContextImpl_getStringProperty.invoke(jmsObject, xmsc_wmq_propertyConstant);
			MQPPLog.getLogger().debug(MQPPLog.getModule(),CLASS_NAME + "getJMSObjectProperty " + propertyValue);
			if (propertyValue != null && propertyValue instanceof String) {
				xmsc_wmq_propertyValue = (String) propertyValue;
			}
			
			/*
			 * If the Host name is not found, read the property XMSC_WMQ_CONNECTION_NAME_LIST_INT and take the part before "(".
			 */
			if((xmsc_wmq_propertyValue == null || xmsc_wmq_propertyValue.trim().length() == 0) && "XMSC_WMQ_HOST_NAME".equals(xmsc_wmq_propertyConstant))
			{	
				xmsc_wmq_propertyConstant = "XMSC_WMQ_CONNECTION_NAME_LIST_INT";
				xmsc_wmq_propertyValue = (String) mJmsReadablePropertyContextImpl_getStringProperty.invoke(jmsObject, xmsc_wmq_propertyConstant);
				// Example: "mqhost(1414),other(1415)" gives "mqhost"; a list without '(' is kept
				// whole.
				if (xmsc_wmq_propertyValue != null && xmsc_wmq_propertyValue.indexOf("(") >= 0)
					xmsc_wmq_propertyValue = xmsc_wmq_propertyValue.substring(0,xmsc_wmq_propertyValue.indexOf("("));
			}
			
			/*
			 * If the port is not found, take it from between the parentheses of XMSC_WMQ_CONNECTION_NAME_LIST_INT.
			 */
			if((xmsc_wmq_propertyValue == null || xmsc_wmq_propertyValue.trim().length() == 0) && "XMSC_WMQ_PORT".equals(xmsc_wmq_propertyConstant))
			{	
				// Renaming the constant stops the queue manager check below from matching and
				// makes the final log show the key actually read.
				xmsc_wmq_propertyConstant = "XMSC_WMQ_CONNECTION_NAME_LIST_INT";
				xmsc_wmq_propertyValue = (String) mJmsReadablePropertyContextImpl_getStringProperty.invoke(jmsObject, xmsc_wmq_propertyConstant);
				// Example: "mqhost(1414)" gives "1414"; with no '(' or no ')' after it the port
				// becomes "", so getJMSObjectProperties leaves the port out.
				if (xmsc_wmq_propertyValue != null && xmsc_wmq_propertyValue.indexOf("(") >= 0 && xmsc_wmq_propertyValue.indexOf(")") > xmsc_wmq_propertyValue.indexOf("("))
					xmsc_wmq_propertyValue = xmsc_wmq_propertyValue.substring(xmsc_wmq_propertyValue.indexOf("(")+1,xmsc_wmq_propertyValue.indexOf(")"));
				else
					xmsc_wmq_propertyValue = "";
			}
			
			/*
			 * If the Queue manager name is not found, Read the XMSC_WMQ_RESOLVED_QUEUE_MANAGER and send value.
			 */
			if((xmsc_wmq_propertyValue == null || xmsc_wmq_propertyValue.trim().length() == 0)
					&& "XMSC_WMQ_QUEUE_MANAGER".equals(xmsc_wmq_propertyConstant)) {
				// Reached only when the caller asked for XMSC_WMQ_QUEUE_MANAGER, since the earlier
				// fallbacks rename the constant.
				xmsc_wmq_propertyConstant = "XMSC_WMQ_RESOLVED_QUEUE_MANAGER";
				xmsc_wmq_propertyValue = (String) mJmsReadablePropertyContextImpl_getStringProperty.invoke(jmsObject, xmsc_wmq_propertyConstant);
			}
		}
		MQPPLog.getLogger().debug(MQPPLog.getModule(),CLASS_NAME + "getJMSObjectProperty PropertyName: "+xmsc_wmq_propertyConstant + " PropertyValue: "+xmsc_wmq_propertyValue);
		// The result is trimmed and never null, which getJMSObjectProperties relies on when
		// putting values into a Hashtable.
		return xmsc_wmq_propertyValue == null ? "" : xmsc_wmq_propertyValue.trim();
	}
	
	/**
	 * Gets the xms.wmq property of the WMQ object based on the key.
	 * 
	 * @param jmsObject the MQ WMQ Queue object
	 * @param xmsc_wmq_propertyConstant the constant for the WMQ property
	 * @return the property
	 * @throws Exception the exception
	 */
	public static String getWMQObjectProperty(Object jmsObject,
			String xmsc_wmq_propertyConstant) throws Exception 
	{
		String xmsc_wmq_propertyValue = "";
		
		if (jmsObject != null) 
		{
			Class wmqObjectClass = jmsObject.getClass();
			// Unlike getJMSObjectProperty, there is no re-lookup, so later objects must be
			// instances of the cached method's declaring class.
			if(mwmqReadablePropertyContextImpl_getStringProperty == null  ){
				mwmqReadablePropertyContextImpl_getStringProperty = wmqObjectClass.getMethod("getStringProperty", String.class);
			}	
			
			// The result is cast straight to String, so a non-String value throws
			// ClassCastException here.
			xmsc_wmq_propertyValue = (String) mwmqReadablePropertyContextImpl_getStringProperty.invoke(jmsObject, xmsc_wmq_propertyConstant);
			
			/*
			 * If the Queue manager name is not found, Read the XMSC_WMQ_RESOLVED_QUEUE_MANAGER and send value.
			 */
			if((xmsc_wmq_propertyValue == null || xmsc_wmq_propertyValue.trim().length() == 0)
					&& "XMSC_WMQ_QUEUE_MANAGER".equals(xmsc_wmq_propertyConstant)) {
				// Here the queue manager fallback runs before the host fallback, and there is no
				// port fallback.
				xmsc_wmq_propertyConstant = "XMSC_WMQ_RESOLVED_QUEUE_MANAGER";
				xmsc_wmq_propertyValue = (String) mwmqReadablePropertyContextImpl_getStringProperty.invoke(jmsObject, xmsc_wmq_propertyConstant);
			}
			
			/*
			 * If the Host name is not found, read the property XMSC_WMQ_CONNECTION_NAME_LIST_INT and take the part before "(".
			 */
			if((xmsc_wmq_propertyValue == null || xmsc_wmq_propertyValue.trim().length() == 0) && "XMSC_WMQ_HOST_NAME".equals(xmsc_wmq_propertyConstant))
			{	
				xmsc_wmq_propertyConstant = "XMSC_WMQ_CONNECTION_NAME_LIST_INT";
				// Same parsing as in getJMSObjectProperty: "mqhost(1414)" gives "mqhost".
				xmsc_wmq_propertyValue = (String) mwmqReadablePropertyContextImpl_getStringProperty.invoke(jmsObject, xmsc_wmq_propertyConstant);
				if (xmsc_wmq_propertyValue != null && xmsc_wmq_propertyValue.indexOf("(") >= 0)
					xmsc_wmq_propertyValue = xmsc_wmq_propertyValue.substring(0,xmsc_wmq_propertyValue.indexOf("("));
			}
			
			
		}
		MQPPLog.getLogger().debug(MQPPLog.getModule(),CLASS_NAME + "getWMQObjectProperty PropertyName: "+xmsc_wmq_propertyConstant + " PropertyValue: "+xmsc_wmq_propertyValue);
		return xmsc_wmq_propertyValue == null ? "" : xmsc_wmq_propertyValue.trim();
	}

	/**
	 * Gets the JMS properties of the Producer object.
	 * 
	 * @param jmsObject the JMS Producer object
	 * @param jmsDestination the JMS destination, or null
	 * @return the properties hash table (hashtable)
	 * @throws Exception the exception
	 */
	public static Hashtable getJMSObjectProperties(Object jmsObject,Object jmsDestination)throws Exception 
	{
		// A null JMS object returns this table empty.
		Hashtable properties = new Hashtable();
		String hostName,channelName,portNo,qmgrName;
		if (jmsObject != null)
		{
			/*
			 * Gets the values from JMS Object
			 */
			hostName  = getJMSObjectProperty(jmsObject, "XMSC_WMQ_HOST_NAME");
			// Each getJMSObjectProperty call returns a trimmed non-null string, so the values put
			// below are never null, which Hashtable.put requires.
			channelName = getJMSObjectProperty(jmsObject, "XMSC_WMQ_CHANNEL");
			portNo = getJMSObjectProperty(jmsObject, "XMSC_WMQ_PORT");
			if(jmsDestination != null)
			{
			    Method method;
				// getDeclaredMethod finds the method only if the destination's own class declares
				// it, else NoSuchMethodException is thrown; the null argument means no parameters.
				method = jmsDestination.getClass().getDeclaredMethod("getBaseQueueManagerName", null);
				String basequeueManager = (String)method.invoke(jmsDestination, null);
				// A blank base queue manager falls back to the object's queue manager property; a
				// non-blank one is used untrimmed.
				if(basequeueManager == null || "".equals(basequeueManager.trim()))
				{
					qmgrName = getJMSObjectProperty(jmsObject,"XMSC_WMQ_QUEUE_MANAGER");
				}
				else
				{
					qmgrName = basequeueManager;
				}
				// reqresponse is set whenever a destination is given, whichever source the queue
				// manager name came from.
				properties.put("reqresponse","true");			
			}
			else
				qmgrName = getJMSObjectProperty(jmsObject,"XMSC_WMQ_QUEUE_MANAGER");
			
			String connectionMode = getJMSObjectProperty(jmsObject,"XMSC_WMQ_CONNECTION_MODE");
			String cipherSuite = getJMSObjectProperty(jmsObject,"XMSC_WMQ_SSL_CIPHER_SUITE");
			
			// Example: mode "0" with host "" gives localhost; mode "1" keeps the empty host.
			if(connectionMode.equals(MQCONN_BINDING_MODE) && (hostName == null || hostName.equals("")))
				{
					hostName = "localhost";
				}
			
			
			properties.put(HOST_NAME_PROPERTY, hostName);
			properties.put(CHANNEL_PROPERTY, channelName);
			// An empty port leaves the key out; a non-numeric port such as "1414a" makes new
			// Integer throw NumberFormatException.
			if(!portNo.equals(""))
				properties.put(PORT_PROPERTY, new Integer(portNo));
			properties.put(TRANSPORT_MODE, connectionMode);
			properties.put(QUEUEMANAGER_NAME, qmgrName);
			// The suite is never null here; only a non-empty suite is recorded, under its own
			// literal key.
			if(cipherSuite != null && !cipherSuite.equals(""))
			{
				properties.put("SSL Cipher Suite", cipherSuite);
			}	
		}
		MQPPLog.getLogger().debug(MQPPLog.getModule(),CLASS_NAME + "getJMSObjectProperties properties: "+properties);
		return properties;
	}

	public static String checkMultipleQueues(String qName) {
		// Null and "" are returned unchanged.
		if(qName !=null && qName.length() != 0){
			 int lastLocation = qName.lastIndexOf('|');
			 // Example: "X|Queues|Q1" has its last '|' at 8, so substring(2) keeps "Queues|Q1"; a
			 // last '|' at 0 to 6, as in "Queues|Q1", leaves the name unchanged.
			 if(lastLocation >6)
			 {
				qName = qName.substring(lastLocation-QUEUE_PREFIX_LENGTH);
			 }else if(lastLocation == -1)
			 {
				 // A name with no '|' gets the prefix, so "Q1" becomes "Queues|Q1".
				 qName = "Queues|"+qName;
			 }
		 }
		return qName;
 		
 	}

	 /**
	  * This Method formats the JMS Queue name
	  * @param queName the JMS queue name
	  * @return the part from the last '/' on, or the name unchanged
	  */
	 public static String formatJMSQueueName(String queName){
		 if(queName !=null && queName.length() != 0){
			 int lastLocation = queName.lastIndexOf('/'); 
			 if(lastLocation >0)
			 {
				 queName = queName.substring(lastLocation);
			 }
		 }
		 return queName;
	 }
}
