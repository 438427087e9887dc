package com.dorratra.powerpack.webservices.extension.agent.trace.soap;

/**
 * Per-thread flags between the SOAP header tracers: a transaction trace or error snapshot header
 * seen on the request, and whether the SOAP message was already added to the trace for it.
 */
public class WSDMEventCache {

	private static final int kTransactionTrace = 0;
	private static final int kErrorSnapshot = 1;
	private static final int kTTSOAPMessageAdded = 2;
	private static final int kERSOAPMessageAdded = 3;

	/**
	 * One array of four flags per thread, indexed by the constants above. All flags start false,
	 * and nothing here sets one back to false except clearEventCache.
	 */
	private static ThreadLocal<boolean[]> sEvents = new ThreadLocal<boolean[]>() {
		protected boolean[] initialValue() {
			return new boolean[4];
		}
	};

	public static void setTransactionTraceEvent() {
		sEvents.get()[kTransactionTrace] = true;
	}

	public static boolean getTransactionTraceEvent() {
		return sEvents.get()[kTransactionTrace];
	}

	public static void setErrorSnapshotEvent() {
		sEvents.get()[kErrorSnapshot] = true;
	}

	public static boolean getErrorSnapshotEvent() {
		return sEvents.get()[kErrorSnapshot];
	}

	public static void setTTSOAPMessageAddEvent() {
		sEvents.get()[kTTSOAPMessageAdded] = true;
	}

	public static boolean getTTSOAPMessageAddEvent() {
		return sEvents.get()[kTTSOAPMessageAdded];
	}

	public static void setERSOAPMessageAddEvent() {
		sEvents.get()[kERSOAPMessageAdded] = true;
	}

	public static boolean getERSOAPMessageAddEvent() {
		return sEvents.get()[kERSOAPMessageAdded];
	}

	/**
	 * remove() drops the whole array, so the next access on this thread starts again from four
	 * false flags.
	 */
	public static void clearEventCache() {
		sEvents.remove();
	}
}
