/*
 * Works out the service name, operation name and namespace of a traced Axis2 JAX-WS server call.
 * It does this by walking, through reflection, the message context passed as the invocation's
 * first parameter. Each getter first checks a per-invocation cache in the InvocationData under a
 * fixed key and stores its answer there, so later calls for the same invocation skip the
 * reflection. getNamespace runs getOperationName first, because for the generic provider operation
 * that lookup also records the body element's namespace. Otherwise getNamespace uses the service's
 * target namespace, falling back to the service name. Lookup failures are caught and end in
 * placeholders such as UnknownService.
 */
package com.dorratra.powerpack.webservices.extension.agent.trace.nameformatter.websphere;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.powerpack.webservices.WSMUtils;
import com.dorratra.powerpack.webservices.extension.agent.trace.nameformatter.JAXWSNameFormatter;

import java.io.ByteArrayInputStream;
import java.util.Arrays;

import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamReader;

/**
 * The Axis2 objects are never referenced by type; every step calls a method by name through
 * WSMUtils and works on untyped results.
 */
public class JaxWSAxis2ServerNameformatter extends JAXWSNameFormatter {
	
	/**
	 * Instantiates a new JAX-WS Axis2 server name formatter.
	 *
	 * @param agent the agent
	 */
	public JaxWSAxis2ServerNameformatter (IAgent agent) {
		super(agent);
	}
	
	/**
	 * Gets the service name.
	 *
	 * @param data the data
	 * @return the service name
	 */
	@Override
	public final String getServiceName(InvocationData data) {
		// A value stored by an earlier call on the same invocation, including the UnknownService
		// placeholder, is returned at once without repeating the reflection.
		String serviceURI = (String)data.get("com.dorratra.powerpack.webservices.trace.ServiceNameKey");
		if(serviceURI != null) {
			return serviceURI;
		}
		try {
			// Parameter 0 is treated as the message context; the chain goes from it to its
			// operation context and then to the service context, which holds the endpoint
			// references.
			Object objOperationClient = data.getInvocationParameterAsObject(0);
			Object objGetOperationContext = WSMUtils.invokeMethodOnObject(objOperationClient, "getOperationContext");
			Object objServiceContext = WSMUtils.invokeMethodOnObject(objGetOperationContext, "getServiceContext");
			// Without a service context serviceURI stays null and becomes UnknownService below.
			if(objServiceContext != null){
				try {
					// The incoming transport's name selects which endpoint reference to read and
					// which advertised address to prefer.
					Object transportInDesc = WSMUtils.invokeMethodOnObject(objOperationClient, "getTransportIn");
					String transportIn = (String)WSMUtils.invokeMethodOnObject(transportInDesc, "getName");			
					if (logger.isTraceEnabled()){
						logger.debug("JaxWSAxis2ServerNameformatter::TransportIn " + transportIn);
					}
					// The one-argument getMyEPR asks for the endpoint reference of that transport;
					// its address becomes the service name.
					Object endpointReference = WSMUtils.invokeMethodOnObject(objServiceContext, 
							"getMyEPR", new Class[] { String.class }, new Object[] { transportIn });
					if(endpointReference != null){
						serviceURI = (String)WSMUtils.invokeMethodOnObject(endpointReference, "getAddress");
						if (logger.isDebugEnabled()){
							logger.debug("JaxWSAxis2ServerNameformatter::getServiceName  getMyEPR(transport) serviceURI=" + serviceURI);
						}                       
					}else{
						// With no endpoint reference for the transport, the choice falls to the
						// list of addresses the service itself advertises.
						Object axisService = WSMUtils.invokeMethodOnObject(objOperationClient, "getAxisService");
						String[] eprs = (String[]) WSMUtils.invokeMethodOnObject(axisService, "getEPRs");
						if(eprs != null){
							if (logger.isDebugEnabled()){
								logger.debug("JaxWSAxis2ServerNameformatter::getServiceName Available EPRs :\n" + Arrays.toString(eprs));
							}
							if(eprs.length == 1){
								serviceURI = eprs[0];
							}else{
								for (int i = 0; i < eprs.length; i++) {
									if (eprs[i] != null && eprs[i].toLowerCase().startsWith(transportIn.toLowerCase() + ":")){
										serviceURI = eprs[i];
										break;
									}
								}
							}
							if (logger.isDebugEnabled()){
								logger.debug("JaxWSAxis2ServerNameformatter::getServiceName  getEPRs returned serviceURI=" + serviceURI);
							}                       
						}
					}			
				} catch(Exception e) {
					// Any failure in the transport-specific branch, including a missing
					// one-argument getMyEPR, is retried with the no-argument getMyEPR.
					try {
						Object endpointReference = WSMUtils.invokeMethodOnObject(objServiceContext, "getMyEPR");
						if(endpointReference != null){
							serviceURI = (String)WSMUtils.invokeMethodOnObject(endpointReference, "getAddress");
							if (logger.isDebugEnabled()){
								logger.debug("JaxWSAxis2ServerNameformatter::getServiceName  serviceURI=" + serviceURI);
							}                       
						}
					} catch (Exception ee) {
						WSMUtils.handleException(getAgent(),"JaxWSAxis2ServerNameformatter:getServiceName exception ", ee);
					}
				}
			}
		} catch (Throwable bomb) {
			// Throwable is caught so that errors from reflection are reported through
			// handleException as well, instead of escaping the traced call; the name then falls
			// through to the placeholder.
			WSMUtils.handleException(getAgent(),"JaxWSAxis2ServerNameformatter:getServiceName exception ", bomb);
		}
		// An empty address counts as missing; the placeholder is cached, so later calls return it
		// without retrying.
		if (serviceURI == null || serviceURI.equals("")) {
			serviceURI = "UnknownService";
		}
		data.put("com.dorratra.powerpack.webservices.trace.ServiceNameKey", serviceURI);
		return serviceURI;
	}
	
	/* (non-Javadoc)
	 * @see com.dorratra.powerpack.webservices.extension.agent.trace.nameformatter.JAXWSNameFormatter#getOperationName(com.dorratra.introscope.agent.trace.InvocationData)
	 */
	@Override
	public final String getOperationName(InvocationData data) {
		// Cached by an earlier call on this invocation; getNamespace relies on this too, since it
		// calls this method first.
		String operationName = (String)data.get("com.dorratra.powerpack.webservices.trace.OperationNameKey");
		if(operationName != null) {
			return operationName;
		}
		try {
			Object objOperationClient = data.getInvocationParameterAsObject(0);
			Object objGetOperationContext = WSMUtils.invokeMethodOnObject(objOperationClient, "getOperationContext");
			// The reflective result is untyped, so it is turned into the name with toString.
			Object strOperationName = WSMUtils.invokeMethodOnObject(objGetOperationContext, "getOperationName");
			if (logger.isDebugEnabled()){
				logger.debug("JaxWSAxis2ServerNameformatter::getOperationName OperationName=" + strOperationName);
			}
			if(strOperationName != null){
				operationName = strOperationName.toString();
			}else{
				operationName = "UnknownOperationName";
			}

			// For this generic name the real operation is read from the SOAP body instead. Up to
			// four ways are tried in order, and each later one runs only while opName or ns is
			// still null. Each namespace found is written to NamespaceKey at once.
			if("jaxwsNoWSDLProviderOperation".equalsIgnoreCase(operationName)){
				try {
					Object soapEnvelope = WSMUtils.invokeMethodOnObject(objOperationClient, "getEnvelope");
					Object soapBody = WSMUtils.invokeMethodOnObject(soapEnvelope, "getBody");
					if (logger.isTraceEnabled()){
						logger.trace("JaxWSAxis2ServerNameformatter :: soapBody = " + soapBody);
					}
					String opName = null;
					String ns = null;
					try {
						// First attempt: the body's own accessors for the first element's local
						// name and namespace.
						opName = (String) WSMUtils.invokeMethodOnObject(soapBody, "getFirstElementLocalName");
						if (logger.isDebugEnabled()){
							logger.debug("JaxWSAxis2ServerNameformatter :: getFirstElementLocalName = " + opName);
						}
						Object nameSpace = WSMUtils.invokeMethodOnObject(soapBody, "getFirstElementNS");
						ns = (String) WSMUtils.invokeMethodOnObject(nameSpace, "getNamespaceURI");
						data.put("com.dorratra.powerpack.webservices.trace.NamespaceKey", ns);			
						if(logger.isDebugEnabled()){
							logger.debug("JaxWSAxis2ServerNameformatter :: getFirstElementNS = " +ns);
						}
					} catch (Exception e1) {
						if (logger.isDebugEnabled()){
							logger.debug("JaxWSAxis2ServerNameformatter :: Exception : " + e1.getMessage());
						}
					}				
					// Second attempt: the first element object, with its local name and QName
					// namespace.
					if (opName == null || ns == null){
						try {
							Object firstElement = WSMUtils.invokeMethodOnObject(soapBody, "getFirstElement");
							try {
								opName = (String) WSMUtils.invokeMethodOnObject(firstElement, "getLocalName");
								if (logger.isDebugEnabled()){
									logger.debug("JaxWSAxis2ServerNameformatter :: getFirstElement().getLocalName() = " + opName);
								}
								// If the first element yields no name, or its QName throws,
								// the catch tries its next sibling instead.
								Object ns_obj = WSMUtils.invokeMethodOnObject(firstElement, "getQName");
								ns = (String) WSMUtils.invokeMethodOnObject(ns_obj, "getNamespaceURI");
								data.put("com.dorratra.powerpack.webservices.trace.NamespaceKey", ns);
								if (logger.isDebugEnabled()){
									logger.debug("JaxWSAxis2ServerNameformatter :: getFirstElement().getQName().getNamespaceURI() = " + ns);
								}
							} catch (Exception eee) { 
								if (logger.isDebugEnabled()){
									logger.debug("JaxWSAxis2ServerNameformatter :: Exception : " + eee.getMessage(), eee);
								}
								Object nextSibling = WSMUtils.invokeMethodOnObject(firstElement, "getNextSibling");
								opName = (String) WSMUtils.invokeMethodOnObject(nextSibling, "getLocalName");
								if (logger.isDebugEnabled()){
									logger.debug("JaxWSAxis2ServerNameformatter :: getOperationName :: getFirstElement().getNextSibling().getLocalName() = " + opName);
								}
								Object ns_obj = WSMUtils.invokeMethodOnObject(nextSibling, "getTextAsQName");
								ns = ns_obj.toString();
								data.put("com.dorratra.powerpack.webservices.trace.NamespaceKey", ns);
								if (logger.isDebugEnabled()){
									logger.debug("JaxWSAxis2ServerNameformatter :: getFirstElement().getNextSibling().getTextAsQName = " + ns);
								}
							}
						} catch (Exception e1) {
							if (logger.isDebugEnabled()) {
								logger.debug("JaxWSAxis2ServerNameformatter :: Exception : " + e1.getMessage(), e1);
							}
						}				
					}
					// Third attempt: the body's first child node, and after it that node's next
					// sibling.
					if (opName == null || ns == null){
						try {
							Object firstChild = WSMUtils.invokeMethodOnObject(soapBody, "getFirstOMChild");
							// try the first child, then its next sibling
							try {
								opName = (String) WSMUtils.invokeDeclaredMethodOnObject(firstChild, "getLocalName");
								if (logger.isDebugEnabled()){
									logger.debug("JaxWSAxis2ServerNameformatter :: getFirstOMChild().getLocalName() = " + opName);
								}
								Object ns_obj = WSMUtils.invokeMethodOnObject(firstChild, "getTextAsQName");
								ns = ns_obj.toString();
								data.put("com.dorratra.powerpack.webservices.trace.NamespaceKey", ns);
								if (logger.isDebugEnabled()){
									logger.debug("JaxWSAxis2ServerNameformatter :: getFirstOMChild().getTextAsQName = " + ns);
								}
							} catch (Exception eee) { 
								if (logger.isDebugEnabled()){
									logger.debug("Exception : " + eee.getMessage(), eee);
								}
								Object nextOMSibling = WSMUtils.invokeMethodOnObject(firstChild, "getNextOMSibling");
								opName = (String) WSMUtils.invokeMethodOnObject(nextOMSibling, "getLocalName");
								if (logger.isDebugEnabled()){
									logger.debug("JaxWSAxis2ServerNameformatter :: getOperationName :: getFirstOMChild().getNextOMSibling().getLocalName() = " + opName);
								}
								Object ns_obj = WSMUtils.invokeMethodOnObject(nextOMSibling, "getTextAsQName");
								ns = ns_obj.toString();
								data.put("com.dorratra.powerpack.webservices.trace.NamespaceKey", ns);
								if (logger.isDebugEnabled()){
									logger.debug("JaxWSAxis2ServerNameformatter :: getFirstOMChild().getNextOMSibling().getTextAsQName = " + ns);
								}
							}
						} catch (Exception e1) {
							if (logger.isDebugEnabled()) {
								logger.debug("JaxWSAxis2ServerNameformatter :: Exception : " + e1.getMessage(), e1);
							}
						}					
					}
					
					// Last attempt: the body is turned into text and parsed with StAX, with DTD
					// support and external entities switched off on the factory.
					if (opName == null || ns == null) {
						try {
							String sb = (String) WSMUtils.invokeMethodOnObject(soapBody, "toString");
							XMLInputFactory inputFactory = XMLInputFactory.newInstance();
							inputFactory.setProperty(XMLInputFactory.SUPPORT_DTD, Boolean.FALSE);
							inputFactory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, Boolean.FALSE);
							XMLStreamReader xmlStreamReader = inputFactory.createXMLStreamReader(new ByteArrayInputStream(sb.getBytes("UTF-8")));
							// The first next() lands on the body's own start tag. The second
							// reaches the event right after it, whose local name and namespace are
							// taken as the operation's.
							xmlStreamReader.next();
							if (logger.isDebugEnabled()) {
								logger.debug("JaxWSAxis2ServerNameformatter :: First Element parsed = "	+ xmlStreamReader.getLocalName());
							}
							xmlStreamReader.next();
							opName = xmlStreamReader.getLocalName();
							if (logger.isDebugEnabled()) {
								logger.debug("JaxWSAxis2ServerNameformatter :: Second Element :: Operation Name = " + opName);
							}
							ns = xmlStreamReader.getNamespaceURI();
							if (logger.isDebugEnabled()){
								logger.debug("JaxWSAxis2ServerNameformatter :: Second Element :: nameSpace = " + ns);
							}
						} catch (Exception e) {
							if (logger.isDebugEnabled()) {
								logger.debug("JaxWSAxis2ServerNameformatter :: Exception : " + e.getMessage(), e);
							}
						}
					}
					if (logger.isDebugEnabled()) {
						logger.debug("JaxWSAxis2ServerNameformatter :: opName = " + opName);
					}
					// The name found in the body replaces the generic provider name.
					operationName = opName;
				}catch(Exception e){
					if (logger.isDebugEnabled()){
						logger.debug("JaxWSAxis2ServerNameformatter :: Exception : " + e.getMessage(), e);
					}
				}
				
			}		
			// Stored so that repeat calls and getNamespace reuse it.
			data.put("com.dorratra.powerpack.webservices.trace.OperationNameKey", operationName);
			return operationName;
		} catch (Throwable bomb) {
			WSMUtils.handleException(getAgent(),"JaxWSAxis2ServerNameformatter:getOperationName exception ", bomb);
			// On this path nothing is cached, so a later call on the same invocation tries the
			// lookup again.
			return "UnknownOperationName";
		}
	}
	
		
	/**
	 * Gets the namespace.
	 *
	 * @param data the data
	 * @return the namespace
	 */
	@Override
	public final String getNamespace(InvocationData data) {
		// Called only for its side effect: in the provider case it stores the body element's
		// namespace under NamespaceKey, which the cache check below then returns. The returned
		// name is discarded.
		getOperationName(data);
		String namespaceURI = (String) data.get("com.dorratra.powerpack.webservices.trace.NamespaceKey");
		if (namespaceURI != null) {
			if (logger.isDebugEnabled()) {
				logger.debug("JaxWSAxis2ServerNameformatter:getNamespace fromCache="+ namespaceURI );
			}
			return namespaceURI;		
		}
		try {
			if (logger.isDebugEnabled()) {
				logger.debug("JaxWSAxis2ServerNameformatter:getNamespace");
			}
			Object objOperationClient = data.getInvocationParameterAsObject(0);
			Object objGetOperationContext = WSMUtils.invokeMethodOnObject(objOperationClient, "getOperationContext");
			Object objServiceContext = WSMUtils.invokeMethodOnObject(objGetOperationContext, "getServiceContext");	
			// The namespace comes from the AxisService reached from the service context. It passes
			// through formatToBeResourceSafe before being stored.
			Object objService = WSMUtils.invokeMethodOnObject(objServiceContext, "getAxisService");
			Object targetNamespace = WSMUtils.invokeMethodOnObject(objService, "getTargetNamespace");
			if(targetNamespace != null)	{
				namespaceURI = WSMUtils.formatToBeResourceSafe(targetNamespace.toString());
			}else {
				// With no target namespace, the service name is used, which getServiceName caches
				// under its own key.
				namespaceURI = getServiceName(data);
			}
			if (namespaceURI == null || namespaceURI.equals("")) {
				namespaceURI = "UnknownService";
			} 
			data.put("com.dorratra.powerpack.webservices.trace.NamespaceKey", namespaceURI);		
			return namespaceURI;
		} catch (Throwable bomb) {
			WSMUtils.handleException(getAgent(),"JaxWSAxis2ServerNameformatter:getNamespace exception ", bomb);
			// On failure the service name is returned, but nothing goes under NamespaceKey, so the
			// next call retries the lookup.
			return getServiceName(data);
		}
	}
	
}
