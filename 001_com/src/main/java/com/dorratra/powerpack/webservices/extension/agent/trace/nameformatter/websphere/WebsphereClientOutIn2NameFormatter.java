/*
 * Names outbound client calls from two sources. The service name is the address of the call
 * options' To reference, reached from the invocation object. The namespace and operation name both
 * come from the first child of the SOAP body in the message context passed as parameter 0;
 * getChild fetches it. Each getter caches its result in the InvocationData under a fixed key and
 * stores a placeholder on failure, so the lookup runs once per invocation.
 */
package com.dorratra.powerpack.webservices.extension.agent.trace.nameformatter.websphere;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.powerpack.webservices.WSMUtils;
import com.dorratra.powerpack.webservices.extension.agent.trace.nameformatter.ANameFormatter;
import com.dorratra.util.feedback.IModuleFeedbackChannel;

/**
 * The Class WebsphereClientOutIn2NameFormatter.
 */
public class WebsphereClientOutIn2NameFormatter extends ANameFormatter {

	/**
	 * Set in the constructor from the agent's module feedback channel; the debug calls below use
	 * it without a level check.
	 */
	protected IModuleFeedbackChannel logger = null;

	/**
	 * Instantiates a new websphere client out in2 name formatter.
	 *
	 * @param agent the agent
	 */
	public WebsphereClientOutIn2NameFormatter(IAgent agent) {
		super(agent);
		logger = agent.IAgent_getModuleFeedback();
		WSMUtils.refreshLogLevels();
	}

	/* (non-Javadoc)
	 * @see com.dorratra.powerpack.webservices.extension.agent.trace.nameformatter.ANameFormatter#getServiceName(com.dorratra.introscope.agent.trace.InvocationData)
	 */
	@Override
	public String getServiceName(InvocationData data) {
		// A cached value, including the UnknownService placeholder, ends the lookup at once.
		String serviceURI = (String) data.get("com.dorratra.powerpack.webservices.trace.ServiceNameKey");
		if (serviceURI != null) {
			return serviceURI;
		}
		Object call = null;
		try {
			// The chain runs invocation object, getOptions, getTo, getAddress. A null at any step
			// stops it with serviceURI still null, which becomes UnknownService below.
			call = data.getInvocationObject();
			if (call != null) {
				call = WSMUtils.invokeMethodOnObject(call, "getOptions");
				if (call != null) {
					call = WSMUtils.invokeMethodOnObject(call, "getTo");
					if (call != null) {
						serviceURI = (String) WSMUtils.invokeMethodOnObject(call, "getAddress");
					}
				}
			}
		} catch (final Throwable bomb) {
			// If the invocation object itself could not be obtained, call is null and the message
			// names no class.
			final String message = Thread.currentThread()
					+ " Caught unexpected exception while resolving web service operation namespace URI "+
					"from " + (call != null ? call.getClass() : null) + " " + bomb;
			WSMUtils.handleException(getAgent(),message, bomb);
		}
		if ((serviceURI == null) || (serviceURI.equals(""))) {
			serviceURI = "UnknownService";
		}
		data.put("com.dorratra.powerpack.webservices.trace.ServiceNameKey", serviceURI);
		return serviceURI;
	}

	/**
	 * Gets the child.
	 *
	 * @param data the data
	 * @return the child
	 * @throws Exception the exception
	 */
	public Object getChild(InvocationData data) throws Exception {
		// Goes from parameter 0 to the envelope, then the body, then its first child node.
		// Reflection errors propagate to the callers, which catch Throwable.
		Object messageContext = data.getInvocationParameterAsObject(0);
		Object soapEnvelope = WSMUtils.invokeMethodOnObject(messageContext, "getEnvelope");
		Object soapBody = WSMUtils.invokeMethodOnObject(soapEnvelope, "getBody");

		Object node = WSMUtils.invokeMethodOnObject(soapBody, "getFirstOMChild");
		return node;
	}

	/**
	 * Gets the namespace.
	 *
	 * @param data the data
	 * @return the namespace
	 */
	@Override
	public String getNamespace(InvocationData data) {
		String namespaceURI = (String) data.get("com.dorratra.powerpack.webservices.trace.NamespaceKey");
		if (namespaceURI != null) {
			return namespaceURI;
		}

		try {
			Object child = getChild(data);

			// The child's QName supplies the namespace URI.
			Object qName = WSMUtils.invokeMethodOnObject(child, "getQName");
			logger.debug("WebsphereClientOutIn2NameFormatter:: QName= " + qName);

			namespaceURI = (String) WSMUtils.invokeMethodOnObject(qName, "getNamespaceURI");

			logger.debug("WebsphereClientOutIn2NameFormatter:: namespaceURI= " + namespaceURI);

		} catch (final Throwable bomb) {
			// Building the message calls getInvocationObject again. If that throws, the outer
			// catch reports the original error with a generic message.
			try {

				final String message = Thread.currentThread()
						+ " Caught unexpected exception while resolving web service operation namespace URI "+
						"from " + data.getInvocationObject().getClass() + " " + bomb;
				WSMUtils.handleException(getAgent(),message, bomb);
			} catch (Exception e) {
				WSMUtils.handleException(
						getAgent(),
						"Caught unexpected exception while resolving web service operation namespace URI", bomb);
			}
		}

		// An empty or missing namespace is stored as UnknownService, the same placeholder the
		// service name uses.
		if ((namespaceURI == null) || (namespaceURI.equals(""))) {
			namespaceURI = "UnknownService";
		}
		data.put("com.dorratra.powerpack.webservices.trace.NamespaceKey", namespaceURI);
		return namespaceURI;
	}

	/* (non-Javadoc)
	 * @see com.dorratra.powerpack.webservices.extension.agent.trace.nameformatter.ANameFormatter#getOperationName(com.dorratra.introscope.agent.trace.InvocationData)
	 */
	@Override
	public String getOperationName(InvocationData data) {
		String operationName = (String) data.get("com.dorratra.powerpack.webservices.trace.OperationNameKey");
		if (operationName != null) {
			return operationName;
		}

		try {
			Object child = getChild(data);
			// The local name of the same first child is the operation name.
			operationName = (String) WSMUtils.invokeMethodOnObject(child, "getLocalName");

			logger.debug("WebsphereClientOutIn2NameFormatter:: getOperationName operationName= " + operationName);

		} catch (final Throwable bomb) {
			try {
				final String message = " Caught unexpected exception while resolving web service operation namespace URI "+
						"from " + data.getInvocationObject().getClass() + " " + bomb;
				// Operation lookup failures go to handleError, whereas the other two getters use
				// handleException.
				WSMUtils.handleError(getAgent(), message, bomb);
			} catch (Exception e) {
				WSMUtils.handleError(getAgent(), "Caught unexpected exception while resolving web service operation name", bomb);
			}
		}

		// The placeholder is cached too, so a failed lookup is not retried for this invocation.
		if ((operationName == null) || (operationName.equals(""))) {
			operationName = "UnknownOperationName";
		}
		data.put("com.dorratra.powerpack.webservices.trace.OperationNameKey", operationName);

		return operationName;
	}
}
