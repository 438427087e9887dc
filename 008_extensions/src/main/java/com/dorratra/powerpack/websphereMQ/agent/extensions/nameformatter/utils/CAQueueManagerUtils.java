/*
 * Resolves an MQ queue manager's name and opens queue manager objects through reflection on MQ
 * client classes, which are loaded from the caller's own class loader.
 * getQueueManagerDetailFromMQManConnJ11 reads the connection properties from a managed connection
 * object and keys a name cache by host|port. On a miss it opens a short-lived queue manager, reads
 * its name through getQMName and then disconnects it. getQueueManagerObject keeps opened queue
 * managers in a keyed map and a list so they can be reused, and replaces any that
 * isQueueManagerConnected reports as no longer connected. The reflective classes, constructors,
 * fields and methods are static and are filled on first use; refreshCache runs at the start of
 * both public entry points, empties the caches after a day and disconnects the queue managers it
 * holds.
 */
package com.dorratra.powerpack.websphereMQ.agent.extensions.nameformatter.utils;

import com.dorratra.powerpack.websphereMQ.agent.extensions.nameformatter.Kconstants;
import com.dorratra.powerpack.websphereMQ.agent.extensions.nameformatter.logger.MQPPLog;
import com.dorratra.powerpack.websphereMQ.agent.extensions.tracer.TraceProperties;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

public final class CAQueueManagerUtils implements Kconstants {

	private static final String CLASS_NAME = "CAQueueManagerUtils.";

	/**
	 * Taken from the first object passed to either entry point; every later Class.forName for the
	 * queue manager class uses this loader, so it resolves the classes visible to that first
	 * caller.
	 */
	private static ClassLoader classLoader = null;
	private static Class cls_MQQueueManager = null;

	/**
	 * Both entry points invoke this (String, Hashtable) constructor with an empty string as the
	 * first argument and the connection properties as the second.
	 */
	private static Constructor constructor_MQQueueManager = null;
	/**
	 * Single-String constructor, used only in binding mode, where the queue manager name from the
	 * properties is passed directly.
	 */
	private static Constructor constructor_BindingMQQueueManager = null;

	/**
	 * Private "properties" field of managed connection classes other than the v6 internal one; it
	 * is re-resolved whenever its declaring class does not match the incoming object.
	 */
	private static Field fMQManagedConnectionJ11_properties = null;
	/**
	 * The same field for the v6 internal class; it is resolved once and then reused.
	 */
	private static Field fMQManagedConnectionJ116_properties = null;

	/**
	 * getAttributeString handles, one for each managed-object base class, re-resolved when the
	 * cached handle's declaring class does not match the queue manager object.
	 */
	private static Method mMQManagedObject_getAttributeString = null;
	private static Method mMQManagedObject6_getAttributeString = null;
	/**
	 * Both handles are resolved once, from the first queue manager object that reaches them, and
	 * are then reused for all later objects.
	 */
	private static Method mMQQueueManager_isConnected = null;
	private static Method mMQQueueManager_disconnect = null;

	/**
	 * <code>queueManagerNamesMap</code> - The synchronized queueManagerNamesMap
	 * cache key is hostname|port and the value is QMName<br/>
	 * It is used to avoid connecting to the QM on every call
	 */
	private static Map queueManagerNamesMap = Collections
			.synchronizedMap(new HashMap<String, String>());

	/**
	 * Queue managers kept open by getQueueManagerObject, keyed by host|qmName. The list keeps
	 * every object that was added, so refreshCache can still disconnect an object after its map
	 * entry has been overwritten.
	 */
	private static Map tempQueueManagersMap = Collections
			.synchronizedMap(new HashMap<String, Object>());
	private static List tempQueueManagersList = Collections
			.synchronizedList(new ArrayList<Object>());

	/**
	 * <code>QM_UNAVAILABLE_INDICATOR</code> - This is used to mark QM, in the
	 * queueManagerNamesMap, as not available to avoid repeatedly reconnecting
	 * to the QM
	 */
	private static String QM_UNAVAILABLE_INDICATOR = "CA_WILY_QM:";

	/**
	 * <code>QM_UNAVAILABLE_CLEANUP_INTERVAL</code> - When this interval is
	 * reached, reconnection is attempted and if connection success, the QM name
	 * is placed in the cache.
	 */
	private static final long QM_UNAVAILABLE_CLEANUP_INTERVAL = 900000; // 15
																		// minutes

	/**
	 * <code>CLEANUP_INTERVAL</code> - When this interval is reached, the cached
	 * queueManagerNamesMap will be cleared
	 */
	private static final long CLEANUP_INTERVAL = 24 * 60 * 60 * 1000; // 24
																		// hours

	/**
	 * <code>mQueueManagersMap</code> - This map is used to store the Queue
	 * Manager object and the name. This will be cleared once the number of
	 * references exceeds 100
	 */
	private static Map mQueueManagersMap = Collections
			.synchronizedMap(new HashMap(32));
	/**
	 * Counts the names added to mQueueManagersMap since the last clear. For example, the 101st new
	 * entry pushes it to 101, and the map is then emptied.
	 */
	private static volatile int numberOfQMReferences = 0;

	/**
	 * Start of the current 24-hour cache period that refreshCache measures against.
	 */
	private static long cleanUpTimeStamp = System.currentTimeMillis();

	/**
	 * Returns "" when the connection property is off, when host or port is blank, or while a
	 * failed host|port is still inside its 15-minute wait. A failed connection is marked in the
	 * cache and the exception is rethrown to the caller.
	 */
	public static String getQueueManagerDetailFromMQManConnJ11(
			Object mqManagedConnectionObject) throws Exception {

		// Return empty string, if QM connection is not enabled.
		if (!TraceProperties.MQNAMEFORMATTER_QM_CONNECTION) {
			MQPPLog
					.getLogger()
					.debug(
							MQPPLog.getModule(),
							CLASS_NAME
									+ "getQueueManagerDetailFromMQManConnJ11(mqManagedConnectionObject)"
									+ "  MQNameFormatter QM connection property is set to false. As a result, "
									+ "users will notice few unknown nodes in the investigator");
			return "";
		}
		String qmName = "";

		Hashtable props = new Hashtable();
		Class mqManagedConnectionClass = mqManagedConnectionObject.getClass();

		Object mqQueueManagerObject = null;

		// Runs first, so a name cached more than a day ago is dropped before the lookup below.
		refreshCache();

		// Defer the loading of classes, constructors to lazy initialization
		if (classLoader == null || constructor_MQQueueManager == null) {
			classLoader = mqManagedConnectionClass.getClassLoader();
			cls_MQQueueManager = Class.forName(
					"com.ibm.mq.MQQueueManager", false, classLoader);
			constructor_MQQueueManager = cls_MQQueueManager.getConstructor(
					String.class, Hashtable.class);
		}

		// The exact class name decides which of the two cached Field handles reads the properties
		// table.
		if (mqManagedConnectionClass.getName().equals(
				"com.ibm.msg.client.wmq.v6.base.internal."
						+ "MQManagedConnectionJ11")) {
			if (fMQManagedConnectionJ116_properties == null) {
				fMQManagedConnectionJ116_properties = mqManagedConnectionClass
						.getDeclaredField("properties");
				fMQManagedConnectionJ116_properties.setAccessible(true);
			}
			props = (Hashtable) fMQManagedConnectionJ116_properties
					.get(mqManagedConnectionObject);
		} else {
			// Re-resolving when the cached Field belongs to an unrelated class gives each managed
			// connection class its own field, instead of calling Field.get on the wrong type.
			if (fMQManagedConnectionJ11_properties == null
					|| !fMQManagedConnectionJ11_properties.getDeclaringClass()
							.isInstance(mqManagedConnectionObject)) {
				fMQManagedConnectionJ11_properties = mqManagedConnectionClass
						.getDeclaredField("properties");
				fMQManagedConnectionJ11_properties.setAccessible(true);
			}
			props = (Hashtable) fMQManagedConnectionJ11_properties
					.get(mqManagedConnectionObject);
		}

		String hostname = String.valueOf(props.get("hostname"));
		String port = String.valueOf(props.get("port"));

		/*
		 * In case of BINDING transport type, there is no hostname, so the
		 * dummy hostname "localhost" is used for the cache key.
		 */
		if ((hostname == null || hostname.trim().length() == 0)
				&& props.get("transport").equals("MQSeries Bindings")) {
			hostname = "localhost";
		}

		// The name cache is consulted, and a connection attempted, only when both host and port
		// are non-blank.
		if ((hostname != null && hostname.trim().length() != 0)
				&& (port != null && port.trim().length() != 0)) {

			/**
			 * Check if the QM name is available in the queueManagerNamesMap. If
			 * not create the Queue Manager object and get the name.
			 */
			String hostPortKey = new StringBuilder(hostname).append("|")
					.append(port).toString();
			qmName = (String) queueManagerNamesMap.get(hostPortKey);

			MQPPLog
					.getLogger()
					.debug(
							MQPPLog.getModule(),
							CLASS_NAME
									+ "getQueueManagerDetailFromMQManConnJ11(mqManagedConnectionObject)"
									+ " Queue Manager Name from Cache: "
									+ qmName + " for " + hostPortKey);

			// A cache entry holds either a real name or the unavailable prefix followed by the
			// failure time in milliseconds; either a missing entry or a marker sends control into
			// the connection path.
			if (qmName == null || qmName.trim().length() == 0
					|| qmName.startsWith(QM_UNAVAILABLE_INDICATOR)) {

				Object arg[] = { new String(""), props };

				try {
					if (qmName != null
							&& qmName.startsWith(QM_UNAVAILABLE_INDICATOR)) {
						// Example: a failure marked at T and a call at T+600000 give a difference
						// below 900000, so no connection is made; a call at T+900001 connects
						// again.
						long lastTimeStampCheck = Long.parseLong(qmName
								.substring(QM_UNAVAILABLE_INDICATOR.length()));
						if (System.currentTimeMillis() - lastTimeStampCheck > QM_UNAVAILABLE_CLEANUP_INTERVAL) {
							mqQueueManagerObject = constructor_MQQueueManager
									.newInstance(arg);
						} else {
							// Inside the wait window the marker is replaced by "", so callers
							// never receive the marker text.
							qmName = "";
						}
					} else {
						mqQueueManagerObject = constructor_MQQueueManager
								.newInstance(arg);
					}
				} catch (Exception e) {
					// Stamping the current time restarts the 15-minute wait before the next
					// attempt. The exception is then rethrown, so this call returns no name.
					MQPPLog
							.getLogger()
							.debug(
									MQPPLog.getModule(),
									CLASS_NAME
											+ "getQueueManagerDetailFromMQManConnJ11(mqManagedConnectionObject) Could not connect to queue manager at "
											+ hostPortKey);

					// Store the current time and re-connect to get the QM name
					// accurately after 15 minutes
					queueManagerNamesMap
							.put(
									hostPortKey,
									QM_UNAVAILABLE_INDICATOR
											+ System.currentTimeMillis());
					disconnectQueueManager(mqQueueManagerObject);
					throw e;
				}

				// Null here only when the wait window skipped the connection attempt.
				if (mqQueueManagerObject != null) {
					try {
						// The finally block disconnects the queue manager that was opened only to
						// read its name, whether or not reading and caching the name succeeds.
						qmName = getQMName(mqQueueManagerObject);
						queueManagerNamesMap.put(hostPortKey, qmName);
					} finally {
						disconnectQueueManager(mqQueueManagerObject);
						mqQueueManagerObject = null;
					}
				}
			}
		}
		MQPPLog.getLogger().debug(
				MQPPLog.getModule(),
				CLASS_NAME
						+ "getQueueManagerDetailFromMQManConnJ11(mqManagedConnectionObject)"
						+ " Queue Manager Name: " + qmName);
		return qmName;
	}

	/**
	 * This method will return the Queue Manager Name from a QM Object.<br/>
	 * A synchronized map of qmObject to qmName is used to associate Queue
	 * Manager Name with the Queue Manager object.<br/>
	 * Once the value is obtained, it will not be recomputed <br/>
	 * If the number of references exceeds 100, the map is cleared. <br/>
	 * 
	 * @param mqQueueManagerObject
	 * @return String the Queue Manager Name
	 */
	public static String getQMName(Object mqQueueManagerObject) {
		// Looks up a name already cached for this exact object before doing any reflection.
		// Exceptions are logged at debug level and not rethrown.
		String qmName = "";
		try {
			if (mqQueueManagerObject != null) {
				qmName = (String) mQueueManagersMap.get(mqQueueManagerObject);
				if (qmName == null || qmName.length() == 0) {
					// Both int arguments are passed unchanged to getAttributeString.
					Object[] arglist = { new Integer(2015), new Integer(48) };

					Class mqQueueManagerSuperClass = mqQueueManagerObject
							.getClass().getSuperclass();
					// If the object's direct superclass is MQQueueManager itself, the lookup steps
					// up one more level, so getAttributeString is looked up on the base class
					// above it.
					if (mqQueueManagerSuperClass.getName().equals(
							"com.ibm.mq.MQQueueManager")) {
						mqQueueManagerSuperClass = mqQueueManagerSuperClass
								.getSuperclass();
					}

					if (mqQueueManagerSuperClass
							.getName()
							.equals(
									"com.ibm.msg.client.wmq.v6.base.internal."
											+ "MQManagedObject")) {

						if (mMQManagedObject6_getAttributeString == null
								|| !mMQManagedObject6_getAttributeString
										.getDeclaringClass().isInstance(
												mqQueueManagerObject)) {
							mMQManagedObject6_getAttributeString = mqQueueManagerSuperClass
									.getMethod(
											"getAttributeString",
											new Class[] { int.class, int.class });
						}
						qmName = ((String) mMQManagedObject6_getAttributeString
								.invoke(mqQueueManagerObject, arglist)).trim();

					} else {

						if (mMQManagedObject_getAttributeString == null
								|| !mMQManagedObject_getAttributeString
										.getDeclaringClass().isInstance(
												mqQueueManagerObject)) {
							mMQManagedObject_getAttributeString = mqQueueManagerSuperClass
									.getMethod(
											"getAttributeString",
											new Class[] { int.class, int.class });

						}
						qmName = ((String) mMQManagedObject_getAttributeString
								.invoke(mqQueueManagerObject, arglist)).trim();
					}

					// An empty name is still stored, but the length check above treats it as a
					// miss, so the next call queries the object again.
					mQueueManagersMap.put(mqQueueManagerObject, qmName);
					numberOfQMReferences++;
				}
				// Checked on cache hits too, so the map is trimmed even when nothing new was
				// added.
				if (numberOfQMReferences > 100) {
					mQueueManagersMap.clear();
					numberOfQMReferences = 0;
				}
			}
		} catch (Exception e) {
			MQPPLog.getLogger().debug(MQPPLog.getModule(), CLASS_NAME
					+ "getQMName(mqQueueManagerObject) ", e);
		}
		MQPPLog.getLogger()
				.debug(
						MQPPLog.getModule(),
						CLASS_NAME + "getQMName(mqQueueManagerObject)"
								+ " Queue Manager Name: " + qmName);
		return qmName;
	}

	/**
	 * Returns null when the connection property is off or mqjmsobject is null. Otherwise it
	 * returns a cached queue manager that is still connected, or a newly constructed one that is
	 * recorded in both the map and the list.
	 */
	public static Object getQueueManagerObject(Object mqjmsobject,
			Hashtable props) {
		if (!TraceProperties.MQNAMEFORMATTER_QM_CONNECTION) {
			MQPPLog
					.getLogger()
					.debug(
							MQPPLog.getModule(),
							CLASS_NAME
									+ "getQueueManagerObject(mqjmsobject,props) "
									+ " MQNameFormatter QM connection property is set to false. As a result, "
									+ "users will notice few unknown nodes in the investigator");
			return null;
		}

		Object qmgrObj = null;

		String qmObjectKey = null;

		Object[] arg = null;

		refreshCache();

		if (mqjmsobject != null) {
			try {

				// Defer the loading of classes, constructors to lazy
				// initialization
				if (classLoader == null) {
					classLoader = mqjmsobject.getClass().getClassLoader();
					cls_MQQueueManager = Class.forName(
							"com.ibm.mq.MQQueueManager", false, classLoader);
				}

				String connectionMode = (String) props
						.get("TRANSPORT_MODE");
				// TRANSPORT_MODE chooses between a name-only binding connection and a client
				// connection built from the whole properties table.
				if (CAMQUtils.MQCONN_BINDING_MODE.equals(connectionMode)) {

					// Defer the loading of classes, constructors to lazy
					// initialization
					if (constructor_BindingMQQueueManager == null) {
						constructor_BindingMQQueueManager = cls_MQQueueManager
								.getConstructor(new Class[] { String.class });
					}

					String qmName = (String) props
							.get("QUEUEMANAGER_NAME");
					// Binding mode has no hostname, so the key uses "localhost" as its host part.
					qmObjectKey = new StringBuilder(
							"localhost").append("|").append(
							qmName).toString();

					qmgrObj = tempQueueManagersMap.get(qmObjectKey);
					// isQueueManagerConnected also disconnects a stale object when it reports
					// false, so that object is not left open when it is replaced.
					if (qmgrObj == null || !isQueueManagerConnected(qmgrObj)) {
						qmgrObj = constructor_BindingMQQueueManager
								.newInstance(new String[] { qmName });
						tempQueueManagersMap.put(qmObjectKey, qmgrObj);
						tempQueueManagersList.add(qmgrObj);
					}
				} else {

					if (constructor_MQQueueManager == null) {
						constructor_MQQueueManager = cls_MQQueueManager
								.getConstructor(new Class[] { String.class,
										Hashtable.class });
					}

					String hostname = String.valueOf(props.get("hostname"));
					String qmName = (String) props
							.get("QUEUEMANAGER_NAME");
					// Client mode keys on the hostname property plus the queue manager name, so
					// two names on the same host get separate objects.
					qmObjectKey = new StringBuilder(hostname).append("|")
							.append(qmName).toString();

					qmgrObj = tempQueueManagersMap.get(qmObjectKey);
					if (qmgrObj == null || !isQueueManagerConnected(qmgrObj)) {
						arg = new Object[] { new String(""), props };
						qmgrObj = constructor_MQQueueManager.newInstance(arg);
						tempQueueManagersMap.put(qmObjectKey, qmgrObj);
						tempQueueManagersList.add(qmgrObj);
					}
				}
			} catch (Exception e) {
				MQPPLog.getLogger().debug(
						MQPPLog.getModule(),
						CLASS_NAME + "getQueueManagerObject(mqjmsobject,props) ",
						e);
				// The failed key is removed and that object is disconnected, so a later call
				// builds a fresh one instead of reusing it.
				tempQueueManagersMap.remove(qmObjectKey);
				tempQueueManagersList.remove(qmgrObj);
				disconnectQueueManager(qmgrObj);
			}
		}
		MQPPLog.getLogger().debug(MQPPLog.getModule(),
				CLASS_NAME + "getQueueManagerObject(mqjmsobject,props)"
						+ " qmgrObj: " + qmgrObj);
		return qmgrObj;
	}

	/**
	 * Returns false for null, for a disconnected object, or on any reflection failure. A queue
	 * manager that reports itself not connected is also disconnected here as a side effect.
	 */
	public static boolean isQueueManagerConnected(Object mqQueueManager) {
		boolean connectedStatus = false;
		if (mqQueueManager != null) {
			Class mqQueueManagerClass = mqQueueManager.getClass();
			// For this subclass, isConnected is looked up on its superclass instead.
			if (mqQueueManagerClass.getName().equals(
					"com.ibm.mq.MQSPIQueueManager")) {
				mqQueueManagerClass = mqQueueManagerClass.getSuperclass();
			}

			try {
				if (mMQQueueManager_isConnected == null) {
					mMQQueueManager_isConnected = mqQueueManagerClass
							.getMethod("isConnected", new Class[] {});
				}
				// The reflective result is converted through toString and parseBoolean, not cast.
				connectedStatus = Boolean.parseBoolean(
						mMQQueueManager_isConnected.invoke(mqQueueManager)
								.toString());
				if (!connectedStatus) {
					disconnectQueueManager(mqQueueManager);
				}
			} catch (Exception e) {
				MQPPLog
						.getLogger()
						.debug(
								MQPPLog.getModule(),
								CLASS_NAME
										+ "isQueueManagerConnected(mqQueueManager) ",
								e);
			}
		}
		return connectedStatus;
	}

	/**
	 * Reflection and disconnect failures are logged and swallowed, so callers can call this from
	 * catch and finally blocks without a second exception escaping.
	 */
	public static void disconnectQueueManager(Object mqQueueManager) {
		if (mqQueueManager != null) {
			Class mqQueueManagerClass = mqQueueManager.getClass();
			if (mqQueueManagerClass.getName().equals(
					"com.ibm.mq.MQSPIQueueManager")) {
				mqQueueManagerClass = mqQueueManagerClass.getSuperclass();
			}

			try {
				if (mMQQueueManager_disconnect == null) {
					mMQQueueManager_disconnect = mqQueueManagerClass
							.getMethod("disconnect", new Class[] {});
				}
				mMQQueueManager_disconnect.invoke(mqQueueManager);
				mqQueueManager = null;
			} catch (Exception e) {
				MQPPLog
						.getLogger()
						.debug(
								MQPPLog.getModule(),
								CLASS_NAME
										+ "disconnectQueueManager(mqQueueManager) ",
								e);
			}
		}
	}

	/**
	 * This method will clean up <code>queueManagerNamesMap</code> if
	 * {@code CLEANUP_INTERVAL} is reached.<br/>
	 */
	private static void refreshCache() {
		// Once more than a day has passed, every listed queue manager is disconnected before the
		// list and both maps are cleared, and the timestamp is reset to start a new period.
		if (System.currentTimeMillis() - cleanUpTimeStamp > CLEANUP_INTERVAL) {
			queueManagerNamesMap.clear();
			tempQueueManagersMap.clear();
			for (int i = 0; i < tempQueueManagersList.size(); i++) {
				disconnectQueueManager(tempQueueManagersList.get(i));
			}
			tempQueueManagersList.clear();
			cleanUpTimeStamp = System.currentTimeMillis();
		}
		// Applies the same over-100 trim that getQMName applies to the object-to-name map.
		if (numberOfQMReferences > 100) {
			mQueueManagersMap.clear();
			numberOfQMReferences = 0;
		}

	}
}
