package com.dorratra.powerpack.webservices;

import com.dorratra.introscope.agent.AgentNotAvailableException;
import com.dorratra.introscope.agent.IAgent;
import com.dorratra.powerpack.websphereMQ.agent.extensions.nameformatter.logger.MQPPLog;
import com.dorratra.util.feedback.IModuleFeedbackChannel;
import com.dorratra.util.feedback.Module;
import com.dorratra.util.properties.IndexedProperties;

import java.io.File;
import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.Hashtable;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * Static helpers of the web-services extension: reflection, logging and error handling (handed
 * to MQPPLog, which holds the same core), the switches read from the agent's properties under
 * the KConstants keys, and the class loaders and protocols that the handler insertion shares.
 */
public class WSMUtils implements KConstants {

	private static final Module kModule = new Module("WebServices");

	/** Agent home set by the bootstrap agent. */
	private static final String kAgentHomeProperty = "introscope.agent.bootstrap.home";

	private static final String kExtensionDirectory = "ext";

	private static final String kWebServicesAgentJar = "WebServicesAgent.jar";

	/** One extension loader per application loader, so each host loader sees its own classes. */
	private static final Map<ClassLoader, WeakReference<ClassLoader>> sExtensionClassLoaders = new WeakHashMap<ClassLoader, WeakReference<ClassLoader>>();

	private static ClassLoader sWilyClassLoader;

	private static Object sWsdmProviderProtocol;

	private static Object sWsdmClientProtocol;

	private static Object sWsdmRpcClientProtocol;

	public static Module getModule() {
		return kModule;
	}

	/*
	 * reflection
	 */
	public static Object invokeMethodOnObject(Object invocationTarget, String methodName) throws NoSuchMethodException,
			SecurityException, IllegalArgumentException, IllegalAccessException, InvocationTargetException {
		return MQPPLog.invokeMethodOnObject(invocationTarget, methodName);
	}

	public static Object invokeMethodOnObject(Object invocationTarget, String methodName, Class[] argumentTypes, Object[] arguments)
			throws NoSuchMethodException, SecurityException, IllegalArgumentException, IllegalAccessException, InvocationTargetException {
		return MQPPLog.invokeMethodOnObject(invocationTarget, methodName, argumentTypes, arguments);
	}

	public static Object invokeMethodOnClass(Class theClass, String methodName) throws NoSuchMethodException, SecurityException,
			IllegalArgumentException, IllegalAccessException, InvocationTargetException {
		return MQPPLog.invokeMethodOnClass(theClass, methodName);
	}

	public static Object invokeMethodOnClass(Class theClass, String methodName, Class[] argumentTypes, Object[] arguments)
			throws NoSuchMethodException, IllegalAccessException, InvocationTargetException {
		return MQPPLog.invokeMethodOnClass(theClass, methodName, argumentTypes, arguments);
	}

	public static Method getMethodForObject(Object invocationTarget, String methodName, Class[] parameterSignature)
			throws NoSuchMethodException, SecurityException, IllegalArgumentException {
		return MQPPLog.getMethodForObject(invocationTarget, methodName, parameterSignature);
	}

	/**
	 * Calls a parameterless method that the target's class declares itself, whatever its access.
	 */
	public static Object invokeDeclaredMethodOnObject(Object invocationTarget, String methodName) throws NoSuchMethodException,
			SecurityException, IllegalArgumentException, IllegalAccessException, InvocationTargetException {
		// Only the runtime class itself is searched. A method that is only inherited from a
		// superclass gives NoSuchMethodException.
		Method theMethod = invocationTarget.getClass().getDeclaredMethod(methodName, new Class[] {});
		theMethod.setAccessible(true);
		return theMethod.invoke(invocationTarget, new Object[] {});
	}

	/**
	 * Returns the value of a field of the target, private ones and those of its superclasses
	 * included.
	 */
	public static Object getField(Object invocationTarget, String fieldName) throws NoSuchFieldException, SecurityException,
			IllegalArgumentException, IllegalAccessException {
		// Walks from the runtime class up to Object. The first class that declares the name wins,
		// so a subclass field hides a superclass field of the same name.
		for (Class theClass = invocationTarget.getClass(); theClass != null; theClass = theClass.getSuperclass()) {
			try {
				Field theField = theClass.getDeclaredField(fieldName);
				theField.setAccessible(true);
				return theField.get(invocationTarget);
			} catch (NoSuchFieldException notHere) {
				// look in the superclass
			}
		}
		// Reached only when no class in the chain declares the field.
		throw new NoSuchFieldException(fieldName);
	}

	/**
	 * Finds the stub's _getProperty(String) method on the class or one of its superclasses.
	 */
	public static Method find_GetPropertyWithStringArgMethod(Class theClass) throws NoSuchMethodException {
		// Declared methods are tried first, so private and protected accessors are found as well
		// as public ones.
		for (Class current = theClass; current != null; current = current.getSuperclass()) {
			try {
				Method theMethod = current.getDeclaredMethod(k_PropertyAccessorMethod, kSingleStringClassArray);
				theMethod.setAccessible(true);
				return theMethod;
			} catch (NoSuchMethodException notHere) {
				// look in the superclass
			}
		}
		// Last try is the public lookup, which also searches interfaces. It throws
		// NoSuchMethodException when nothing matches.
		return theClass.getMethod(k_PropertyAccessorMethod, kSingleStringClassArray);
	}

	public static String toString(Object object) {
		// Null stays null rather than becoming the text "null".
		return object == null ? null : object.toString();
	}

	/*
	 * logging and errors
	 */
	public static IModuleFeedbackChannel getLogger() {
		return MQPPLog.getLogger();
	}

	/**
	 * The shared logger re-reads the agent's log levels on its own timer; this only makes sure
	 * that the timer runs.
	 */
	public static void refreshLogLevels() {
		MQPPLog.getLogger();
	}

	public static String dumpStackTrace(Throwable e) {
		return MQPPLog.dumpStackTrace(e);
	}

	public static void handleError(IAgent theAgent, String localizationKey, Throwable theException) {
		MQPPLog.handleError(theAgent, localizationKey, theException);
	}

	public static void handleError(IAgent theAgent, String localizationKey) {
		MQPPLog.handleError(theAgent, localizationKey);
	}

	/**
	 * Logs a plain message with its exception; the stack goes with it when verbose is on.
	 */
	public static void handleException(IAgent theAgent, String message, Throwable theException) {
		IModuleFeedbackChannel logger = theAgent.IAgent_getModuleFeedback();
		if (logger.isVerboseEnabled()) {
			logger.warn(message, theException);
		} else {
			logger.warn(message + " (" + theException + ")");
		}
	}

	public static IAgent getAgent() throws AgentNotAvailableException {
		return MQPPLog.getAgent();
	}

	public static IndexedProperties getAgentConfiguration() throws AgentNotAvailableException {
		return MQPPLog.getAgentConfiguration();
	}

	/*
	 * switches read from the agent's properties
	 */
	private static boolean getBooleanProperty(String key, boolean defaultValue) {
		// Without an agent, every switch reads as its default, as if the property were unset.
		try {
			return getAgentConfiguration().getBooleanProperty(key, defaultValue);
		} catch (AgentNotAvailableException e) {
			return defaultValue;
		}
	}

	private static String getProperty(String key) {
		// Null without an agent, as for an unset key.
		try {
			return getAgentConfiguration().getProperty(key);
		} catch (AgentNotAvailableException e) {
			return null;
		}
	}

	public static boolean correlationEnabled() {
		return getBooleanProperty(kCorrelationEnabled, true);
	}

	public static boolean correlationSOAPInsertionEnabled() {
		// the SOAP exception analyzer switches insertion off at run time through the hot flag
		return getBooleanProperty(kCorrelationSOAPIntertionEnabled, true) && SoapHeaderInsertionPropertyConfiguration.isCorrelationSoapInsertionEnabledHot();
	}

	public static boolean correlationHTTPInsertionEnabled() {
		return getBooleanProperty(kCorrelationHTTPInsertionEnabled, true);
	}

	public static boolean correlationSOAPReadEnabled() {
		return getBooleanProperty(kCorrelationSOAPReadEnabled, true);
	}

	public static boolean correlationHTTPReadEnabled() {
		return getBooleanProperty(kCorrelationHTTPReadEnabled, true);
	}

	public static boolean prependClientHandlerEnabled() {
		return getBooleanProperty(kPrependClientHandler, true);
	}

	public static boolean appendServerHandlerEnabled() {
		return getBooleanProperty(kAppendServerHandler, true);
	}

	/**
	 * These three switches are off unless the property is set. The ones above are on by default.
	 */
	public static boolean axisClearingSOAPActorAttributeEnabled() {
		return getBooleanProperty(kAxisClearingSOAPActorAttribute, false);
	}

	public static boolean cxfClearSOAPActionHeaderEnabled() {
		return getBooleanProperty(kCXFClearSOAPActionHeader, false);
	}

	public static boolean xmlParsingEnabled() {
		return getBooleanProperty(kNameResolutionUsingSoapXmlParsing, false);
	}

	/**
	 * none / wily / all as 0 / 1 / 2; unset or unknown gives the default, wily.
	 */
	public static int cxfClearOldHeaders() {
		String value = getProperty(kCXFClearOldHeaders);
		// Matching ignores case and surrounding blanks. A value such as " ALL " picks the all
		// mode, while an unrecognised value falls through to the default.
		if (value != null) {
			value = value.trim();
			if (kCXFClearOldHeaders_none_str.equalsIgnoreCase(value)) {
				return kCXFClearOldHeaders_none;
			}
			if (kCXFClearOldHeaders_wily_str.equalsIgnoreCase(value)) {
				return kCXFClearOldHeaders_wily;
			}
			if (kCXFClearOldHeaders_all_str.equalsIgnoreCase(value)) {
				return kCXFClearOldHeaders_all;
			}
		}
		return kCXFClearOldHeaders_default;
	}

	public static String getJAXWSHeadersClassName() {
		String value = getProperty(kJAXWSHeadersClassName);
		// Only an unset key gives the default. An empty value is returned unchanged.
		return value == null ? kJAXWSHeadersClassNameDefaultValue : value;
	}

	/**
	 * The WSDM handler's options: each handler property that the agent's properties set, under its
	 * short name, plus the observation type ("1" server, "2" client).
	 */
	public static Hashtable getWSDMHandlerConfig(String observationType) {
		Hashtable<String, String> config = new Hashtable<String, String>();
		String[][] keys = { { kWaitPeriodWSDMHandlerPropertyKey, kWaitPeriodWSDMHandlerProperty },
				{ kQueueSizeMinWSDMHandlerPropertyKey, kQueueSizeMinWSDMHandlerProperty },
				{ kQueueSizeMaxWSDMHandlerPropertyKey, kQueueSizeMaxWSDMHandlerProperty },
				{ kBlockUnknownWSDMHandlerPropertyKey, kBlockUnknownWSDMHandlerProperty },
				{ kLogSoapWSDMHandlerPropertyKey, kLogSoapWSDMHandlerProperty },
				{ kScopeWSDMHandlerPropertyKey, kScopeWSDMHandlerProperty },
				{ kRelInofPingSecondsWSDMHandlerPropertyKey, kRelInofPingSecondsWSDMHandlerProperty },
				{ kAutoDiscoverWSDMHandlerPropertyKey, kAutoDiscoverWSDMHandlerProperty },
				{ kSendSoapWSDMHandlerPropertyKey, kSendSoapWSDMHandlerProperty },
				{ kAgentOnlyWSDMHandlerPropertyKey, kAgentOnlyWSDMHandlerProperty },
				{ kSoapMessageSizeWSDMHandlerPropertyKey, kSoapMessageSizeWSDMHandlerProperty } };
		// Unset keys are left out, not stored empty. Hashtable refuses null values, so putting one
		// would throw.
		for (int i = 0; i < keys.length; i++) {
			String value = getProperty(keys[i][0]);
			if (value != null) {
				config.put(keys[i][1], value);
			}
		}
		// Put last, so it replaces any handler property of the same short name. A null
		// observationType throws NullPointerException here.
		config.put(kObservationTypeWSDMHandlerProperty, observationType);
		return config;
	}

	/*
	 * names
	 */
	public static String formatToBeResourceSafe(String name) {
		if (name == null) {
			return null;
		}
		// Every occurrence of each listed character is replaced one for one, so the length never
		// changes.
		for (int i = 0; i < kIllegalResourceChars.length; i++) {
			name = name.replace(kIllegalResourceChars[i], kResourceReplacementChar);
		}
		return name;
	}

	public static String formatURLToBeResourceSafe(String url) {
		if (url == null) {
			return null;
		}
		// Each token character becomes the whole replacement string, so the result can be longer
		// than the input. The capacity is only a starting size.
		StringBuffer safe = new StringBuffer(url.length());
		for (int i = 0; i < url.length(); i++) {
			char c = url.charAt(i);
			if (kURLTokens.indexOf(c) >= 0) {
				safe.append(kURLTokenReplacementString);
			} else {
				safe.append(c);
			}
		}
		return safe.toString();
	}

	public static String removeTrailingSlash(String uri) {
		// Only one slash is removed: "a//" becomes "a/".
		if (uri != null && uri.endsWith("/")) {
			return uri.substring(0, uri.length() - 1);
		}
		return uri;
	}

	/*
	 * agent home, class loaders and protocols
	 */
	public static String getAbsoluteAgentPath() {
		String home = System.getProperty(kAgentHomeProperty);
		// Null when the bootstrap property is not set. A relative home is resolved against the
		// working directory.
		return home == null ? null : new File(home).getAbsolutePath();
	}

	public static String getExtensionDirectory() {
		return kExtensionDirectory;
	}

	/**
	 * A loader holding the named jar of the agent's extension directory, over the given parent.
	 */
	public static ClassLoader createClassLoader(ClassLoader parent, String jarName, IAgent agent) throws Exception {
		// The jar's existence is not checked. URLClassLoader accepts a missing file, and only
		// class lookups through it then fail.
		File jar = new File(getAbsoluteAgentPath() + File.separator + getExtensionDirectory(), jarName);
		if (agent != null && agent.IAgent_getModuleFeedback().isDebugEnabled()) {
			agent.IAgent_getModuleFeedback().debug("WSMUtils.createClassLoader " + jar + " over " + parent);
		}
		return new URLClassLoader(new URL[] { jar.toURI().toURL() }, parent);
	}

	/**
	 * Returns the extension loader for the class loader of the given host object (or for the given
	 * loader), made once per host loader; null when it cannot be made.
	 */
	public static synchronized ClassLoader setClassLoader(Object hostObject, IAgent agent) {
		if (hostObject == null) {
			return null;
		}
		// A ClassLoader argument is itself the parent, not the loader of its class.
		ClassLoader parent = hostObject instanceof ClassLoader ? (ClassLoader) hostObject : hostObject.getClass().getClassLoader();
		if (parent == null) {
			// Classes of the bootstrap loader report a null loader, so the system loader is used
			// as parent instead.
			parent = ClassLoader.getSystemClassLoader();
		}
		// Both the key and the value are weak, so an unloaded host loader drops its entry. A
		// cleared value makes a new loader on the next call.
		WeakReference<ClassLoader> loaderRef = sExtensionClassLoaders.get(parent);
		ClassLoader loader = loaderRef == null ? null : loaderRef.get();
		if (loader == null) {
			try {
				loader = createClassLoader(parent, kWebServicesAgentJar, agent);
				sExtensionClassLoaders.put(parent, new WeakReference<ClassLoader>(loader));
			} catch (Throwable t) {
				// Nothing is cached on failure, so null is returned and the next call tries again.
				getLogger().error("WSMUtils.setClassLoader " + dumpStackTrace(t));
			}
		}
		return loader;
	}

	public static ClassLoader getWilyClassLoader() {
		return sWilyClassLoader;
	}

	public static void setWilyClassLoader(ClassLoader wilyClassLoader) {
		sWilyClassLoader = wilyClassLoader;
	}

	public static Object getWsdmProviderProtocol() {
		return sWsdmProviderProtocol;
	}

	public static void setWsdmProviderProtocol(Object protocol) {
		sWsdmProviderProtocol = protocol;
	}

	public static Object getWsdmClientProtocol() {
		return sWsdmClientProtocol;
	}

	public static void setWsdmClientProtocol(Object protocol) {
		sWsdmClientProtocol = protocol;
	}

	public static Object getWsdmRpcClientProtocol() {
		return sWsdmRpcClientProtocol;
	}

	public static void setWsdmRpcClientProtocol(Object protocol) {
		sWsdmRpcClientProtocol = protocol;
	}
}
