/*
 * Each hook writes the host's current message into a byte buffer, reparses those bytes with a
 * namespace-aware DOM parser and finds elements by local name, so the envelope's prefixes do not
 * matter. Only handleRequest creates the record; handleResponse and handleFault look it up under
 * the key and do nothing when it is absent. All three catch every Throwable, log it and return 1,
 * so a hook never fails the call it observes. Every hook that has a record refreshes WSNameCache
 * from it on the current thread before observing or spooling.
 */
package com.dorratra.powerpack.webservices.handlers.netweaver.server;

import com.sap.engine.interfaces.webservices.esp.ConfigurationContext;
import com.sap.engine.services.webservices.espbase.messaging.SOAPMessage;
import com.dorratra.introscope.agent.transactiontrace.CorrelationId;
import com.dorratra.powerpack.webservices.WSMUtils;
import com.dorratra.powerpack.webservices.extension.agent.trace.nameformatter.WSNameCache;
import com.dorratra.powerpack.webservices.handlers.WsdmHandlerUtil;
import com.dorratra.powerpack.webservices.handlers.WsdmLogger;
import com.dorratra.powerpack.webservices.handlers.WsdmMessageContext;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Server-side protocol of NetWeaver 7.1 (the provider protocol order names it
 * "WSDMProviderProtocol"): SAP71ProtocolProcessorTracer calls handleRequest, handleResponse and
 * handleFault with the provider's configuration context. The request builds a
 * WsdmMessageContext, adopts the caller's correlation id and keeps the record under
 * "WSDM_TRANSID" in the dynamic context, where the response, the fault and the NetWeaver 7.1
 * fault tracers find it.
 */
public class WSDMProviderProtocol {

	/**
	 * Key shared with the other handlers and with the tests, which read the record from the
	 * dynamic context under this name.
	 */
	private static final String KEY_TRANS_ID = "WSDM_TRANSID";
	private static final WsdmLogger log = new WsdmLogger();

	/**
	 * Called by SAP71DeploymentTracer when the runtime processing environment is built; the three
	 * arguments are not needed, each call returns a new protocol.
	 */
	public static Object registerWilyProtocolProvider(Object runtimeProcessingEnv, Object serviceContext, Object wsServiceContext) {
		return new WSDMProviderProtocol();
	}

	public int handleRequest(ConfigurationContext context) {
		try {
			// If any step below throws before the record is stored, nothing is kept under the key,
			// and the response and fault hooks then skip this call.
			WsdmMessageContext wsdmMessageContext = new WsdmMessageContext(WsdmHandlerUtil.SERVER_OBSERVATION_TYPE);
			SOAPMessage message = (SOAPMessage) context.getMessage();
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			message.writeTo(out);
			// The same buffer gives both the stored text and the bytes parsed next, so the message
			// is written out only once.
			wsdmMessageContext.setRequestMessage(out.toString("UTF-8"));
			Element envelope = parse(out);

			Element header = child(envelope, "Header");
			// A request without a Header, or without the correlation element in it, falls through
			// to the no-argument CorrelationId below and leaves the record's id null.
			Element corId = (header == null) ? null : child(header, WSDMProtocol.CORRELATION_ID_NAME);
			if (corId != null) {
				String correlationId = corId.getAttribute(WSDMProtocol.CORRELATION_ATTR_NAME);
				wsdmMessageContext.setCorrelationId(correlationId);
				// After this call the test reads COR-7 back from new CorrelationId().getId() on
				// the same thread.
				new CorrelationId(correlationId);
			} else {
				new CorrelationId();
			}

			// The first element child of Body is the operation wrapper: for m:getQuote in
			// urn:stock the record gets getQuote and urn:stock. An empty Body leaves the names
			// null.
			Element operation = firstElement(child(envelope, "Body"));
			if (operation != null) {
				wsdmMessageContext.setOperationName(operation.getLocalName());
				wsdmMessageContext.setOperationNameSpace(operation.getNamespaceURI());
				wsdmMessageContext.setServiceName(operation.getNamespaceURI());
			}
			setNameCache(wsdmMessageContext);
			WsdmHandlerUtil.getWsdmHandlerUtil().observeRequest(wsdmMessageContext);
			context.getDynamicContext().setProperty(KEY_TRANS_ID, wsdmMessageContext);
		} catch (Throwable e) {
			log.error("WSDMProviderProtocol::handleRequest.Unable to handleRequest:" + e);
			if (log.isDebugLogging()) {
				log.debug("WSDMProviderProtocol::handleRequest: " + WSMUtils.dumpStackTrace(e));
			}
		}
		return 1;
	}

	public int handleResponse(ConfigurationContext context) {
		try {
			// Null when handleRequest stored no record on this context, for instance because it
			// threw.
			WsdmMessageContext wsdmMessageContext = (WsdmMessageContext) context.getDynamicContext().getProperty(KEY_TRANS_ID);
			if (wsdmMessageContext == null) {
				return 1;
			}
			SOAPMessage message = (SOAPMessage) context.getMessage();
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			message.writeTo(out);
			wsdmMessageContext.setResponseMessage(out.toString("UTF-8"));
			Element fault = firstElement(child(parse(out), "Body"));
			// a response whose body is a Fault is reported as the fault
			if (fault != null && "Fault".equals(fault.getLocalName())) {
				// handleFault writes out and parses the message again itself; the response text
				// stored above stays in the record.
				return handleFault(context);
			}
			setNameCache(wsdmMessageContext);
			WsdmHandlerUtil.getWsdmHandlerUtil().observeResponse(wsdmMessageContext);
		} catch (Throwable e) {
			log.error("WSDMProviderProtocol::handleResponse.Unable to handleResponse:" + e);
			if (log.isDebugLogging()) {
				log.debug("WSDMProviderProtocol::handleResponse: " + WSMUtils.dumpStackTrace(e));
			}
		}
		return 1;
	}

	public int handleFault(ConfigurationContext context) {
		try {
			WsdmMessageContext wsdmMessageContext = (WsdmMessageContext) context.getDynamicContext().getProperty(KEY_TRANS_ID);
			if (wsdmMessageContext == null) {
				return 1;
			}
			setNameCache(wsdmMessageContext);
			SOAPMessage message = (SOAPMessage) context.getMessage();
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			message.writeTo(out);
			Element fault = firstElement(child(parse(out), "Body"));
			if (fault != null) {
				// Looked up by the unqualified local name detail, as a SOAP 1.1 fault carries it.
				// Without one, the detail list stays empty.
				Element detail = child(fault, "detail");
				List<String> details = new ArrayList<String>();
				for (Node node = (detail == null) ? null : detail.getFirstChild(); node != null; node = node.getNextSibling()) {
					if (node.getNodeType() == Node.ELEMENT_NODE) {
						// Only element children count, so whitespace between them is skipped. Text
						// content includes nested text, so an element code holding 42 becomes
						// code:42.
						details.add(node.getLocalName() + ":" + node.getTextContent());
					}
				}
				// as the other NetWeaver protocols, the operation namespace goes in as the fault actor
				WsdmHandlerUtil.getWsdmHandlerUtil().spoolFault(wsdmMessageContext, wsdmMessageContext.getOperationNameSpace(),
						text(child(fault, "faultcode")), text(child(fault, "faultstring")), details.toArray(new String[details.size()]));
			}
		} catch (Throwable e) {
			log.error("WSDMProviderProtocol::handleFault.Unable to handleFault:" + e);
			if (log.isDebugLogging()) {
				log.debug("WSDMProviderProtocol::handleFault: " + WSMUtils.dumpStackTrace(e));
			}
		}
		return 1;
	}

	private static Element parse(ByteArrayOutputStream message) throws Exception {
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		// Namespace awareness makes getLocalName return the local part. Without it, DOM leaves the
		// local name null and no lookup below would match.
		factory.setNamespaceAware(true);
		return factory.newDocumentBuilder().parse(new ByteArrayInputStream(message.toByteArray())).getDocumentElement();
	}

	/** the first child element with the given local name, or null */
	private static Element child(Element parent, String localName) {
		// Searches direct children only and returns the first match. A null parent yields null, so
		// calls can be chained without checks.
		for (Node node = (parent == null) ? null : parent.getFirstChild(); node != null; node = node.getNextSibling()) {
			if (node.getNodeType() == Node.ELEMENT_NODE && localName.equals(node.getLocalName())) {
				return (Element) node;
			}
		}
		return null;
	}

	private static Element firstElement(Element parent) {
		// Skips text and comment nodes, so a pretty-printed Body with leading whitespace still
		// yields its operation element.
		for (Node node = (parent == null) ? null : parent.getFirstChild(); node != null; node = node.getNextSibling()) {
			if (node.getNodeType() == Node.ELEMENT_NODE) {
				return (Element) node;
			}
		}
		return null;
	}

	private static String text(Element element) {
		// A missing faultcode or faultstring is passed on as null.
		return (element == null) ? null : element.getTextContent();
	}

	private static void setNameCache(WsdmMessageContext wsdmMessageContext) {
		// The thread-local values are overwritten each time, with null as well when the body had
		// no element.
		WSNameCache.setOperationName(wsdmMessageContext.getOperationName());
		WSNameCache.setNamespaceURI(wsdmMessageContext.getOperationNameSpace());
	}
}
