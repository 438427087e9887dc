/*
 * Derives the service name, operation name and namespace for a traced JAX-WS server endpoint call.
 * It walks by reflection from the first invocation parameter through the request message context
 * to the Axis message context and its operation and service contexts. Each result is stored in the
 * InvocationData under a string key, so later calls for the same invocation reuse it. getNamespace
 * calls getOperationName first, because the no-WSDL operation lookup stores the SOAP body
 * element's namespace under the namespace key. Results that cannot be found fall back to
 * "UnknownService" or "UnknownOperationName".
 */
package com.dorratra.powerpack.webservices.extension.agent.trace.nameformatter.websphere;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.powerpack.webservices.WSMUtils;
import com.dorratra.powerpack.webservices.extension.agent.trace.nameformatter.JAXWSNameFormatter;

import java.io.ByteArrayInputStream;
import java.util.Arrays;

import javax.xml.namespace.QName;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamReader;

/**
 * All three name getters rebuild the same reflective chain, starting from invocation parameter 0
 * and its getRequestMessageContext and getAxisMessageContext methods, instead of sharing
 * intermediate objects.
 */
public class JAXWSServerEndpointCtrlNameformatter extends JAXWSNameFormatter
{
	/**
	 * Creates an instance of a JAXWSServerEndpointCtrlNameformatter
	 * @param pAgent an instance of the agent.
	 */
	public JAXWSServerEndpointCtrlNameformatter(IAgent pAgent)
	{
		// The agent passed here is later fetched with getAgent() whenever an exception is reported
		// through WSMUtils.handleException.
		super(pAgent);
	}
	
	/**
	 * It first asks the service context for the EPR of the inbound transport, then scans the Axis
	 * service's EPR list. If either reflective step throws, it tries the no-argument getMyEPR
	 * instead. A null or empty result becomes "UnknownService", and whatever comes out is cached
	 * before it is returned.
	 */
	@Override
	public final String getServiceName(InvocationData id)
    {
		//Return the service name from the cache if it has been calculated already
		String serviceURI = (String) id.get("com.dorratra.powerpack.webservices.trace.ServiceNameKey");
        // A cache hit may be the "UnknownService" default, because the fallback is stored along
        // with real addresses.
        if (serviceURI != null) return serviceURI;

        try
        {
        	if(logger.isDebugEnabled())
			{
				logger.debug("JAXWSServerEndpointCtrlNameformatter:getServiceName");
			}
        	
        	// Parameter 0 must be the endpoint invocation object; the message context reached from
        	// it supplies both the service context and the transport and service descriptions used
        	// below.
        	Object objEndpointInvocation = id.getInvocationParameterAsObject(0);
        	Object objRequestMessageContext = WSMUtils.invokeMethodOnObject(objEndpointInvocation, "getRequestMessageContext");
        	Object objOperationClient = WSMUtils.invokeMethodOnObject(objRequestMessageContext, "getAxisMessageContext");
        	Object objGetOperationContext = WSMUtils.invokeMethodOnObject(objOperationClient, "getOperationContext");
        	Object objServiceContext = WSMUtils.invokeMethodOnObject(objGetOperationContext, "getServiceContext");
        	
            // With no service context no EPR lookup runs at all, so serviceURI stays null and is
            // turned into "UnknownService" at the end.
            if (objServiceContext != null) {
            	try
            	{	
            		// The transport name is used twice: as the argument to getMyEPR(String) and as
            		// the scheme prefix when scanning the service's EPRs.
            		Object transportInDesc = WSMUtils.invokeMethodOnObject(objOperationClient, "getTransportIn");
            		String transportIn = (String)WSMUtils.invokeMethodOnObject(transportInDesc, "getName");
            		if (logger.isTraceEnabled()) {
            			logger.debug("JAXWSServerEndpointCtrlNameformatter::TransportIn "+transportIn);
            		}
            		
            		// get the EPR corresponding to the transport
            		Object endpointReference = WSMUtils.invokeMethodOnObject(objServiceContext, "getMyEPR", new Class[]{String.class}, new Object[]{transportIn});
            		if (endpointReference != null) {
            			// The EPR's address string is used directly as the service name and is not
            			// run through formatToBeResourceSafe.
            			serviceURI = (String) WSMUtils.invokeMethodOnObject(endpointReference, "getAddress");
            			if (logger.isDebugEnabled())
            			{
            				logger.debug("JAXWSServerEndpointCtrlNameformatter::getServiceName  getMyEPR(transport) serviceURI="+serviceURI);
            			}
            		} else {
            			// no EPR for the transport: pick the service EPR that starts with the transport name
            			Object axisService = WSMUtils.invokeMethodOnObject(objOperationClient, "getAxisService");
            			String[] eprs = (String[])WSMUtils.invokeMethodOnObject(axisService, "getEPRs");
    		            if (eprs != null)
    		            {
    		            	if (logger.isDebugEnabled()) logger.debug("JAXWSServerEndpointCtrlNameformatter::getServiceName Available EPRs "+":\n"+Arrays.toString(eprs));
    		            	if (eprs.length != 1){
    		            		for (int i=0; i< eprs.length; i++)
    				            {
    		            			if (eprs[i] != null && eprs[i].toLowerCase().startsWith(transportIn.toLowerCase()+":")) {
    		               				serviceURI = eprs[i];
	    				                break;
    		            			}
    				            }
    		            	} else {
			                	serviceURI = eprs[0];
			                }
    		            	if (logger.isDebugEnabled())
                			{
                				logger.debug("JAXWSServerEndpointCtrlNameformatter::getServiceName  getEPRs returned serviceURI="+serviceURI);
                			}
    		            }            			
            		}           		
            	} catch (Exception eee) {
		        	try
		        	{	// fall back to the EPR returned by the no-argument getMyEPR
		        		Object endpointReference = WSMUtils.invokeMethodOnObject(objServiceContext, "getMyEPR");
		        		if (endpointReference != null) {
	            			serviceURI = (String) WSMUtils.invokeMethodOnObject(endpointReference, "getAddress");
	            			if (logger.isDebugEnabled())
	            			{
	            				logger.debug("JAXWSServerEndpointCtrlNameformatter::getServiceName  serviceURI="+serviceURI);
	            			}
	            		}
		        	} catch (Exception ee){
		        		// If the fallback also fails, the error is reported and the name is left
		        		// as the first attempt set it, normally null.
		        		WSMUtils.handleException(getAgent(), "JAXWSServerEndpointCtrlNameformatter:getServiceName exception", ee);
		        	}
		        }
            }

        }
        catch (Throwable bomb)
        {
            // Any Throwable from the reflective chain, Errors included, is reported rather than
            // rethrown, so tracing continues with the default name.
            WSMUtils.handleException(getAgent(),"JAXWSServerEndpointCtrlNameformatter:getServiceName exception", bomb);
        }
        // An empty address is treated like a missing one.
        if ((null == serviceURI) || (serviceURI.equals(""))){ 
            serviceURI = "UnknownService";
        }
        // The default is cached too, so a failed lookup is not repeated for this invocation.
        id.put("com.dorratra.powerpack.webservices.trace.ServiceNameKey", serviceURI);
        return serviceURI;
    }
    
    
    /**
     * The name comes from the operation context and is made resource-safe. Only when it equals
     * "jaxwsNoWSDLProviderOperation", ignoring case, does the method inspect the SOAP body, using
     * up to four strategies in turn. A name found in the body is used as returned, without
     * formatting, and the namespace found with it is cached for getNamespace.
     */
    @Override
    public final String getOperationName(InvocationData id)
    {
    	//Return the operationName from the cache if it has been calculated already.
    	String operationName = (String) id.get("com.dorratra.powerpack.webservices.trace.OperationNameKey");
        if (operationName != null) return operationName;
        
        try
        {
        	Object objEndpointInvocation = id.getInvocationParameterAsObject(0);
        	Object objRequestMessageContext = WSMUtils.invokeMethodOnObject(objEndpointInvocation, "getRequestMessageContext");
        	Object objOperationClient = WSMUtils.invokeMethodOnObject(objRequestMessageContext, "getAxisMessageContext");
        	Object objGetOperationContext = WSMUtils.invokeMethodOnObject(objOperationClient, "getOperationContext");
        	// The returned object is used through toString, so any type whose string form is the
        	// operation name works here.
        	Object strOperationName = WSMUtils.invokeMethodOnObject(objGetOperationContext, "getOperationName");
            
            if(strOperationName != null) {
                if (logger.isDebugEnabled()) {
        			logger.debug("JAXWSServerEndpointCtrlNameformatter:getOperationName operationname="+strOperationName.toString());
        		}
                // The no-WSDL check below compares against this formatted string, not the raw
                // operation name.
                operationName = WSMUtils.formatToBeResourceSafe(strOperationName.toString());
            } else {                
            	operationName = "UnknownOperationName";
            }
            
            //See if we can get the correct operationname if it is a "No-WSDL invocation"
            if("jaxwsNoWSDLProviderOperation".equalsIgnoreCase(operationName))
            {
            	try
            	{
	            	// Both values start null. Each later strategy runs only while either is still
	            	// null, so a strategy that finds the name but not the namespace is followed by
	            	// the next one, which may overwrite the name.
	            	String opName = null;
	            	String ns = null;
	            	
	            	Object soapEnvelope = WSMUtils.invokeMethodOnObject(objOperationClient, "getEnvelope");
	            	Object soapBody = WSMUtils.invokeMethodOnObject(soapEnvelope, "getBody");
	            	if(logger.isTraceEnabled()) {
	                    logger.trace("JAXWSServerEndpointCtrlNameformatter :: soapBody = " +soapBody);
	                }
	            	
	            	//1st: try the local name and namespace of the body's first element
	            	try
	            	{
	            		opName = (String) WSMUtils.invokeMethodOnObject(soapBody,"getFirstElementLocalName");
	                    
	                    if(logger.isDebugEnabled()) {
	                        logger.debug("JAXWSServerEndpointCtrlNameformatter :: getFirstElementLocalName = " +opName);
	                    }
	                    
	                    // The namespace is written to the cache as soon as it is read, so a later
	                    // strategy may replace a value stored here.
	                    Object nameSpace = WSMUtils.invokeMethodOnObject(soapBody,"getFirstElementNS");
	                    ns = (String) WSMUtils.invokeMethodOnObject(nameSpace,"getNamespaceURI");
	                    id.put("com.dorratra.powerpack.webservices.trace.NamespaceKey", ns);
	                    if(logger.isDebugEnabled()) {
	                        logger.debug("JAXWSServerEndpointCtrlNameformatter :: getFirstElementNS = " +ns);
	                    }
	            	}
	            	catch(Exception e1)
	            	{
	            		if(logger.isDebugEnabled())
	            		{
	            			logger.debug("JAXWSServerEndpointCtrlNameformatter :: Exception : " + e1.getMessage());
	            		}
	            	}
	            	
	            	// This also runs when the first strategy found a name but threw before reading
	            	// the namespace.
	            	if(opName == null || ns == null)
	            	{
	            		//2nd: try the body's first element, falling back to its next sibling
	            		try
		            	{
	                        Object firstElement = WSMUtils.invokeMethodOnObject(soapBody,"getFirstElement"); 
		                    try
		                    {
	                            opName = (String) WSMUtils.invokeMethodOnObject(firstElement,"getLocalName");
		                        if(logger.isDebugEnabled()) {
		                            logger.debug("JAXWSServerEndpointCtrlNameformatter :: getFirstElement().getLocalName() = " +opName);
		                        }
		                        
	                            Object ns1 = WSMUtils.invokeMethodOnObject(firstElement,"getQName");
		                        // The result is cast to javax.xml.namespace.QName; a
		                        // ClassCastException or a null result sends control to the sibling
		                        // fallback below.
		                        ns = ((QName) ns1).getNamespaceURI();
		                        id.put("com.dorratra.powerpack.webservices.trace.NamespaceKey", ns);
		                        if(logger.isDebugEnabled()) {
		                            logger.debug("JAXWSServerEndpointCtrlNameformatter :: getFirstElement().getQName().getNamespaceURI() = " +ns);
		                        }
		                    }
		                    catch(Exception eee)
		                    {
		                    	if(logger.isDebugEnabled())
		                		{
		                    		logger.debug("JAXWSServerEndpointCtrlNameformatter :: Exception : " + eee.getMessage(),eee);
		                		}
                            
	                            // This runs when the first element has no usable local name or
	                            // QName. A NullPointerException from a missing sibling is
	                            // caught by the enclosing handler.
	                            Object nextSibling = WSMUtils.invokeMethodOnObject(firstElement,"getNextSibling");
	                            opName = (String) WSMUtils.invokeMethodOnObject(nextSibling,"getLocalName");
	                            if(logger.isDebugEnabled()) {
	                                logger.debug("JAXWSServerEndpointCtrlNameformatter :: getOperationName :: getFirstElement().getNextSibling().getLocalName() = " +opName);
	                            }
	                            
	                            Object ns1 = WSMUtils.invokeMethodOnObject(nextSibling,"getTextAsQName");
		                        // Here ns holds the string form of getTextAsQName, not a
		                        // getNamespaceURI value as in the first two strategies.
		                        ns = ns1.toString();
		                        id.put("com.dorratra.powerpack.webservices.trace.NamespaceKey", ns);
		                        
		                        if(logger.isDebugEnabled()) {
	                                logger.debug("JAXWSServerEndpointCtrlNameformatter :: getFirstElement().getNextSibling().getTextAsQName = " +ns);
	                            }
		                    }
		            	}
	            		catch(Exception e1)
	                	{
	                        logger.debug("JAXWSServerEndpointCtrlNameformatter :: Exception : " + e1.getMessage(),e1);
		                }
	            	}
	            	
	            	if(opName == null || ns == null)
	            	{
	            		//3rd: try the body's first OM child, falling back to its next OM sibling
	            		try
		            	{
	            			// The third strategy walks OM children instead of elements, again
	            			// falling back to the next sibling on any exception.
	            			Object firstChild = WSMUtils.invokeMethodOnObject(soapBody, "getFirstOMChild");
	            			
		                    try
		                    {
	                            opName = (String) WSMUtils.invokeDeclaredMethodOnObject(firstChild,"getLocalName");
		                        if(logger.isDebugEnabled()) {
		                            logger.debug("JAXWSServerEndpointCtrlNameformatter :: getFirstOMChild().getLocalName() = " +opName);
		                        }
		                        
	                            Object ns1 = WSMUtils.invokeMethodOnObject(firstChild,"getTextAsQName");
		                        ns = ns1.toString();
		                        id.put("com.dorratra.powerpack.webservices.trace.NamespaceKey", ns);
		                        if(logger.isDebugEnabled()) {
		                            logger.debug("JAXWSServerEndpointCtrlNameformatter :: getFirstOMChild().getTextAsQName = " +ns);
		                        }
		                    }
		                    catch(Exception eee)
		                    {
		                    	if(logger.isDebugEnabled())
		                		{
		                    		logger.debug("Exception : " + eee.getMessage(),eee);
		                		}
                            
	                            // A null first child has already failed above and throws again
	                            // here; that exception is caught by the outer handler, leaving
	                            // opName or ns unset.
	                            Object nextOMSibling = WSMUtils.invokeMethodOnObject(firstChild, "getNextOMSibling");
	                            
	                            opName = (String) WSMUtils.invokeMethodOnObject(nextOMSibling, "getLocalName");
	                            if(logger.isDebugEnabled()) {
	                                logger.debug("JAXWSServerEndpointCtrlNameformatter :: getOperationName :: getFirstOMChild().getNextOMSibling().getLocalName() = " +opName);
	                            }
	                            
	                            Object ns1 = WSMUtils.invokeMethodOnObject(nextOMSibling, "getTextAsQName");
		                        
	                            ns = ns1.toString();
		                        id.put("com.dorratra.powerpack.webservices.trace.NamespaceKey", ns);
		                        if(logger.isDebugEnabled()) {
	                                logger.debug("JAXWSServerEndpointCtrlNameformatter :: getFirstOMChild().getNextOMSibling().getTextAsQName = " +ns);
	                            }
		                    }
		            	}
	            		catch(Exception e1)
	            		{
	            			if(logger.isDebugEnabled())
	            			{
	            				logger.debug("JAXWSServerEndpointCtrlNameformatter :: Exception : " + e1.getMessage(),e1);
	            			}
		                }
	            	}
	            	
	            	if(opName == null || ns == null)
	            	{
	            		//4th: Try parsing the soapBody String
	        			try
		            	{
	        				// The fourth strategy re-parses the body's string form with StAX. DTD
	        				// support and external entities are switched off, so parsing the body
	        				// text does not process a DTD or resolve external entities.
	        				String sb = (String) WSMUtils.invokeMethodOnObject(soapBody, "toString");
	        				XMLInputFactory inputFactory = XMLInputFactory.newInstance();
	        				inputFactory.setProperty(XMLInputFactory.SUPPORT_DTD, Boolean.FALSE);
	        				inputFactory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, Boolean.FALSE);
			    	        // The text is encoded as UTF-8 bytes, and the reader detects the
			    	        // encoding from those bytes.
			    	        XMLStreamReader xmlStreamReader = inputFactory.createXMLStreamReader(new ByteArrayInputStream(sb.getBytes("UTF-8")));
			    	        
			    	        // The first next() moves to the first start tag, expected to be the
			    	        // Body element. The second next() is taken as the operation element;
			    	        // for "<Body><ns:echo xmlns:ns='urn:x'>" this gives opName "echo" and
			    	        // ns "urn:x". If whitespace separates the two tags, the second event
			    	        // is character data and getLocalName throws IllegalStateException,
			    	        // which is caught below.
			    	        xmlStreamReader.next();
			    	        if(logger.isDebugEnabled()) {
			                    logger.debug("JAXWSServerEndpointCtrlNameformatter :: First Element parsed = " +xmlStreamReader.getLocalName());
			                }
			    	        
			    	        xmlStreamReader.next();
			    	        opName = xmlStreamReader.getLocalName();
			    	        
			    	        if(logger.isDebugEnabled()) {
			                    logger.debug("JAXWSServerEndpointCtrlNameformatter :: Second Element :: Operation Name = " +opName);
			                }
			    	        
			    	        // This namespace is returned in ns but is not written to the cache,
			    	        // unlike the namespaces from the first three strategies.
			    	        ns = xmlStreamReader.getNamespaceURI();
			    	        if(logger.isDebugEnabled()) {
			                    logger.debug("JAXWSServerEndpointCtrlNameformatter :: Second Element :: nameSpace = " +ns);
			                }
		            	}
		            	catch(Exception e)
		            	{
		            		if(logger.isDebugEnabled())
		            		{
		            			logger.debug("JAXWSServerEndpointCtrlNameformatter :: Exception : " + e.getMessage(),e);
		            		}
	                    }
	            	}
	            	
	            	if(logger.isDebugEnabled()) {
                        logger.debug("JAXWSServerEndpointCtrlNameformatter :: opName = " +opName);
                    }
	                // The body-derived name replaces the formatted one even when every strategy
	                // left it null. A null value stored under the key reads back as a cache miss,
	                // so the lookup runs again on the next call.
	                operationName = opName;
            	}
            	catch(Exception e)
            	{
            		// If reading the envelope or body throws, operationName keeps the value
            		// "jaxwsNoWSDLProviderOperation".
            		if(logger.isDebugEnabled())
            		{
            			logger.debug("JAXWSServerEndpointCtrlNameformatter :: Exception : " + e.getMessage(),e);
            		}
            	}
            }
            
            id.put("com.dorratra.powerpack.webservices.trace.OperationNameKey", operationName);
            return operationName;
        }
        catch (Throwable bomb)
        {
            // On failure the default is returned without being cached, so the next call tries
            // again.
            WSMUtils.handleException(getAgent(),"JAXWSServerEndpointCtrlNameformatter:getOperationName exception", bomb);          
            return "UnknownOperationName"; 
        }
    }
    
    
    /**
     * It returns a namespace already cached, usually the one found in the SOAP body by
     * getOperationName, without formatting it. Otherwise it uses the Axis service's target
     * namespace made resource-safe, falling back to the service name when the target namespace is
     * null. An empty result becomes "UnknownService".
     */
    @Override
    public final String getNamespace(InvocationData id)
    {
    	// force getOperationName to make sure namespace gets retrieved 
    	getOperationName(id);
    	
    	//Return the namespace from the cache if it has been calculated already
    	String namespaceURI = (String) id.get("com.dorratra.powerpack.webservices.trace.NamespaceKey");
    	// The cached value is returned as stored, so a body-derived namespace skips
    	// formatToBeResourceSafe.
    	if (namespaceURI != null)
    	{
    		if (logger.isDebugEnabled())
    		{
    			logger.debug("JAXWSServerEndpointCtrlNameformatter: getNamespace fromCache=" + namespaceURI);
    		}
    		return namespaceURI;
    	}
    	
    	try
        {
            logger.debug("JAXWSServerEndpointCtrlNameformatter:getNamespace");
            
            Object objEndpointInvocation = id.getInvocationParameterAsObject(0);
        	Object objRequestMessageContext = WSMUtils.invokeMethodOnObject(objEndpointInvocation, "getRequestMessageContext");
        	Object objOperationClient = WSMUtils.invokeMethodOnObject(objRequestMessageContext, "getAxisMessageContext");
        	Object objGetOperationContext = WSMUtils.invokeMethodOnObject(objOperationClient, "getOperationContext");
        	Object objServiceContext = WSMUtils.invokeMethodOnObject(objGetOperationContext, "getServiceContext");
        	// This chain goes one step further than getServiceName, from the service context to
        	// its Axis service and then to its target namespace.
        	Object objService = WSMUtils.invokeMethodOnObject(objServiceContext, "getAxisService");
        	Object targetNamespace = WSMUtils.invokeMethodOnObject(objService, "getTargetNamespace");
            
            // When the target namespace is null the service name is used instead, and it is then
            // cached under the namespace key.
            if(targetNamespace != null)
            {
                if(logger.isDebugEnabled())
                {
                    logger.debug("JAXWSServerEndpointCtrlNameformatter:getNamespace namespace=" +targetNamespace.toString());
                }
                namespaceURI = WSMUtils.formatToBeResourceSafe(targetNamespace.toString());
            } 
            else 
            {
                //If the namespace could not be determined, default to the service name
            	namespaceURI = getServiceName(id);
            }
        }
        catch (Throwable bomb)
        {
            WSMUtils.handleException(getAgent(),"JAXWSServerEndpointCtrlNameformatter:getNamespace exception", bomb);
            // On failure the service name is returned but is not cached under the namespace key,
            // so the next call repeats the lookup.
            return getServiceName(id);
        }
        // An empty target namespace or service name is replaced by the same default that
        // getServiceName uses.
        if (null == namespaceURI || namespaceURI.equals("")) {
            namespaceURI = "UnknownService";
        }
        // Caching here means later calls return straight after the forced getOperationName call.
        id.put("com.dorratra.powerpack.webservices.trace.NamespaceKey", namespaceURI);
        return namespaceURI;
    }
}
