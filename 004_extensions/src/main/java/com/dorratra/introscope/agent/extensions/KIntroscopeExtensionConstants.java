/*
 * Holds the property names and default values read by the dependency-map service and tracers: the
 * switch for the SOA dependency map, the boundary tracing settings, and the parameter key for the
 * outgoing node id.
 */
package com.dorratra.introscope.agent.extensions;

/**
 * KIntroscopeExtensionConstants - this class holds Introscope extension constants
 */
public abstract class KIntroscopeExtensionConstants
{

	/**
	 * Constants related to enabling the Map Dependency monitor.
	 */
	public static final String kSoaMapDependencyEnablingProperty = "com.dorratra.introscope.agent.soa.mapdependency.enabled";
	/**
	 * With this default, a missing property leaves both the service and the map tracers off.
	 */
	public static final boolean kSoaMapDependencyEnablingPropertyDefaultValue = false; // default is "off"
	
	/**
	 * Constants related to BundledTrace (boundary tracing)
	 */
	public static final String kBundledTraceEnablingProperty = "com.dorratra.introscope.agent.transactiontrace.boundaryTracing.enable";
	public static final String kBundledTraceClampProperty = "com.dorratra.introscope.agent.transactiontrace.boundaryTracing.clamp";
	public static final String kBundledTraceTimeConstraintProperty = "com.dorratra.introscope.agent.transactiontrace.boundaryTracing.timeOut";
	public static final String kBundledTraceCacheFlushFrequency = "com.dorratra.introscope.agent.transactiontrace.boundaryTracing.cacheFlushFrequency";
	public static final int kBundledTraceSizeDefaultValue = 1000;
	public static final int kBundledTraceClampDefaultValue = 10000;
	public static final long kBundledTraceCacheFlushDefaultValue = 30;
	
	/**
	 * Key under which MapEnablingTracer stores the outgoing node id in the parameter map it passes
	 * with each map component.
	 */
	public static String kOutgoingNode = "OutgoingNode";
}
