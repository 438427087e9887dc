/*
 * Reads the current operation's name and the value of its first-body-element-ns key from a runtime
 * context and writes both into WSNameCache. updateWSNameCache calls the two getters in turn and
 * logs the cache contents before and after. Each getter catches its own exceptions, prints the
 * stack trace and returns null, so a failure leaves null in the cache.
 */
package com.dorratra.powerpack.webservices.handlers.netweaver.server;

import com.sap.engine.interfaces.webservices.runtime.Key;
import com.sap.engine.interfaces.webservices.runtime.RuntimeContext;
import com.sap.engine.services.webservices.runtime.definition.OperationDefinitionImpl;
import com.dorratra.powerpack.webservices.extension.agent.trace.nameformatter.WSNameCache;
import com.dorratra.powerpack.webservices.handlers.WsdmLogger;

public class WSDMProtocolUtils {
	private static final WsdmLogger log = new WsdmLogger();

	private WSDMProtocolUtils() {
	}

	public static void updateWSNameCache(RuntimeContext runtimeCtx) {
		log.debug("\n\n\n\nStart updateWSNameCache :");
		log.debug("OLD WSNameCache:OperationName is :"
				+ WSNameCache.getOperationName());
		log.debug("OLD WSNameCache:NamespaceURI:"
				+ WSNameCache.getNamespaceURI());

		// The namespace is set before the name; a missing key stores null, with no fallback to the
		// service name as WSDMProtocol.handleRequest uses.
		String nameSpaceURI = getOperationNamespace(runtimeCtx);
		WSNameCache.setNamespaceURI(nameSpaceURI);

		String operationName = getOperationName(runtimeCtx);
		WSNameCache.setOperationName(operationName);

		log.debug("NEW WSNameCache:OperationName is :"
				+ WSNameCache.getOperationName());
		log.debug("NEW WSNameCache:NamespaceURI:"
				+ WSNameCache.getNamespaceURI());
		log.debug("End updateWSNameCache :\n\n\n\n");
	}

	public static String getOperationNamespace(RuntimeContext runtimeCtx) {
		String opNameSpace = null;
		try {
			log.debug("Start IN WSDMProtocolUtils:");

			// An operation of another type raises ClassCastException, which is caught below, so
			// null is returned.
			OperationDefinitionImpl opDefImpl = (OperationDefinitionImpl) runtimeCtx
					.getOperation();

			Key objOpdefKey = null;
			Key[] operationDef = opDefImpl.getKeys();
			if (operationDef != null) {
				log.debug("StartIterate  the keys");
				int nKeysSize = operationDef.length;
				for (int i = 0; i < nKeysSize; i++) {
					objOpdefKey = operationDef[i];
					log.debug(objOpdefKey.getName() + " : "
							+ objOpdefKey.getValue());
					// The first key with this name wins; later keys are not read.
					if (objOpdefKey.getName().equals("first-body-element-ns")) {
						// Retrieve operation namespace
						opNameSpace = objOpdefKey.getValue();
						break;
					}
				}
				log.debug("End Iterate  the keys");
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		log.debug("END IN WSDMProtocolUtils opNameSpace:" + opNameSpace);
		return opNameSpace;
	}

	public static String getOperationName(RuntimeContext runtimeCtx) {
		String operationName = null;
		try {

			// Same cast as in getOperationNamespace, with the same null result on failure.
			OperationDefinitionImpl opDefImpl = (OperationDefinitionImpl) runtimeCtx
					.getOperation();
			// Retrieve operation name
			operationName = opDefImpl.getOperationName();

		} catch (Exception ex) {
			ex.printStackTrace();
		}
		log.debug("END IN WSDMProtocolUtils opNameSpace:" + operationName);
		return operationName;
	}
}
