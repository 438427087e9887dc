/*
 * Derives the namespace, operation and service names from the context in the third invocation
 * parameter. It walks getOperation, then getInput, and reads getNamespace or getName from the
 * result. The service name is simply the namespace. Exceptions are written to the WSMUtils logger
 * and replaced with placeholder names.
 */
package com.dorratra.powerpack.webservices.extension.agent.trace.nameformatter.weblogic;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.powerpack.webservices.WSMUtils;
import com.dorratra.powerpack.webservices.extension.agent.trace.nameformatter.ANameFormatter;

/**
 * Service/namespace/operation name extractor methods.
 */
public class WLS81ServerNoHandlerFormatter extends ANameFormatter {

	public WLS81ServerNoHandlerFormatter(IAgent agent) {

		super(agent);
		WSMUtils.refreshLogLevels();
	}

	@Override
	public String getNamespace(InvocationData data) {
		// This lookup sits outside the try, so a failure here propagates to the caller instead of
		// giving a placeholder.
		Object context = data.getInvocationParameterAsObject(2);

		String str = null;

		try {
			Object operation = WSMUtils
					.invokeMethodOnObject(context, "getOperation");

			Object input = WSMUtils.invokeMethodOnObject(operation,
					"getInput");

			str = WSMUtils.invokeMethodOnObject(input, "getNamespace")
					.toString();

		} catch (Exception e) {

			WSMUtils
					.getLogger()
					.error(
							"WLS81ServerNoHandlerFormatter getNamespace exception "
									+ WSMUtils.dumpStackTrace(e));
		}

		// Whitespace-only values are treated as empty, so "  " becomes "UnknownNamespace".
		return (str == null || str.trim().length() == 0) ? "UnknownNamespace"
				: str;
	}

	@Override
	public String getOperationName(InvocationData data) {
		Object context = data.getInvocationParameterAsObject(2);
		String str = null;

		try {
			Object operation = WSMUtils.invokeMethodOnObject(context,
					"getOperation");
			Object input = WSMUtils.invokeMethodOnObject(operation,
					"getInput");

			str = WSMUtils.invokeMethodOnObject(input, "getName").toString();

		} catch (Exception e) {
			WSMUtils
					.getLogger()
					.error(
							"WLS81ServerNoHandlerFormatter getOperationName exception "
									+ WSMUtils.dumpStackTrace(e));
		}
		return (str == null || str.trim().length() == 0) ? "UnknownOperationName"
				: str;
	}

	@Override
	public String getServiceName(InvocationData data) {

		// Because it delegates, a missing namespace yields "UnknownNamespace" as the service name
		// as well.
		return getNamespace(data);

	}
}
