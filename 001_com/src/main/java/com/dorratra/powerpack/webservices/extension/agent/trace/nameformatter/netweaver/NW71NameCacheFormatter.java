/*
 * Builds metric names for one traced call by filling in the {servicename}, {namespace} and
 * {operationname} placeholders of a metric name template. The namespace and the operation name are
 * read from the WSNameCache class, which is loaded by name through the class loader WSMUtils
 * supplies and then queried by method name. The service name comes from the transport of the
 * call's fourth parameter. Each getter catches any Throwable, logs it and falls back to an
 * "Unknown..." value, and it uses the same value when the result is empty. The format method calls
 * only the getters whose placeholder appears, and it stores each value it substitutes in the
 * invocation data.
 */
package com.dorratra.powerpack.webservices.extension.agent.trace.nameformatter.netweaver;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.trace.INameFormatter;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.powerpack.webservices.KConstants;
import com.dorratra.powerpack.webservices.WSMUtils;
import com.dorratra.util.StringUtils;
import com.dorratra.util.feedback.IModuleFeedbackChannel;

public class NW71NameCacheFormatter implements INameFormatter, KConstants
{
	private final IAgent fAgent;
	private final IModuleFeedbackChannel logger;

	public NW71NameCacheFormatter(IAgent pAgent)
	{
		fAgent = pAgent;
		this.logger = pAgent.IAgent_getModuleFeedback();
	}

	public String getNamespace(InvocationData pTracerParameters)
	{
		String namespaceURI = null;

		try
		{
			ClassLoader cl = WSMUtils.getWilyClassLoader();
			// The cache class and its getNamespaceURI method are both resolved by name at call
			// time, so a failure to load or find them lands in the catch below.
			Class cache = cl.loadClass("com.dorratra.powerpack.webservices.extension.agent.trace.nameformatter.WSNameCache");
			namespaceURI = (String) WSMUtils.invokeMethodOnClass(cache, "getNamespaceURI");

		}
		catch(Throwable e)
		{
			namespaceURI = "UnknownNamespace";

			WSMUtils.getLogger().error("WSNameCacheFormatter::getNamespace.Unable to getNamespace:" + e);
		}

		// An empty result from the cache is replaced by the same placeholder as a caught failure.
		return StringUtils.isEmpty(namespaceURI) ? "UnknownNamespace" : namespaceURI;
	}

	public String getOperationName(InvocationData pTracerParameters)
	{
		String operationName;

		try
		{
			ClassLoader cl = WSMUtils.getWilyClassLoader();
			Class cache = cl.loadClass("com.dorratra.powerpack.webservices.extension.agent.trace.nameformatter.WSNameCache");
			operationName = (String) WSMUtils.invokeMethodOnClass(cache, "getOperationName");
		}
		catch(Throwable e)
		{
			operationName = "UnknownOperationName";

			WSMUtils.getLogger().error("WSNameCacheFormatter::getOperationName.Unable to getOperationName:" + e);
		}

		return StringUtils.isEmpty(operationName) ? "UnknownOperationName" : operationName;
	}

	public String getServiceName(InvocationData pTracerParameters)
	{
		String webserviceName = null;

		try
		{
			// the parameter at index 3 is the runtime context
			Object runtimeCtx = pTracerParameters.getInvocationParameterAsObject(3);

			// getTransport
			Object transport = WSMUtils.invokeMethodOnObject(runtimeCtx, "getTransport");

			// The transport's entry point ID serves as the service name, and it is made URL
			// resource safe before it is returned.
			webserviceName = (String) WSMUtils.invokeMethodOnObject(transport, "getEntryPointID");

			// make the URL resource safe
			webserviceName = WSMUtils.formatURLToBeResourceSafe(webserviceName);
		}
		catch(Throwable e)
		{
			webserviceName = "UnknownService";

			WSMUtils.getLogger().error("WSNameCacheFormatter::getServiceName.Unable to getWebserviceName:" + e);
		}

		return StringUtils.isEmpty(webserviceName) ? "UnknownService" : webserviceName;
	}

	/**
	 * Gets the agent.
	 * 
	 * @return the agent
	 */
	protected IAgent getAgent()
	{
		return fAgent;
	}

	/**
	 * Placeholders are checked in a fixed order, each against the template as already rewritten,
	 * and only placeholders that are present trigger a lookup. For
	 * "WS|{servicename}|{operationname}", getServiceName and getOperationName run and getNamespace
	 * never does. A null template comes back as null. An Exception partway through returns the
	 * template with the replacements made so far.
	 */
	public String INameFormatter_format(String originalMetricName, InvocationData pTracerParameters)
	{
		String namespace = null;
		String operationName = null;
		String webserviceName = null;

		try
		{
			if(originalMetricName != null)
			{
				// servicename
				if(originalMetricName.indexOf("{servicename}", 0) >= 0)
				{
					webserviceName = getServiceName(pTracerParameters);

					// The service name is formatted a second time here, on top of the URL
					// formatting already done in getServiceName.
					webserviceName = WSMUtils.formatToBeResourceSafe(webserviceName);

					originalMetricName = StringUtils.replace(originalMetricName, "{servicename}", webserviceName);

					// store the servicename.
					pTracerParameters.put("com.dorratra.powerpack.webservices.trace.ServiceNameKey", webserviceName);
				}

				// namespace
				if(originalMetricName.indexOf("{namespace}", 0) >= 0)
				{
					namespace = getNamespace(pTracerParameters);
					namespace = WSMUtils.formatToBeResourceSafe(namespace);
					originalMetricName = StringUtils.replace(originalMetricName, "{namespace}", namespace);

					// store the namespace
					pTracerParameters.put("com.dorratra.powerpack.webservices.trace.NamespaceKey", namespace);
				}

				// operationname
				if(originalMetricName.indexOf("{operationname}", 0) >= 0)
				{
					operationName = getOperationName(pTracerParameters);
					operationName = WSMUtils.formatToBeResourceSafe(operationName);
					originalMetricName = StringUtils.replace(originalMetricName, "{operationname}", operationName);

					// store the OperationName
					pTracerParameters.put("com.dorratra.powerpack.webservices.trace.OperationNameKey", operationName);
				}
			}
		}
		catch(Exception e)
		{
			WSMUtils.getLogger().error("WSNameCacheFormatter.INameFormatter_format() Error:" + e);
		}

		return originalMetricName;
	}
}
