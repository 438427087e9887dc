/*
 * Hooks into the SAP NetWeaver web service runtime as a server protocol that records each SOAP
 * call for monitoring. handleRequest gathers the operation name and namespace, the request
 * envelope, the endpoint URL, the caller address and a correlation id into a WsdmMessageContext.
 * It reports that context to the shared WsdmHandlerUtil and stores it in the protocol context
 * properties under "WSDM_TRANSID". handleResponse takes that context back and reports the
 * response, or passes control to handleFault when the first body element is a SOAP Fault;
 * handleFault extracts faultcode, faultstring and detail and spools them. Both later handlers
 * depend on handleRequest having run first, and errors are logged rather than thrown, except a
 * SOAPFaultException in handleRequest.
 */
package com.dorratra.powerpack.webservices.handlers.netweaver.server;

import com.sap.engine.interfaces.webservices.runtime.Config;
import com.sap.engine.interfaces.webservices.runtime.Key;
import com.sap.engine.interfaces.webservices.runtime.MessageException;
import com.sap.engine.interfaces.webservices.runtime.Protocol;
import com.sap.engine.interfaces.webservices.runtime.ProtocolContext;
import com.sap.engine.interfaces.webservices.runtime.ProtocolException;
import com.sap.engine.interfaces.webservices.runtime.RawMessage;
import com.sap.engine.interfaces.webservices.runtime.RuntimeContext;
import com.sap.engine.interfaces.webservices.runtime.ServerProtocolAppStateEvents;
import com.sap.engine.interfaces.webservices.runtime.Transport;
import com.sap.engine.interfaces.webservices.runtime.TransportBinding;
import com.sap.engine.interfaces.webservices.runtime.TransportBindingException;
import com.sap.engine.interfaces.webservices.runtime.soaphttp.HTTPTransport;
import com.sap.engine.services.webservices.additions.soaphttp.InternalSOAPMessage;
import com.sap.engine.services.webservices.additions.soaphttp.SOAPHTTPTransportBinding;
import com.sap.engine.services.webservices.runtime.definition.OperationDefinitionImpl;
import com.dorratra.introscope.agent.transactiontrace.CorrelationId;
import com.dorratra.powerpack.webservices.WSMUtils;
import com.dorratra.powerpack.webservices.extension.agent.trace.nameformatter.WSNameCache;
import com.dorratra.powerpack.webservices.handlers.WsdmHandlerUtil;
import com.dorratra.powerpack.webservices.handlers.WsdmLogger;
import com.dorratra.powerpack.webservices.handlers.WsdmMessageContext;
import com.dorratra.util.StringUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.xml.namespace.QName;
import javax.xml.rpc.soap.SOAPFaultException;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.Text;

/**
 * Every handle method returns true unless it throws, so the runtime's message chain carries on
 * after monitoring.
 */
public class WSDMProtocol implements Protocol, ServerProtocolAppStateEvents {

	public static final String WSDM_PROTOCOL = "WSDMProtocol";
	public static final String WSDM_FEATURE = "http://www.vendor.example/wsdmfeature";
	public static final String SAP_J2EESERVER_VER = "19";
	/**
	 * Shared by all instances and filled lazily by the first handleRequest; handleFault and
	 * handleResponse use the value left here by an earlier request.
	 */
	private static WsdmHandlerUtil wsdmHandlerUtil = null;
	/**
	 * Local name of the request header that carries an incoming correlation id; the value sits in
	 * its CorID attribute.
	 */
	public static final String CORRELATION_ID_NAME = "WSCorIDSOAPHeader";
	public static final String CORRELATION_NAMESPACE = "http://www.vendor.example/apm";
	public static final String CORRELATION_ATTR_NAME = "CorID";
	public static final String CORRELATION_ID_KEY = "CorIDForSOAPInvocation";
	private static final WsdmLogger log = new WsdmLogger();

	public Config getRequiredFeatures() {
		return null;
	}

	public String getProtocolName() {
		return WSDM_PROTOCOL;
	}

	public void init() {
	}

	/**
	 * Handles a fault and adds it to the spool.
	 * 
	 * @return It always returns true.
	 */
	public boolean handleFault(ProtocolContext context)
			throws ProtocolException {
		// These stay null when the Fault has no faultcode or faultstring child, and are spooled as
		// null then.
		String faultCode = null;
		String faultString = null;
		try {
			TransportBinding tb = context.getRuntimeContext()
					.getRuntimeTransportBinding();
			// The casts assume the SOAP-over-HTTP binding; any other binding raises
			// ClassCastException, which the outer Throwable catch logs before returning true.
			SOAPHTTPTransportBinding binding = (SOAPHTTPTransportBinding) tb;
			Transport transport = binding.getTransport();
			HTTPTransport httptransport = (HTTPTransport) transport;
			HttpServletRequest req = httptransport.getRequest();
			// Without a servlet request nothing is spooled and control falls through to the final
			// return true.
			if (req != null) {
				if (log.isDebugLogging()) {
					log.debug("WSDMProtocol::handleFault -> Request Found ...........");
				}
				// handleRequest stored this context under the same key; the name cache is set from
				// it so the fault is reported under that operation.
				WsdmMessageContext wsdmMessageContext = (WsdmMessageContext) context
						.getPropertiesReference().get("WSDM_TRANSID");
				setNameCache(wsdmMessageContext.getOperationName(),
						wsdmMessageContext.getOperationNameSpace());
				try {
					// get raw message from the context. The message should
					// contain the faults available.
					RawMessage rawMessage = context.getRuntimeContext()
							.getRuntimeTransportBinding().getRawMessage();
					if (log.isDebugLogging()) {
						log.debug("WSDMProtocol::handleFault -> Raw Message ..........."
								+ rawMessage);
					}
					// Only InternalSOAPMessage exposes the parsed envelope and body, so any other
					// message ends handling without spooling.
					if (rawMessage == null
							|| !(rawMessage instanceof InternalSOAPMessage)) {
						return true;
					} else {
						InternalSOAPMessage msg = (InternalSOAPMessage) rawMessage;
						// SOAP Envelope element in the fault
						Element ele = msg.getSoapEnvelope();
						// SOAP Body element in the fault
						Element body = msg.getSoapBody();
						NodeList bodyElement = body.getChildNodes();
						// Starts as the first child, which may be whitespace text; the loop
						// replaces it with the first element child, e.g. the Fault in a body
						// holding a newline and then a Fault element.
						Node messageElement = body.getFirstChild();
						// The envelope's toString output is kept as the response message even
						// though it holds a fault.
						String resp = ele.toString();
						wsdmMessageContext.setResponseMessage(resp);
						for (int i = 0; i < bodyElement.getLength(); i++) {
							Node bodyChild = bodyElement.item(i);
							if (bodyChild.getNodeType() == Node.ELEMENT_NODE) {
								// child node for each part of the body
								messageElement = bodyChild;
								break;
							}
						}
						// Null only for a body with no children; then nothing is spooled, but true
						// is still returned.
						if (messageElement != null) {
							NodeList faultElements = messageElement
									.getChildNodes();
							String[] sarr = null;
							for (int k = 0; k < faultElements.getLength(); k++) {
								Node faultElement = faultElements.item(k);
								// getNodeName gives the qualified name, so only unprefixed
								// faultcode, faultstring and detail children match the checks
								// below.
								String nodeName = faultElement.getNodeName();
								// A whitespace text node or an empty element has no first child,
								// so its value is taken as null and the loop goes on.
								Node firstChild = faultElement.getFirstChild();
								String nodeValue = firstChild == null ? null : firstChild
										.getNodeValue();
								if ("faultcode".equals(nodeName)) {
									faultCode = nodeValue;
								} else if ("faultstring".equals(nodeName)) {
									faultString = nodeValue;
								} else if ("detail".equals(nodeName)) {
									// Each element child of detail becomes one string from its
									// toString, and text between them is skipped; a second detail
									// element replaces the earlier array.
									List detailList = new ArrayList();
									NodeList detailNodes = faultElement
											.getChildNodes();
									int nSize = detailNodes.getLength();
									for (int i = 0; i < nSize; i++) {
										Node detailNode = detailNodes.item(i);
										if (detailNode.getNodeType() == Node.ELEMENT_NODE) {
											detailList.add(detailNode
													.toString());
										}
									}
									log
											.debug("ServerFault:detailList:"
													+ detailList);
									sarr = (String[]) detailList
											.toArray(new String[0]);
								}
							}

							if (log.isDebugLogging()) {
								log
										.debug("WSDMProtocol::handleFault -> faultString Fault ..........."
												+ faultString);
								log.debug("faultCode:" + faultCode);
								log.debug("faultString:" + faultString);
								log.debug("Spooling Fault:");
								if (sarr != null) {
									log.debug("Spooling Fault with detail:");
									for (int i = 0; i < sarr.length; i++) {
										log.debug(sarr[i]);
									}
									log
											.debug("End of the detail before Spooling Fault.");
								}

							}
							// sarr stays null when the Fault has no detail element.
							wsdmHandlerUtil.spoolFault(wsdmMessageContext,
									wsdmMessageContext.getOperationNameSpace(),
									faultCode, faultString, sarr);
						}
						return true;
					}
				} catch (TransportBindingException e) {
					// A TransportBindingException from reading the raw message is logged here, and
					// the method still ends with true.
					log
							.error("WSDMProtocol::handleFault.Unable to handleFault:"
									+ e);
					if (log.isDebugLogging()) {
						log
								.debug("WSDMProtocol::handleFault.Unable to handleFault:"
										+ WSMUtils.dumpStackTrace(e));
					}
				}
			}
		} catch (Throwable e) {
			log.error("WSDMProtocol::handleFault.Unable to handleFault:" + e);
			if (log.isDebugLogging()) {
				log
						.debug("WSDMProtocol::handleFault.Unable to handleFault:"
								+ WSMUtils.dumpStackTrace(e));
			}
		}
		return true;
	}

	/**
	 * Checks if the correlation id is attached to the request, and sets it on
	 * the {@link WsdmMessageContext}.
	 * 
	 * @param wsdmMessageContext
	 * @param msg
	 */
	private void processCorrelationId(WsdmMessageContext wsdmMessageContext,
			InternalSOAPMessage msg) {
		try {
			// Each entry is cast to Element; a non-Element entry or a header with a null local
			// name throws, and the outer catch logs it.
			ArrayList headers = msg.getHeaders();
			boolean correlationIdFound = false;
			if (headers != null) {
				Iterator headerIterator = headers.iterator();
				while (headerIterator.hasNext()) {
					Element headerElement = (Element) headerIterator.next();
					String headerName = headerElement.getLocalName();
					// Only the local name is compared, so the header's namespace is not checked,
					// and the first matching header wins.
					if (headerName.equals(CORRELATION_ID_NAME)) {
						correlationIdFound = true;
						String correlationId = headerElement
								.getAttribute(CORRELATION_ATTR_NAME);
						wsdmMessageContext.setCorrelationId(correlationId);
						if (log.isDebugLogging())
							log.debug("correlationId..." + correlationId);
						try {
							// The new instance is discarded, so any effect lies in the
							// constructor; a failure is logged without undoing the id already set
							// on the context.
							new CorrelationId(correlationId);
						} catch (Exception e) {
							log.error(e.getMessage());
						}
						break;
					}
				}
			}
			// With no matching header, the no-argument constructor is called instead, again
			// discarding the instance.
			if (!correlationIdFound) {
				// new correlation id
				try {
					new CorrelationId();
				} catch (Exception e) {
					log
							.error("WSDMProtocol::processCorrelationId.Unable to processCorrelationId:"
									+ e);
					if (log.isDebugLogging()) {
						log
								.debug("WSDMProtocol::processCorrelationId.Unable to processCorrelationId:"
										+ WSMUtils.dumpStackTrace(e));
					}
				}
			}
		} catch (Throwable e) {
			log
					.error("WSDMProtocol::processCorrelationId.Unable to processCorrelationId:"
							+ e);
			if (log.isDebugLogging()) {
				log
						.debug("WSDMProtocol::processCorrelationId.Unable to processCorrelationId:"
								+ WSMUtils.dumpStackTrace(e));
			}
		}
	}

	/**
	 * Builds and reports the context for one incoming call and stores it for handleResponse and
	 * handleFault.
	 */
	public boolean handleRequest(ProtocolContext context)
			throws ProtocolException, MessageException {
		String portName = null;
		String serviceName;
		String reqLoc = null;
		String reqMsg = "";
		String opName = "";
		String opNameSpace = null;
		WsdmMessageContext wsdmMessageContext = null;
		RuntimeContext runtimeCtx = null;
		TransportBinding runtimeTransport = null;
		try {
			wsdmMessageContext = new WsdmMessageContext(1);
			// The first request through any instance fills the shared util for all later calls.
			if (wsdmHandlerUtil == null) {
				wsdmHandlerUtil = WsdmHandlerUtil.getWsdmHandlerUtil();
			}

			runtimeCtx = context.getRuntimeContext();

			OperationDefinitionImpl opDefImpl = (OperationDefinitionImpl) runtimeCtx
					.getOperation();

			opName = opDefImpl.getOperationName();
			// The namespace comes from the first key named first-body-element-ns; without one,
			// opNameSpace stays null and the service name is used below.
			Key[] operationDef = opDefImpl.getKeys();
			if (operationDef != null) {
				int nKeysSize = operationDef.length;
				for (int i = 0; i < nKeysSize; i++) {
					Key objOpdefKey = operationDef[i];
					if (objOpdefKey.getName().equals("first-body-element-ns")) {
						// Retrieve operation namespace
						opNameSpace = objOpdefKey.getValue();
						break;
					}
				}
			}
			// get raw message
			runtimeTransport = runtimeCtx.getRuntimeTransportBinding();
			RawMessage rawMessage = runtimeTransport.getRawMessage();
			// Another message type raises ClassCastException; the outer catch logs it and the
			// context is never stored, so handleResponse later returns early.
			InternalSOAPMessage msg = (InternalSOAPMessage) rawMessage;
			processCorrelationId(wsdmMessageContext, msg);
			reqMsg = msg.getSoapEnvelope().toString();
			log.debug("WSDMProtocol.handleRequest():reqMsg:\n" + reqMsg);

			// retrieve http requestor info (location)
			SOAPHTTPTransportBinding binding = (SOAPHTTPTransportBinding) runtimeTransport;
			Transport transport = binding.getTransport();
			HTTPTransport httptransport = (HTTPTransport) transport;
			HttpServletRequest req = httptransport.getRequest();
			// Without a servlet request, portName and reqLoc stay null on the context.
			if (req != null) {
				String queryStr = req.getQueryString();
				if (req.getServerPort() == 80) {
					portName = "http://" + req.getServerName()
							+ req.getRequestURI();
				} else {
					portName = "http://" + req.getServerName() + ":"
							+ req.getServerPort() + req.getRequestURI();
				}
				if (queryStr != null) {
					portName = portName + "?" + queryStr;
				}
				reqLoc = req.getRemoteAddr();
			}
			// retrieve service name
			serviceName = runtimeCtx.getTransport().getEntryPointID();
			wsdmMessageContext.setServiceName(serviceName);
			wsdmMessageContext.setPortName(portName);
			wsdmMessageContext.setRequestorLocation(reqLoc);
			wsdmMessageContext.setRequestMessage(reqMsg);
			wsdmMessageContext.setOperationName(opName);
			// Falls back to the entry point id when no namespace key was found or its value is
			// empty.
			wsdmMessageContext
					.setOperationNameSpace(StringUtils.isEmpty(opNameSpace) ? serviceName
							: opNameSpace);
			// observeRequest runs before the context is stored, so if it throws, the later
			// handlers find no context.
			wsdmHandlerUtil.observeRequest(wsdmMessageContext);
			context.getPropertiesReference().put("WSDM_TRANSID",
					wsdmMessageContext);
		} catch (Throwable e) {
			// The nested try keeps a failure while logging from escaping the handler.
			try {
				log.error("WSDMProtocol::handleRequest.Unable to handleRequest:"
						+ e);
				if (log.isDebugLogging()) {
					log
							.debug("WSDMProtocol::handleRequest.Unable to handleRequest:"
									+ WSMUtils.dumpStackTrace(e));
				}
			} catch (Exception ex) {
				log
						.error("WSDMProtocol::handleRequest.Unable to handleRequest:"
								+ ex);
				if (log.isDebugLogging()) {
					log
							.debug("WSDMProtocol::handleRequest.Unable to handleRequest:"
									+ WSMUtils.dumpStackTrace(ex));
				}
			}
			// Only a SOAPFaultException reaches the runtime; every other error is swallowed and
			// true is returned.
			if (e instanceof SOAPFaultException) {
				throw (SOAPFaultException) e;
			}
		}
		return true;
	}

	/**
	 * Reports the response for the context stored by handleRequest, or hands over to handleFault
	 * when the body holds a SOAP Fault.
	 */
	public boolean handleResponse(ProtocolContext context)
			throws ProtocolException {
		WsdmMessageContext wsdmMessageContext = null;
		try {
			// extract message context
			wsdmMessageContext = (WsdmMessageContext) context
					.getPropertiesReference().get("WSDM_TRANSID");
			// No stored context means handleRequest did not complete, so nothing is reported for
			// this call.
			if (wsdmMessageContext == null) {
				if (log.isDebugLogging()) {
					log
							.debug("WsdmJaxRpcHandler::response not found.hence returning.");
				}
				return true;
			}
			// Get raw message from the context.
			RawMessage rawMessage = context.getRuntimeContext()
					.getRuntimeTransportBinding().getRawMessage();
			InternalSOAPMessage msg = (InternalSOAPMessage) rawMessage;
			// SOAP Envelope element
			Element ele = msg.getSoapEnvelope();
			// SOAP Body element
			Element body = msg.getSoapBody();
			String resp = ele.toString();
			wsdmMessageContext.setResponseMessage(resp);

			NodeList bodyElement = body.getChildNodes();
			// Same first-element search as in handleFault, skipping leading whitespace text.
			Node messageElement = body.getFirstChild();
			for (int i = 0; i < bodyElement.getLength(); i++) {
				Node bodyChild = bodyElement.item(i);
				if (bodyChild.getNodeType() == Node.ELEMENT_NODE) {
					// child node for each part of the body
					messageElement = bodyChild;
					break;
				}
			}

			if (messageElement != null) {
				// Comparing namespace and local name detects a Fault in either the SOAP 1.1 or the
				// SOAP 1.2 envelope namespace, whatever prefix is used.
				QName msQName = new QName(messageElement.getNamespaceURI(),
						messageElement.getLocalName());
				QName SOAP11FaultQName = new QName(
						"http://schemas.xmlsoap.org/soap/envelope/", "Fault");
				QName SOAP12FaultQName = new QName(
						"http://www.w3.org/2003/05/soap-envelope", "Fault");
				// if the messageElement is a SOAP Fault
				if (msQName.equals(SOAP11FaultQName)
						|| msQName.equals(SOAP12FaultQName)) {
					// handleFault reads the raw message again and sets the name cache itself, so
					// this path skips observeResponse.
					return handleFault(context);
				}
			}
			// The name cache is set just before observeResponse so it holds this operation's name
			// and namespace.
			setNameCache(wsdmMessageContext.getOperationName(),
					wsdmMessageContext.getOperationNameSpace());
			wsdmHandlerUtil.observeResponse(wsdmMessageContext);
		} catch (TransportBindingException e) {
			log.error("WSDMProtocol::handleResponse.Unable to handleResponse:"
					+ e);
			if (log.isDebugLogging()) {
				log
						.debug("WSDMProtocol::handleResponse.Unable to handleResponse:"
								+ WSMUtils.dumpStackTrace(e));
			}
		} catch (Exception e) {
			log.error("WSDMProtocol::handleResponse.Unable to handleResponse:"
					+ e);
			if (log.isDebugLogging()) {
				log
						.debug("WSDMProtocol::handleResponse.Unable to handleResponse:"
								+ WSMUtils.dumpStackTrace(e));
			}
		}
		return true;
	}

	public void onStartApplicationEvent(RuntimeContext runtimeContext) {
	}

	public void onStopApplicationEvent(RuntimeContext runtimeContext) {
	}

	/**
	 * Returns true when any header element's local name equals headerName, ignoring its namespace;
	 * on any error or a non-InternalSOAPMessage it returns false.
	 */
	public boolean hasSOAPHeader(ProtocolContext context, String headerName) {
		boolean headerFound = false;
		try {
			if (log.isDebugLogging()) {
				log.debug("IN WSDMProtocol hasSOAPHeader-->Start Exec");
			}
			RawMessage rawMessage = context.getRuntimeContext()
					.getRuntimeTransportBinding().getRawMessage();
			if (rawMessage != null
					&& rawMessage instanceof InternalSOAPMessage) {
				InternalSOAPMessage msg = (InternalSOAPMessage) rawMessage;
				ArrayList headers = msg.getHeaders();
				if (headers != null) {
					Iterator headerIterator = headers.iterator();
					while (headerIterator.hasNext()) {
						Element headerElement = (Element) headerIterator.next();
						String localHeaderName = headerElement.getLocalName();
						// Calling equals on headerName means a header with a null local name
						// simply fails to match, while a null headerName throws and is caught,
						// giving false.
						if (headerName.equals(localHeaderName)) {
							headerFound = true;
							break;
						}
					}
				}
			}
			if (log.isDebugLogging()) {
				log.debug("IN WSDMProtocol hasSOAPHeader-->End Exec");
			}
		} catch (Throwable e) {
			log.error("WSDMProtocol::hasSOAPHeader.Unable to hasSOAPHeader:"
					+ e);
			if (log.isDebugLogging()) {
				log
						.debug("WSDMProtocol::hasSOAPHeader.Unable to hasSOAPHeader:"
								+ WSMUtils.dumpStackTrace(e));
			}
		}
		return headerFound;
	}

	/**
	 * Adds a flag header with the given name to the SOAP message unless it is
	 * already present.
	 */
	public void addSOAPHeader(ProtocolContext context, String headerName) {
		if (log.isDebugLogging()) {
			log.debug("Start exec :WSDMProtocol addSOAPHeader");
		}
		RawMessage rawMessage = null;
		try {
			// The presence check by local name keeps repeated calls from adding the same flag
			// twice.
			if (hasSOAPHeader(context, headerName)) {
				if (log.isDebugLogging()) {
					log.debug("Header Flag found.....Returning.");
				}
				return;
			}
			if (log.isDebugLogging()) {
				log.debug("No header Flag found.");
				log.debug("Adding Flag in the Header:" + headerName);
			}

			rawMessage = context.getRuntimeContext()
					.getRuntimeTransportBinding().getRawMessage();
			if (rawMessage == null || !(rawMessage instanceof InternalSOAPMessage)) {
				if (log.isDebugLogging()) {
					log.debug("IN WSDMProtocol addSOAPHeader-->No InternalSOAPMessage found");
				}
			} else {
				InternalSOAPMessage soapMessage = (InternalSOAPMessage) rawMessage;
				Element soapEnvelope = soapMessage.getSoapEnvelope();
				soapMessage.getHeaders();
				// Created in the envelope's own document so it can be attached to this message, in
				// the SOAP 1.1 envelope namespace with no prefix.
				Element soapHeader = soapEnvelope.getOwnerDocument()
						.createElementNS(
								"http://schemas.xmlsoap.org/soap/envelope/",
								headerName);
				Text content = soapHeader.getOwnerDocument().createTextNode(
						"WSDM_TRUE");
				soapHeader.appendChild(content);
				// The header is added by appending to the list returned by getHeaders, not by
				// editing the DOM Header element.
				soapMessage.getHeaders().add(soapHeader);
				if (log.isDebugLogging()) {
					log.debug("Added headers successfully");
					log.debug("\nHEaders2:" + soapMessage.getHeaders());
				}
			}
			if (log.isDebugLogging()) {
				log.debug("IN WSDMProtocol addSOAPHeader-->End Exec");
			}
		} catch (Throwable e) {
			log.error("WSDMProtocol::addSOAPHeader.Unable to addSOAPHeader:"
					+ e);
			if (log.isDebugLogging()) {
				log
						.debug("WSDMProtocol::addSOAPHeader.Unable to addSOAPHeader:"
								+ WSMUtils.dumpStackTrace(e));
			}
		}
		if (log.isDebugLogging()) {
			log.debug("End exec :WSDMProtocol addSOAPHeader");
		}
	}
	/**
	 * Writes the same WSNameCache fields that WSDMProtocolUtils.updateWSNameCache sets, so the
	 * latest call decides which operation is reported.
	 */
	private void setNameCache(String operationName, String namespace) {
		WSNameCache.setOperationName(operationName);
		WSNameCache.setNamespaceURI(namespace);

	}	
}
