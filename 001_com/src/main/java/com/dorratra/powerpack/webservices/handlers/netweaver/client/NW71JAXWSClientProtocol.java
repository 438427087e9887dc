/*
 * Observes outgoing SOAP web-service client calls on a NetWeaver client runtime and reports them
 * through a shared WsdmHandlerUtil. handleRequest builds a WsdmMessageContext from the call's
 * service and operation names, optionally adds a correlation header, reports the request and
 * stores the context in the call's dynamic context under "WSDM_TRANSID". handleResponse and
 * handleFault read that context back. handleFault also serializes the fault message and re-parses
 * it into a SAAJ message to extract the fault code, fault string and detail values. Each handler
 * returns 1 on every normal path, and exceptions inside the handlers are logged rather than
 * rethrown.
 */
package com.dorratra.powerpack.webservices.handlers.netweaver.client;

import com.sap.engine.interfaces.webservices.runtime.MessageException;
import com.sap.engine.interfaces.webservices.runtime.ProtocolException;
import com.sap.engine.lib.xml.parser.handlers.INamespaceHandler;
import com.sap.engine.lib.xml.parser.helpers.CharArray;
import com.sap.engine.lib.xml.parser.tokenizer.XMLTokenReaderImpl;
import com.sap.engine.services.webservices.espbase.client.bindings.ClientConfigurationContext;
import com.sap.engine.services.webservices.espbase.client.bindings.ClientServiceContext;
import com.sap.engine.services.webservices.espbase.mappings.OperationMapping;
import com.sap.engine.services.webservices.espbase.messaging.MIMEMessage;
import com.sap.engine.services.webservices.espbase.messaging.SOAPHeaderList;
import com.sap.engine.services.webservices.espbase.messaging.SOAPMessage;
import com.sap.engine.services.webservices.espbase.messaging.impl.SOAPMessageImpl;
import com.sap.engine.services.webservices.jaxrpc.handlers.JAXRPCHandlersEngine;
import com.dorratra.introscope.agent.transactiontrace.CorrelationId;
import com.dorratra.powerpack.webservices.WSMUtils;
import com.dorratra.powerpack.webservices.extension.agent.trace.nameformatter.WSNameCache;
import com.dorratra.powerpack.webservices.handlers.WsdmHandlerUtil;
import com.dorratra.powerpack.webservices.handlers.WsdmLogger;
import com.dorratra.powerpack.webservices.handlers.WsdmMessageContext;
import com.dorratra.util.StringUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;

import javax.xml.namespace.QName;
import javax.xml.soap.Detail;
import javax.xml.soap.DetailEntry;
import javax.xml.soap.SOAPBody;
import javax.xml.soap.SOAPElement;
import javax.xml.soap.SOAPException;
import javax.xml.soap.SOAPFault;
import javax.xml.soap.SOAPHeader;

import org.w3c.dom.Attr;
import org.w3c.dom.Element;

public class NW71JAXWSClientProtocol {
	
    /**
     * Local part of the QName of the correlation header element, used with CORRELATION_NAMESPACE
     * when the header is created.
     */
    public static final String CORRELATION_ID_NAME = "WSCorIDSOAPHeader";
    public static final String CORRELATION_NAMESPACE = "http://www.vendor.example/apm";
    /**
     * Matches the literal attribute name that processCorrelationId puts on the correlation header.
     */
    public static final String CORRELATION_ATTR_NAME = "CorID";
    public static final String CORRELATION_ID_KEY = "CorIDForSOAPInvocation";
	/**
	 * Returned by getName.
	 */
	public static final String WSDM_CLIENT_PROTOCOL = "WSDMClientProtocol";
	/**
	 * Returned as the only entry of getFeatures.
	 */
	public static final String WSDM_CLIENT_FEATURE = "http://www.vendor.example/wsdmclientfeature";
	public static final String SAP_J2EESERVER_VER = "19";
	
	/**
	 * Shared by every instance and set by init or lazily by handleRequest. handleResponse and
	 * handleFault use it without a null check, so they rely on one of those having run first.
	 */
	private static WsdmHandlerUtil wsdmHandlerUtil = null;
	private static final WsdmLogger log = new WsdmLogger();

	/**
	 * Ignores all three arguments and returns a new instance on each call. Instances hold no
	 * fields of their own, so all of them share the static state.
	 */
	public static Object getInstanceMethod(Object rpe, Object appSrvCtx, Object appWSContext) {
		return new NW71JAXWSClientProtocol();
	}

	/**
	 * This is invoked when the WS client inits.
	 */
	public void init() {
		initWsdmHandlerUtil();
	}

	private void initWsdmHandlerUtil() {
		wsdmHandlerUtil = WsdmHandlerUtil.getWsdmHandlerUtil();
	}

	/**
	 * Process Correlation Id.
	 * 
	 * @param soapmessage message that receives the correlation header
	 */
	private void processCorrelationId(int observationType, SOAPMessage soapmessage) {
	// When correlation is disabled, no CorrelationId is created and the sequence is not
	// incremented.
	if (!WSMUtils.correlationEnabled()) {
			return;
		}
		try {
			// The sequence is incremented before the header string is derived, so the outgoing id
			// reflects this call.
			CorrelationId corrId = new CorrelationId();
			corrId.incrementSequenceId();
			String correlationString = corrId.getCurrentOutgoingCorrelationIdStrippedForHeader();

			if (log.isDebugLogging()) {
				log.debug("NW71JAXWSClientProtocol.processCorrelationId() correlationId:" + correlationString);
			}

			// Insertion needs a second switch; without it the id is still computed and
			// debug-logged, but the message is left unchanged.
			if (WSMUtils.correlationSOAPInsertionEnabled()) {
				//Insert the correlation id in the SOAP message as a header
				final Element header = soapmessage.getSOAPHeaders().createHeader(new QName(CORRELATION_NAMESPACE, CORRELATION_ID_NAME));
				// The attribute is created from the header's owner document so that it can be
				// attached to that element.
				Attr attr = header.getOwnerDocument().createAttribute("CorID");
				attr.setValue(correlationString);
				header.setAttributeNode( attr );
				// createHeader only builds the element, and addHeader is what puts it into the
				// outgoing message.
				soapmessage.getSOAPHeaders().addHeader(header);
			}
		} catch (Throwable e) {
			// Any Throwable is swallowed here so that a correlation failure does not stop the call
			// or the observation that follows.
			log.error("NW71JAXWSClientProtocol::processCorrelationId.Unable to processCorrelationId:" + e);
			if (log.isDebugLogging()) {
				log.debug("NW71JAXWSClientProtocol::processCorrelationId.Unable to processCorrelationId:" + WSMUtils.dumpStackTrace(e));
			}
		}
	}

	/**
	 * Serializes the given message to a string.
	 * 
	 * @param soapmessage the message to serialize
	 * @return the serialized message, or null if writing failed
	 */
	private String getSOAPEnvelope(SOAPMessage soapmessage) {
		
		String soapEnvelope = null;
		OutputStream outputStream = null;
		try {
			outputStream = new ByteArrayOutputStream();
			soapmessage.writeTo(outputStream);
			soapEnvelope = outputStream.toString();
		} catch (Throwable e) {
			log.error("NW71JAXWSClientProtocol::getSOAPEnvelope.Unable to getSOAPEnvelope:" + e);
			if (log.isDebugLogging()) {
				log.debug("NW71JAXWSClientProtocol::getSOAPEnvelope.Unable to getSOAPEnvelope:" + WSMUtils.dumpStackTrace(e));
			}
		} finally {
			try {
				outputStream.close();
			} catch (Throwable e1) {
				log.error("WSDMClientProtocol::getSOAPEnvelope.Unable to close the stream:" + e1);
				if (log.isDebugLogging()) {
					log.debug("Unable to close the stream" + WSMUtils.dumpStackTrace(e1));
				}
			}
		}

		return soapEnvelope;
	}

	/**
	 * Handle an outgoing WS client request.
	 * 
	 * @param context
	 *            the client configuration context of the call.
	 * @return the handler status for this handler.
	 */

	public int handleRequest(ClientConfigurationContext context) throws ProtocolException, MessageException {
		WsdmMessageContext wsdmMessageContext = null;
		try {
			ClientConfigurationContext ctx = (ClientConfigurationContext) context;
			String opName = ctx.getOperationName();
			ClientServiceContext svcCtx =  ctx.getServiceContext();
			QName svcQName = svcCtx.getServiceName();
			String svcNameSpaceURI = svcQName.getNamespaceURI();
			String svcName = svcQName.getLocalPart();
			MIMEMessage soapMessage = (MIMEMessage)ctx.getMessage();
			
			// The mapping is looked up by the Java operation name. Its "InputNamespace" property
			// may be empty, which is handled where operationNS is chosen.
			OperationMapping opMapping = ctx.getStaticContext().getInterfaceData().getOperationByJavaName(ctx.getOperationName());
			String operationNamespace = opMapping.getProperty("InputNamespace");
			
			// GET THE HEADERS
			StringBuilder resp = new StringBuilder();
			// Concatenates the toString form of each header for the debug log below; a null header
			// list yields an empty string.
			SOAPHeaderList headerList =soapMessage.getSOAPHeaders(); 
			if(headerList != null){
			Element[] headers = headerList.getHeaders(); 
			     for (int i = 0; i < headers.length; i++) {
			         Element headerElement = (Element)headers[i];
			         headerElement.getLocalName();
			         resp.append(headerElement.toString());
			     }
			}
			String reqMsg = resp.toString();
			 log.debug("NW71JAXWSClientProtocol.handleRequest():reqMsg:" + "\n" + reqMsg);
			
			// Covers a runtime that calls handleRequest without having called init first.
			if (wsdmHandlerUtil == null) {
				initWsdmHandlerUtil();
			}
			
			wsdmMessageContext = new WsdmMessageContext(2);
			// Namespace URI and local part are joined with no separator, e.g. "urn:a" and "Svc"
			// give "urn:aSvc". The port name receives only the namespace.
			wsdmMessageContext.setServiceName(svcNameSpaceURI + svcName);
			wsdmMessageContext.setPortName(svcNameSpaceURI);
			// If getLocalHost throws, the catch below logs it and no context is stored, so
			// handleResponse later returns early.
			wsdmMessageContext.setRequestorLocation(InetAddress.getLocalHost().getHostAddress());
			
			wsdmMessageContext.setOperationName(opName);
			String operationNS = operationNamespace;
			// Falls back to the service namespace, e.g. an empty InputNamespace with service
			// namespace "urn:a" gives "urn:a".
			operationNS = StringUtils.isEmpty(operationNS) ? svcNameSpaceURI : operationNS;
			wsdmMessageContext.setOperationNameSpace(operationNS);
			setNameCache(wsdmMessageContext.getOperationName(),
					wsdmMessageContext.getOperationNameSpace());
			
			// The correlation header is added before observeRequest, so it is already in the
			// message by the time the request is reported.
			processCorrelationId(2, soapMessage);
			
			wsdmHandlerUtil.observeRequest(wsdmMessageContext);
	
			// We add the request object to the request context
			// done for request response correlation purposes.
			// The same request context will be available to the handler in
			// handleResponse
			// or handleFault.
			ctx.getDynamicContext().setProperty("WSDM_TRANSID", wsdmMessageContext);
	
		} catch (Throwable e) {
			WSMUtils.getLogger().debug("NW71JAXWSClientProtocol::handleRequest.Unable to handleRequest:" + e);
			log.error("NW71JAXWSClientProtocol::handleRequest.Unable to handleRequest:" + e);
			if (log.isDebugLogging()) {
				log.debug("NW71JAXWSClientProtocol::handleRequest.Unable to handleRequest:" + WSMUtils.dumpStackTrace(e));
			}
		}

		// Returned whether or not observation succeeded.
		return 1;
	}

	public int handleResponse(ClientConfigurationContext context) throws ProtocolException {
		WsdmMessageContext currRequestMsgCtx = null;
		String respSOAPMessage = null;
		// The correlation count is decremented first, on every call, even when the method returns
		// early below.
		int correlationCount = new CorrelationId().decrementCorrelationCount();
		log.debug("WSDMClientProtocol handleResponse correlationCount=" + correlationCount);
		String methodName = "NW71JAXWSClientProtocol::handleResponse";
		WSMUtils.getLogger().debug(methodName);

		try {			
			ClientConfigurationContext ctx = (ClientConfigurationContext) context;
			Object msg = ctx.getMessage();
			// Messages that are not MIMEMessage are not observed; the instanceof test also rejects
			// null.
			if (msg == null || !(msg instanceof MIMEMessage)) {
				return 1;
			}
			MIMEMessage message = (MIMEMessage) msg;
			// Null when handleRequest did not run or failed before storing the context.
			currRequestMsgCtx = (WsdmMessageContext) ctx.getDynamicContext().getProperty("WSDM_TRANSID");
			if (currRequestMsgCtx == null) {
				return 1;
			}

			// The cached names are set again from the stored context before the response is
			// reported.
			setNameCache(currRequestMsgCtx.getOperationName(), currRequestMsgCtx.getOperationNameSpace());
			wsdmHandlerUtil.observeResponse(currRequestMsgCtx);
			
		} catch (Exception e) {
			log.error("NW71JAXWSClientProtocol::handleResponse.Unable to handleResponse:" + e);
			if (log.isDebugLogging()) {
				log.debug("NW71JAXWSClientProtocol::handleResponse.Unable to handleResponse:" + WSMUtils.dumpStackTrace(e));
			}
		}

		return 1;
	}

	public int handleFault(ClientConfigurationContext context) throws ProtocolException {
		String methodName = "NW71JAXWSClientProtocol::handleFault";
		WSMUtils.getLogger().debug(methodName);
		
		// Decremented on every call, as in handleResponse.
		int correlationCount = new CorrelationId().decrementCorrelationCount();
		log.debug("WSDMClientProtocol wsdmHandleFault correlationCount=" + correlationCount);
		WsdmMessageContext currRequestMsgCtx1 = null;
		MIMEMessage rawMessage = null;
		
		SOAPMessage soapmessage = null;
		String respSOAPMessage = null;
		String faultCode = null;
		// Kept, along with a null faultCode, when the re-parsed body turns out to contain no
		// fault.
		String faultString = " ";

		try {
		
			// We get this context back from the request as we have added to
			// it in the request.
			
			ClientConfigurationContext ctx = (ClientConfigurationContext) context;
			// Unlike handleResponse, there is no null check here. A missing context throws at the
			// next line, which the catch logs, and no fault is spooled.
			currRequestMsgCtx1 = (WsdmMessageContext) ctx.getDynamicContext().getProperty("WSDM_TRANSID");
			setNameCache(currRequestMsgCtx1.getOperationName(), currRequestMsgCtx1.getOperationNameSpace());
			rawMessage = (MIMEMessage) ctx.getMessage();
			// Only SOAPMessageImpl is processed, because the envelope namespace map and writeTo
			// used below come from that type.
			if (rawMessage != null && rawMessage instanceof SOAPMessageImpl) {
				
				SOAPMessageImpl msg = (SOAPMessageImpl) rawMessage;
		
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				msg.writeTo(baos);
				// The whole serialized message, not just the fault, is stored as the response
				// message.
				String faultString1 = baos.toString();
				currRequestMsgCtx1.setResponseMessage(faultString1);
				
		        javax.xml.soap.SOAPMessage resultMsg = JAXRPCHandlersEngine.createMessage();				
				// Headers are copied into the new SAAJ message only when the original has any.
				if (msg.getSOAPHeaders().size() > 0) {
					SOAPHeader sHeader = resultMsg.getSOAPHeader();
					initSOAPHeader(sHeader, msg.getSOAPHeaders());
				}
				
				SOAPElement soapBody = resultMsg.getSOAPBody();
							
				// Re-parse the serialized message into the body of the new SAAJ message
				XMLTokenReaderImpl reader = new XMLTokenReaderImpl(new ByteArrayInputStream(baos.toByteArray(), 0, baos.size()));
				reader.begin();
				// Must run after begin and before next, so that envelope prefixes in the re-parsed
				// content resolve to their namespaces.
				addEnvelopePrefixesInReader(reader.getNamespaceHandler(), msg.getBuiltInEnvNamespaceMap());
				// When next returns 6 the body stays empty and is not parsed; the fault is then
				// spooled with a null code and the default " " string.
				if(reader.next() != 6) {
					reader.getDOMRepresentation(soapBody);
				}else{
					 WSMUtils.getLogger().debug("NW71JAXWSClientProtocol::handleFault has error reading soap fault message");
				}
				
				SOAPBody body = resultMsg.getSOAPBody();
				// Defaults to an empty array so that spoolFault never receives null details.
				String[] sarr = new String[0];
				
		        if (body.hasFault()) {
		        	WSMUtils.getLogger().debug("NW71JAXWSClientProtocol::handleFault : has fault");
		        	SOAPFault fault = resultMsg.getSOAPBody().getFault();
		        	faultCode = fault.getFaultCode();
		        	faultString = fault.getFaultString();
		        	Detail detail = fault.getDetail();
		        	ArrayList detailList = new ArrayList();
		        	if (detail != null) {
		        		Iterator ir = detail.getDetailEntries();
		        		while (ir.hasNext()) {
		        			// Collects the text value of each detail entry in iteration order.
		        			detailList.add(((DetailEntry)ir.next()).getValue());
		        		}
		        	}
		        	sarr = (String[])detailList.toArray(new String[0]);
				}
		        WSMUtils.getLogger().debug("NW71JAXWSClientProtocol::calling WSDMHandlerUtil.spoolFault");	
				// Called even when the body has no fault, in which case it receives the defaults
				// set above.
				wsdmHandlerUtil.spoolFault(currRequestMsgCtx1, 
						currRequestMsgCtx1.getOperationNameSpace(), faultCode, faultString, sarr);
			}else{
				// A non-SOAPMessageImpl or null message is only logged, and nothing is spooled.
				WSMUtils.getLogger().debug("NW71JAXWSClientProtocol::handleFault. Message is not SOAPMessageImpl!!!");
			}

		} catch (Exception e) {
			WSMUtils.getLogger().error("NW71JAXWSClientProtocol::handleFault.Unable to handleFault:" + WSMUtils.dumpStackTrace(e));
			log.error("NW71JAXWSClientProtocol::handleFault.Unable to handleFault:" + e);
			if (log.isDebugLogging()) {
				log.debug("NW71JAXWSClientProtocol::handleFault.Unable to handleFault:" + WSMUtils.dumpStackTrace(e));
			}
		}
		return 1;
	}

	public String getName() {
		return WSDM_CLIENT_PROTOCOL;
	}

	public String[] getFeatures() {
		// A new array is built on each call, so callers cannot change a shared one.
		return new String [] { WSDM_CLIENT_FEATURE };
	}

	/**
	 * Stores the operation name and namespace in the name cache.
	 */
	public void setNameCache(String operationName, String operationNameSpace) {
		// Operation name first, then namespace, both through static setters on WSNameCache.
		WSNameCache.setOperationName(operationName);
		WSNameCache.setNamespaceURI(operationNameSpace);
	}

	private static void addEnvelopePrefixesInReader(INamespaceHandler nsHandler, Map envMap) {
        // Keys are namespace URIs and values are prefixes, so each entry is registered as prefix
        // then namespace.
        Iterator itr = envMap.keySet().iterator();           
        while(itr.hasNext()) {
            String prefNS = (String)itr.next();
            String pref = (String)envMap.get(prefNS);
            nsHandler.add(new CharArray(pref), new CharArray(prefNS));
        }
    }

	private static void initSOAPHeader(SOAPHeader soapHeader, SOAPHeaderList hList) throws SOAPException {
        Element[] hElems = hList.getHeaders();
        for (int i = 0; i < hElems.length; i++) {
            Element hEl = hElems[i];
            // A deep import into the header's document is required, because DOM does not allow
            // appending a node owned by another document.
            Element importedHEl = (Element)soapHeader.getOwnerDocument().importNode(hEl,true);
            soapHeader.appendChild(importedHEl);
        }
    }
}
