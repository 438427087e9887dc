/*
 * Builds WebSphere MQ metric names by filling the {hostname}, {queuemanager} and {queue}
 * placeholders of a metric path. INameFormatter_format finds which placeholders the path holds.
 * For each one it takes the value cached in InvocationData, or else asks the PlaceHolder that
 * MonitoredClassFactory picks for the traced object's class, then stores the value back in
 * InvocationData. It records each placeholder found as a bit in a marker and passes the values to
 * replaceStringAll, which substitutes them left to right. Host lookup falls back to gethostname
 * and, for loopback names, to getlocalhost.
 */
package com.dorratra.powerpack.websphereMQ.agent.extensions.nameformatter.trace.nameformatter;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.trace.INameFormatter;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.powerpack.websphereMQ.agent.extensions.nameformatter.Kconstants;
import com.dorratra.powerpack.websphereMQ.agent.extensions.nameformatter.MonitoredClasses.MonitoredClassFactory;
import com.dorratra.powerpack.websphereMQ.agent.extensions.nameformatter.MonitoredClasses.PlaceHolder;
import com.dorratra.powerpack.websphereMQ.agent.extensions.nameformatter.logger.MQPPLog;
import com.dorratra.powerpack.websphereMQ.agent.extensions.nameformatter.utils.MQClassLoaderUtil;

import java.net.InetAddress;
import java.net.UnknownHostException;

public class ANameFormatter implements INameFormatter {

	/**
	 * Bit flags, one per placeholder, combined with OR into the marker that tells replaceStringAll
	 * which substitutions to attempt.
	 */
	public static final int HOST_MARKER = 1;
	public static final int QM_MARKER = 2;
	public static final int QUEUE_MARKER = 4;

	@SuppressWarnings("unused")
	public ANameFormatter(IAgent agent) {
	}

	/**
	 * Returns source with only the first occurrence of replaceTarget swapped for replacement. It
	 * finds the target by matching the first character before comparing the whole target, and
	 * returns the text unchanged when the target is absent; for example replaceString("a.x.x",
	 * "x", "y") gives "a.y.x".
	 */
	public String replaceString(final String source, final String replaceTarget, final String replacement) {

		StringBuffer sbSource = new StringBuffer(source);
		char startChar = replaceTarget.charAt(0);

		for (int i = 0; i < sbSource.length(); i++) {
			if (sbSource.charAt(i) == startChar) {
				String compare = sbSource.substring(i, i + replaceTarget.length());
				if (replaceTarget.equals(compare)) {
					sbSource.replace(i, i + replaceTarget.length(), replacement);
					break;
				}
			}
		}
		return sbSource.toString();
	}

	/**
	 * Replaces the first host, queue manager and queue placeholders, in that
	 * order, each search starting after the previous replacement.
	 *
	 * @param source
	 * @param replacementMarker
	 * @param offset
	 * @param values host name, queue manager name and queue name
	 * @return
	 */
	public String replaceStringAll(final String source, int replacementMarker, int offset, String[] values) {

		StringBuilder sbSource = new StringBuilder(source);
		char startChar = "{hostname}".charAt(0);

		// No host placeholder found: search the whole string
		if (offset < 0) {
			offset = 0;
		}

		int length = sbSource.length();
		// Host is handled first; its offset is the index INameFormatter_format got from indexOf,
		// so the scan starts right at the placeholder.
		if((replacementMarker & HOST_MARKER) == HOST_MARKER){
			for (int i = offset; i < length; i++) {
				if (sbSource.charAt(i) == startChar) {
					String compare = sbSource.substring(i, i + "{hostname}".length());
					if ("{hostname}".equals(compare)) {
						sbSource.replace(i, i + "{hostname}".length(), values[0]);
						// Keeps only the queue manager and queue bits, dropping the host bit.
						replacementMarker &= (QM_MARKER | QUEUE_MARKER);
						// Later scans begin one character past the inserted host name, so a queue
						// manager or queue placeholder is replaced only if it follows the host
						// placeholder. Example: in "a/{hostname}/{queuemanager}" with host "h",
						// the host is found at 2, giving "a/h/{queuemanager}" and offset = 2 + 1 +
						// 1 = 4, where "{queuemanager}" starts.
						offset = i + values[0].length() + 1;
						break;
					}
				}
			}
		}

		if((replacementMarker & QM_MARKER) == QM_MARKER){
			startChar = "{queuemanager}".charAt(0);
			length = sbSource.length();
			for (int i = offset; i < length; i++) {
				if (sbSource.charAt(i) == startChar) {
					String compare = sbSource.substring(i, i + "{queuemanager}".length());
					if ("{queuemanager}".equals(compare)) {
						sbSource.replace(i, i + "{queuemanager}".length(), values[1]);
						replacementMarker &= QUEUE_MARKER;
						// Same rule: the queue search starts one character after the inserted
						// queue manager name.
						offset = i + values[1].length() + 1;
						break;
					}
				}
			}
		}

		if((replacementMarker & QUEUE_MARKER) == QUEUE_MARKER){
			startChar = "{queue}".charAt(0);
			length = sbSource.length();
			for (int i = offset; i < length; i++) {
				if (sbSource.charAt(i) == startChar) {
					String compare = sbSource.substring(i, i + "{queue}".length());
					if ("{queue}".equals(compare)) {
						sbSource.replace(i, i + "{queue}".length(), values[2]);
						replacementMarker = 0;
						break;
					}
				}
			}
		}

		return sbSource.toString();

	}

	/**
	 * Asks the JVM for the local machine's name through InetAddress.getLocalHost; callers use it
	 * in place of loopback names.
	 */
	public String getlocalhost() {
		/** The localhost's IP (name), retrieved through "InetAddress.getLocalHost()" */
		InetAddress addr = null;
		String localhostTemp;
		try {
			addr = InetAddress.getLocalHost();
		} catch (UnknownHostException e) {
			MQPPLog.getLogger().warn(MQPPLog.getModule(), "ANameFormatter:getlocalhost:UnknownHostException: "
					+ e.getMessage());
			MQPPLog.getLogger().debug(e);
		}

		localhostTemp = addr.getHostName();
		return localhostTemp;

	}

	public String gethostname() {
		String hostName = Kconstants.HOST_UNKNOWN;
		try {
			// Only read the host name if the MQEnvironment class was found
			if (MQClassLoaderUtil.CLS_MQEnvironment != null) {
				hostName = (String) MQClassLoaderUtil.fMQEnvironment_hostname.get(null);
				MQPPLog.getLogger().debug(MQPPLog.getModule(),
						"ANameFormatter:gethostname:MQEnvironment hostname: " + hostName);
			}
		} catch (Exception e1) {
			MQPPLog.getLogger().warn(MQPPLog.getModule(),
					"ANameFormatter:getHostName:Exception: " + e1.getMessage());
			MQPPLog.getLogger().debug(e1);
		}
		// The condition also trims hostName in place, so the loopback check sees the trimmed
		// value.
		if (!(hostName == null || (hostName = hostName.trim()).length() == 0 || hostName.equalsIgnoreCase(Kconstants.HOST_UNKNOWN))) {
			if (hostName.equals("localhost") || hostName.equals("127.0.0.1")) {
				MQPPLog.getLogger().debug(MQPPLog.getModule(),
						"ANameFormatter:getHostName:hostname NULL getting localhost name");
				hostName = getlocalhost();
			}

		} else {
			MQPPLog.getLogger().debug(MQPPLog.getModule(),
					"ANameFormatter:INameFormatter_format:gethostname:missing host information");

			hostName = Kconstants.HOST_UNKNOWN;
		}

		return hostName;

	}

	/**
	 * Resolves every placeholder present in name and returns the filled path. A null name is
	 * returned as is, and any exception reaching the outer handler returns the original name
	 * unchanged.
	 */
	public String INameFormatter_format(String name, InvocationData iData) {
		Object invocationObject = null;
		MonitoredClassFactory monclass = null;
		PlaceHolder pholderobj = null;

		int replacementMarker = 0;
		int offset = 0;

		String qManagerName = Kconstants.QM_UNKNOWN;
		String qName = Kconstants.QUEUE_UNKNOWN;
		String hostName = Kconstants.HOST_UNKNOWN;
		String className = Kconstants.CLASS_UNKNOWN;

		try {
			invocationObject = iData.getInvocationObject();

			if (invocationObject != null) {
				Class objcls = invocationObject.getClass();
				// defineVersion is given the object before the factory picks the PlaceHolder for
				// its class name. With no invocation object, pholderobj stays null and each value
				// either falls back or stays unknown.
				MonitoredClassFactory.defineVersion(invocationObject);
				className = objcls.getName();
				MQPPLog.getLogger().debug(MQPPLog.getModule(),
						"ANameFormatter:INameFormatter_format:InvocationObjectClass: " + className);
				MQPPLog.getLogger().debug(MQPPLog.getModule(),
						"ANameFormatter:INameFormatter_format:Metric Path: " + name);

				monclass = new MonitoredClassFactory();
				pholderobj = monclass.getMonitoredClass(className);
			}
			if (name != null) {
				// This index is also the start offset passed to replaceStringAll; it is -1 when
				// there is no host placeholder, and replaceStringAll then searches from 0.
				offset = name.indexOf("{hostname}", 0);
				if (offset >= 0) {
					hostName = (String) iData.get("{hostname}");
					// A value cached in iData is reused without normalization; only a missing or
					// HOST_UNKNOWN value triggers a fresh lookup.
					if (hostName == null || hostName.equals(Kconstants.HOST_UNKNOWN)) {
						try {
							if (pholderobj != null) {
								hostName = pholderobj.getHostName(iData);
								MQPPLog.getLogger().debug(MQPPLog.getModule(),
										"ANameFormatter:INameFormatter_format:after pholderobj.getHostName:Host Name: "
												+ hostName);
							} else {
								// fall back method
								hostName = gethostname();
							}
							if (!(hostName == null || (hostName = hostName.trim()).length() == 0 || hostName
									.equalsIgnoreCase(Kconstants.HOST_UNKNOWN))) {
								hostName = hostName.toLowerCase().trim();

								// Host names are lowercased and colons become dots, so "
								// Host:1414" yields "host.1414".
								hostName = hostName.replace(':', '.');
							} else {
								MQPPLog.getLogger().debug(MQPPLog.getModule(),
										"Object:" + className + " missing hostname: " + hostName);

								hostName = Kconstants.HOST_UNKNOWN;
							}
							// Checked after lowercasing, so an input of "LOCALHOST" also maps to
							// the local machine's name.
							if (hostName.equals("localhost") || hostName.equals("127.0.0.1")) {
								hostName = getlocalhost();
							}
						} catch (Exception e) {
							MQPPLog.getLogger().warn(MQPPLog.getModule(),
									"ANameFormatter:INameFormatter_format:Exception: " + e.getMessage());
							MQPPLog.getLogger().debug(e);
							hostName = Kconstants.HOST_UNKNOWN;
						}
						// Stores the result, including HOST_UNKNOWN, in iData; an unknown value is
						// looked up again on the next call with this InvocationData.
						iData.put("{hostname}", hostName);
					}
					// The marker bit is set whenever the placeholder occurs, whether the value
					// came from the cache or a fresh lookup.
					replacementMarker |= HOST_MARKER;
				}

				if (name.indexOf("{queuemanager}", 0) >= 0) {
					qManagerName = (String) iData.get("{queuemanager}");
					if (qManagerName == null || qManagerName.equals(Kconstants.QM_UNKNOWN)) {
						try {
							MQPPLog.getLogger().debug(MQPPLog.getModule(),
									"ANameFormatter:INameFormatter_format:Inside QManager");
							if (pholderobj != null) {
								qManagerName = pholderobj.getQueueManagerName(iData);
								MQPPLog.getLogger()
										.debug(MQPPLog.getModule(),
												"ANameFormatter:INameFormatter_format:after pholderobj.getQueueManagerName:Queue Manager Name: "
														+ qManagerName);
							}
							// Unlike the host, the queue manager has no fallback: without a
							// PlaceHolder the value stays null here and becomes QM_UNKNOWN.
							if (qManagerName == null || (qManagerName = qManagerName.trim()).length() == 0) {
								MQPPLog.getLogger().debug(MQPPLog.getModule(),
										"Object:" + className + " missing QueueManager name: " + qManagerName);

								qManagerName = Kconstants.QM_UNKNOWN;
							}
						} catch (Exception e) {
							MQPPLog.getLogger().warn(MQPPLog.getModule(),
									"ANameFormatter:INameFormatter_format:QueueManagerPlaceholder: " + e.getMessage());
							MQPPLog.getLogger().debug(e);

							qManagerName = Kconstants.QM_UNKNOWN;
						}
						iData.put("{queuemanager}", qManagerName);
					}
					replacementMarker |= QM_MARKER;
				}

				if (name.indexOf("{queue}", 0) >= 0) {
					qName = (String) iData.get("{queue}");
					// This lookup has no inner try block, so an exception from getQueueName
					// reaches the outer handler and the whole name is returned with no placeholder
					// replaced.
					if (qName == null || qName.equals(Kconstants.QUEUE_UNKNOWN)) {
						if (pholderobj != null) {
							qName = pholderobj.getQueueName(iData);
							MQPPLog.getLogger().debug(MQPPLog.getModule(),
									"ANameFormatter:INameFormatter_format:after pholderobj.getQueueName:Queue Name: "
											+ qName);
						}
						if (qName == null || (qName = qName.trim()).length() == 0) {
							MQPPLog.getLogger().debug(MQPPLog.getModule(),
									"Object:" + className + " missing Queue name: " + qName);

							qName = Kconstants.QUEUE_UNKNOWN;
						}

						iData.put("{queue}", qName);
					}

					replacementMarker |= QUEUE_MARKER;
				}
				
				// The order matches the indexes replaceStringAll reads: 0 host, 1 queue manager, 2
				// queue. Entries for absent placeholders keep their unknown defaults and go unused
				// because their bits are clear.
				String[] values = new String[]{hostName, qManagerName, qName};

				name = replaceStringAll(name, replacementMarker, offset, values);
				return name;
			}
		} catch (Exception e) {
			MQPPLog.getLogger().warn(MQPPLog.getModule(),
					"ANameFormatter:INameFormatter_format:Exception: " + e.getMessage());
			MQPPLog.getLogger().debug(e);
			return name;
		}
		// Reached only when name is null, since the non-null path returns above.
		MQPPLog.getLogger().debug(MQPPLog.getModule(),"ANameFormatter:Resolved Metric Path: " + name);
		return name;
	}
}
