package com.dorratra.powerpack.websphereMQ.agent.extensions.nameformatter.utils;

import com.dorratra.powerpack.websphereMQ.agent.extensions.nameformatter.Kconstants;
import com.dorratra.powerpack.websphereMQ.agent.extensions.nameformatter.logger.MQPPLog;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * this class maintains the QM information like host,port in a map. This data
 * will be used when tracers are running.
 * <p>
 * to get the queue manager information we can use {@link #getQMVO(Object)}
 * method.
 * </p>
 * 
 */
public final class QMRepository implements Kconstants {

	private static final String CLASS_NAME = "QMRepository.";

	// here we are using WeakHashMap. So when a queue manager object
	// reference is
	// removed from other references then this QMRepository map also removes it.
	private static Map qmVOsMap = new WeakHashMap();

	// creating empty object to synchronise the mutable changes.
	private static final Object MUTEX_LOCK = new Object();

	/**
	 * based on the queueManger Object it will return the QM Value object. It
	 * checks in the map for existence of QM VO.If not found then it creates the
	 * QM VO based on the underlying QueueManager object.It states QM VO in to
	 * the map accrodingly. Here QM means queue managaer.
	 * 
	 * @param qmObj
	 *            - Queue Manager Object
	 * @return returns the QM Value object, or null if the queue manager object
	 *         is null.
	 */
	public static QMVO getQMVO(Object qmObj) {
		QMVO qmvo = null;
		if (qmObj == null) {
			// nothing to look up.
		} else {
			// try getting the qmvo object from the qmVOsMap.
			synchronized (MUTEX_LOCK) {
				qmvo = (QMVO) qmVOsMap.get(qmObj);
			}
			// The first read is also made under the lock, as WeakHashMap lookups modify the map;
			// a miss is settled under the lock below.
			if (qmvo == null) {
				// Unable to get qmvo based on the object existence.
				// then create a new QMVO object based on the qmgrObject.
				qmvo = createQMVO(qmObj);

				// the creation of QMVO failed.so return null.
				if (qmvo == null) {
					// nothing to store.
				} else {
					// putting the qmvo to the vosMap.
					synchronized (MUTEX_LOCK) {
						// Checked again under the lock because two threads may both miss the
						// first lookup; the first VO stored wins, so every caller gets the same
						// instance for a queue manager.
						QMVO qmvo1 = (QMVO) qmVOsMap.get(qmObj);
						if (qmvo1 == null) {
							// put the VO to the voHashtable map.
							qmVOsMap.put(qmObj, qmvo);
						} else {
							// reusing the previous object.
							qmvo = qmvo1;
						}
					}
				}
			}
		}
		return qmvo;
	}

	/**
	 * will create a new QMValue object.
	 * 
	 * @param qmgrObject
	 *            - queue manager object
	 * @return returns the QMValue object.
	 */
	private static QMVO createQMVO(Object qmgrObject) {
		MQPPLog.getLogger().debug(MQPPLog.getModule(),
				CLASS_NAME + "createQMVO(qmgrObject) entry");
		QMVO qmvo = new QMVO();

		// get the Queue manager name.
		String qmName = CAQueueManagerUtils.getQMName(qmgrObject);
		// An empty name is not stored, so the VO keeps its default name.
		if (qmName != null && qmName.length() != 0) {
			qmvo.setQMName(qmName);
		}

		// get the host name.
		StringBuffer hostName = new StringBuffer();
		// get the port number.
		StringBuffer port = new StringBuffer();
		// The buffers stay empty when the property lookup throws, so the host falls back to
		// HOST_UNKNOWN and the port parse below fails quietly.
		getHosNameAndPort(qmgrObject, hostName, port);

		String reslovedHostName = resolveLocalHost(hostName.toString());
		qmvo.setHostName(reslovedHostName);

		// parse the port string to the integer value; an unparsable port is ignored.
		try {
			// An empty or non-numeric port throws NumberFormatException here; it is swallowed so
			// the VO keeps whatever port it had by default.
			qmvo.setPort(new Integer(port.toString()));
		} catch (Exception e) {
		}

		// get the channel name based on the queue manager object.
		String channelName = getChannel(qmgrObject);
		if (channelName != null && channelName.length() != 0) {
			qmvo.setChannelName(channelName);
		}

		// get the CCSID value of the queue manager.
		int ccsid = getCCSID(qmgrObject);
		// -1 is stored when the CCSID property is missing, empty or not a number.
		qmvo.setCcsid(ccsid);

		return qmvo;
	}
	
	/**
	 * appends the host name and the port of the queue manager to the given
	 * buffers.
	 * @param qmgrObj
	 *            - queue manager object
	 * @param hostName
	 *            - buffer receiving the host name
	 * @param port
	 *            - buffer receiving the port
	 */
	private static void getHosNameAndPort(Object qmgrObj,StringBuffer hostName,StringBuffer port) {
		try {
			hostName.append(CAMQUtils
					.getPropertyMQQueueManager(qmgrObj, "hostname"));
			
			port.append(CAMQUtils
					.getPropertyMQQueueManager(qmgrObj, "port"));
			}  catch (Exception e) {
			MQPPLog.getLogger().debug(MQPPLog.getModule(),
					CLASS_NAME + "getHostName(Object) ", e);
		}
	}

	/**
	 * will get the hostname from the queue manager properties.
	 * 
	 * @param qmgrObj
	 *            - queue manager object
	 * @return returns the hostname of the queue manager
	 */
	private static String getHostName(Object qmgrObj) {
		String hostName = "";
		try {
			hostName = CAMQUtils
					.getPropertyMQQueueManager(qmgrObj, "hostname");
			hostName = resolveLocalHost(hostName);
		} catch (Exception e) {
			MQPPLog.getLogger().debug(MQPPLog.getModule(),
					CLASS_NAME + "getHostName(Object) ", e);
		}
		// Unlike the host stored by createQMVO, this result is lower-cased.
		return hostName.toLowerCase();
	}

	/**
	 * replaces "localhost" and "127.0.0.1" by the local host name.
	 * 
	 * @param hostName
	 *            - host name to resolve
	 * @return the resolved host name, or HOST_UNKNOWN if the host name is
	 *         empty.
	 */
	private static String resolveLocalHost(String hostName) {
		// resolve the host value.
		String resloveHostName = null;
		// The trimmed value is assigned back, so "  host  " is compared and stored as "host".
		if (hostName == null || (hostName = hostName.trim()).length() == 0) {
			resloveHostName = HOST_UNKNOWN;
		} else {
			// here we are checking for localhost and 127.0.0.1.
			if (hostName.equals("localhost") || hostName.equals("127.0.0.1")) {
				// resolve the ip address.
				InetAddress addr = null;
				try {
					addr = InetAddress.getLocalHost();
				} catch (UnknownHostException e) {
					MQPPLog.getLogger().error(
							MQPPLog.getModule(),
							"QMRepository:resolveLocalHost:Exception: "
									+ e.getMessage());
					MQPPLog.getLogger().debug(e);
				}
				resloveHostName = addr == null ? hostName : addr.getHostName().trim();
			} else {
				// finally assigned the host value.
				resloveHostName = hostName.trim();
			}
		}
		return resloveHostName;
	}

	/**
	 * will get the port value from the queue manager properties.
	 * 
	 * @param qmgrObj
	 *            - queue mangaer object
	 * @return returns the listener port where the queue mangager is listening.
	 */
	private static int getPort(Object qmgrObj) {
		MQPPLog.getLogger().debug(MQPPLog.getModule(),
				CLASS_NAME + "getPort(qmgrObj)entry");
		int port = -1;
		try {
			String portNumber = CAMQUtils.getPropertyMQQueueManager(qmgrObj,
					"port");
			// parse the string to the integer value.
			if (portNumber != null && portNumber.trim().length() != 0) {
				// Only emptiness is checked first; a value like "14x" throws and leaves the port
				// at -1.
				port = Integer.parseInt(portNumber);
			}
		} catch (Exception e) {
			MQPPLog.getLogger().debug(MQPPLog.getModule(),
					CLASS_NAME + "getPort(qmgrObj)", e);
		}
		return port;
	}

	/**
	 * will get the channel name from the queue manager properties using the
	 * key "channel". If the lookup fails then it returns empty string.
	 * 
	 * @param qmgrObj
	 *            - queue mangaer object
	 * @return returns the channel name based on the queueManager object.
	 */
	private static String getChannel(Object qmgrObj) {
		// Stays empty when the lookup throws; callers treat an empty channel as not set.
		String channel = "";
		try {
			channel = CAMQUtils.getPropertyMQQueueManager(qmgrObj,
					"channel");
		} catch (Exception e) {
			MQPPLog.getLogger().debug(MQPPLog.getModule(),
					CLASS_NAME + "getChannel(qmgrObj)", e);
		}
		return channel;
	}

	/**
	 * will get the CCSID value of the particular queue manager based on the
	 * queue manager object.
	 * 
	 * @param qmgrObj
	 *            - queue manager object
	 * @return returns the CCSID value of the queue manager.
	 */
	private static int getCCSID(Object qmgrObj) {
		int ccsid = -1;
		try {
			String ccsidValue = CAMQUtils.getPropertyMQQueueManager(qmgrObj,
					"CCSID");
			if (ccsidValue != null && ccsidValue.trim().length() != 0) {
				ccsid = Integer.parseInt(ccsidValue);
			}
		} catch (Exception e) {
			MQPPLog.getLogger().debug(MQPPLog.getModule(),
					CLASS_NAME + "getCCSID(qmgrObj)", e);
		}
		return ccsid;
	}
}
