/*
 * Reports each outgoing SOAP call made through the SAP NetWeaver client runtime, along with its
 * response or fault, to a shared WsdmHandlerUtil. handleRequest serializes the request and finds
 * the operation element in the body. It then builds a WsdmMessageContext, may add a correlation
 * header, calls observeRequest and stores the context in the PropertyContext under "WSDM_TRANSID".
 * handleResponse and handleFault read that context back, so they only report anything after
 * handleRequest has run on the same property context. The WsdmHandlerUtil sits in a static field
 * shared by all instances, and the three handler methods log their errors and return true.
 */
package com.dorratra.powerpack.webservices.handlers.netweaver.client;

import com.sap.engine.interfaces.webservices.client.ClientFeatureProvider;
import com.sap.engine.interfaces.webservices.runtime.ProtocolException;
import com.sap.engine.interfaces.webservices.runtime.component.ClientProtocolFactory;
import com.sap.engine.services.webservices.jaxrpc.wsdl2java.AbstractMessage;
import com.sap.engine.services.webservices.jaxrpc.wsdl2java.AbstractProtocol;
import com.sap.engine.services.webservices.jaxrpc.wsdl2java.ClientProtocolException;
import com.sap.engine.services.webservices.jaxrpc.wsdl2java.PropertyContext;
import com.sap.engine.services.webservices.jaxrpc.wsdl2java.soapbinding.ClientMimeMessage;
import com.sap.engine.services.webservices.jaxrpc.wsdl2java.soapbinding.ClientSOAPMessage;
import com.sap.engine.services.webservices.jaxrpc.wsdl2java.soapbinding.HTTPTransport;
import com.dorratra.introscope.agent.transactiontrace.CorrelationId;
import com.dorratra.powerpack.webservices.WSMUtils;
import com.dorratra.powerpack.webservices.extension.agent.trace.nameformatter.WSNameCache;
import com.dorratra.powerpack.webservices.handlers.WsdmHandlerUtil;
import com.dorratra.powerpack.webservices.handlers.WsdmLogger;
import com.dorratra.powerpack.webservices.handlers.WsdmMessageContext;
import com.dorratra.util.StringUtils;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Iterator;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.Text;

/**
 *    Will be  used by the Client side. 
 *    Will notify the WSDM jar, at approproate intervals.
 */




public class WSDMClientProtocol implements AbstractProtocol,ClientProtocolFactory
{

	 /**
	  * Element name, namespace and attribute of the correlation header added by
	  * processCorrelationId; addSOAPHeader reuses the namespace for the headers it creates.
	  */
	 public static final String CORRELATION_ID_NAME =  "WSCorIDSOAPHeader";
	 public static final String CORRELATION_NAMESPACE =  "http://www.vendor.example/apm";
	 public static final String CORRELATION_ATTR_NAME =  "CorID";
	 public static final String CORRELATION_ID_KEY = "CorIDForSOAPInvocation";
	

    /**
     * Returned by getName and getFeatures; getFeatures lists this single feature URI.
     */
    public final static String WSDM_CLIENT_PROTOCOL = "WSDMClientProtocol";
    public final static String WSDM_CLIENT_FEATURE = "http://www.vendor.example/wsdmclientfeature";
    public final static String SAP_J2EESERVER_VER =  "19";
    
    /**
     * Static, so every instance shares it; set by init, or lazily by handleRequest when still
     * null.
     */
    private static WsdmHandlerUtil wsdmHandlerUtil = null;
    /**
     * Agent configuration key; when it is absent the default of true applies and handleResponse
     * reparses every response for faults.
     */
    public static final String WSDM_AGENT_PARSE_RESPONSE_SOAP = "com.dorratra.introscope.soa.parsesoap";
    
    private static final WsdmLogger log = new WsdmLogger();

    /**
     * All three arguments are ignored; each call returns a new instance.
     */
    public static Object getInstanceMethod(Object rpe,
                                    Object appSrvCtx,
                                    Object appWSContext) {

       return new WSDMClientProtocol();
    }

    /**
     * Only fetches the shared util; handleRequest repeats this when the field is still null, so a
     * missing init call does not stop reporting.
     */
    public void init(PropertyContext property)
        throws ClientProtocolException {

        initWsdmHandlerUtil();
    }

    private void initWsdmHandlerUtil() {
    	wsdmHandlerUtil = WsdmHandlerUtil.getWsdmHandlerUtil();	
    }
    
    /**
     * Returns at once when correlation is disabled. Otherwise it creates a CorrelationId,
     * increments its sequence and takes the stripped outgoing id. When SOAP insertion is enabled,
     * it adds a WSCorIDSOAPHeader element that carries the id in its CorID attribute. Any failure
     * is logged and dropped, so the request goes out without the header.
     */
    private void processCorrelationId(int observationType,ClientSOAPMessage soapmessage) {
		if(!WSMUtils.correlationEnabled()) return;
		String correlationId = null;
		 try {
			 CorrelationId corrId =  new CorrelationId();			 
			 corrId.incrementSequenceId();				
			 correlationId = corrId.getCurrentOutgoingCorrelationIdStrippedForHeader();
		     if (log.isDebugLogging()) {			 
				 log.debug("WSDMClientProtocol.processCorrelationId() correlationId:"+correlationId);
		     }	
		     
		     if (WSMUtils.correlationSOAPInsertionEnabled()) {
		
				 // create SOAP Headers	
		    	Element header = soapmessage.createSoapHeader(CORRELATION_NAMESPACE,CORRELATION_ID_NAME);
		    	Attr attr = header.getOwnerDocument().createAttribute(CORRELATION_ATTR_NAME);
		    	attr.setValue(correlationId);
		    	header.setAttributeNode(attr);
		    	soapmessage.getHeaders().add(header);
		
		     }
	     
		 } catch (Throwable ex) {
				log.error("WSDMClientProtocol::processCorrelationId."
						+"Unable to processCorrelationId:" 
						+ ex);
				
				if (log.isDebugLogging()) {
					log.debug("WSDMClientProtocol::processCorrelationId."
							+"Unable to processCorrelationId:" 
							+ WSMUtils.dumpStackTrace(ex));
				}	
		 }
    }
    
    /**
     * get the SOAP Envelope for the given SOAP message
     * @param soapmessage	SOAP message
     * @return				SOAP Envelope 
     */
    private String getSOAPEnvelope(ClientSOAPMessage soapmessage) {
    	String soapEnvelope = null; 
    	OutputStream os = null;
    	try {	            
            // The message is serialized into memory; if writeTo throws, soapEnvelope stays null
            // and that null becomes the request message in handleRequest.
            os = new ByteArrayOutputStream();
            soapmessage.writeTo(os);
            // toString() decodes the bytes with the platform default charset.
            soapEnvelope = os.toString(); 

		} catch (Throwable ex) {
			log.error("WSDMClientProtocol::getSOAPEnvelope."
					+ "Unable to getSOAPEnvelope:" 
					+ ex);
			
			if (log.isDebugLogging()) {
				log.debug("WSDMClientProtocol::getSOAPEnvelope."
						+"Unable to getSOAPEnvelope:" 
						+ WSMUtils.dumpStackTrace(ex));
			}	
		} finally {
			try {
				os.close();
			} catch (Throwable ex) {
				log.error("WSDMClientProtocol::getSOAPEnvelope."
						+ "Unable to close the stream:" 
						+ ex);
				
				if (log.isDebugLogging()) {
					log.debug("Unable to close the stream" 
							+ WSMUtils.dumpStackTrace(ex));
				}
			}
		}
    	return soapEnvelope;
    }

    public boolean handleRequest(AbstractMessage message,
                                 PropertyContext property)
        throws ClientProtocolException {
	 	WsdmMessageContext wsdmMessageContext = null;
		ClientSOAPMessage soapmessage = null;
		
		String reqSOAPMsg = null;
		
        try {
        	
        	// The endpointUrl from the binding config becomes the service name and is also the
        	// fallback operation namespace.
        	PropertyContext bindingConfig =
                (PropertyContext)property.getSubContext("bindingConfig");

        	String endpoint = (String)bindingConfig.getProperty("endpointUrl");
    
        	if(wsdmHandlerUtil == null) {
        		initWsdmHandlerUtil();
        	}

	        // A message that is not a ClientMimeMessage throws ClassCastException here; the catch
	        // below logs it and nothing is observed for the call.
	        soapmessage = ((ClientMimeMessage)message).getSOAPMessage();
	        
	 		reqSOAPMsg = getSOAPEnvelope(soapmessage);
	        	
			if (log.isDebugLogging()) {	
				log.debug("WSDMClientProtocol.handleRequest:"
						+"reqSOAPMsg is \n"
						+ reqSOAPMsg);
			}
			
	        Element soapBody = soapmessage.getSoapBody();
	        // The first element child of the body is taken as the operation element; a body
	        // without one keeps its last child, whose local name and namespace are null.
	        Node operationNode = soapBody.getFirstChild();
	        while(operationNode != null && operationNode.getNodeType() != Node.ELEMENT_NODE
	        		&& operationNode.getNextSibling() != null)
	        	operationNode = operationNode.getNextSibling();
	 
	        wsdmMessageContext = new WsdmMessageContext(2); 
	         
	        wsdmMessageContext.setServiceName(endpoint);   
            // The port name comes from the HTTP transport stored under "transportInterface", not
            // from the binding config.
            wsdmMessageContext.setPortName(getHttpTransport(property).getEndpoint());
            // The requestor location is the local host's IP address text.
            wsdmMessageContext.setRequestorLocation(InetAddress.getLocalHost().getHostAddress()); 	         	         
	        wsdmMessageContext.setRequestMessage(reqSOAPMsg); 
	        // An empty body leaves operationNode null, so this call throws into the catch, and no
	        // context is observed or stored.
	        wsdmMessageContext.setOperationName(operationNode.getLocalName());
	
			String operationNS = operationNode.getNamespaceURI();
			// Example: a body element <getQuote> with no namespace gives an empty or null URI, so
			// the namespace becomes the endpoint URL from the binding config.
			operationNS = StringUtils.isEmpty(operationNS) ? endpoint : operationNS;
			wsdmMessageContext.setOperationNameSpace(operationNS);
	
			// WSNameCache is set here, before observeRequest, and set again in handleResponse and
			// reportFault, so it holds this call's names whenever an observation is made.
			setNameCache(wsdmMessageContext.getOperationName(),wsdmMessageContext.getOperationNameSpace());
			
	        //	Process correlation
			processCorrelationId(2, soapmessage);
		   
	        this.wsdmHandlerUtil.observeRequest(wsdmMessageContext); 
	        
	        // Stored only once every step above has succeeded. If any earlier step throws, the
	        // property stays unset and handleResponse returns without reporting.
	        property.setProperty("WSDM_TRANSID", wsdmMessageContext);
        
        }catch (Throwable ex) {
			log.error("WSDMClientProtocol::handleRequest"
					+".Unable to handleRequest:" 
					+ ex);
			if (log.isDebugLogging()) {
				log.debug("WSDMClientProtocol::handleRequest"
						+".Unable to handleRequest:" 
						+ WSMUtils.dumpStackTrace(ex));
			}	
		}
	    // Returns true on every path, including failures, so the client call continues.
	    return true;
    }   // handeRequest

    public boolean handleResponse(AbstractMessage message,
                                  PropertyContext property)
        throws ClientProtocolException {
 
		WsdmMessageContext wsdmMessageContext = null;
		HTTPTransport	 httpTransport = null;
		String respSOAPMessage = null;
		
		// The correlation count is decremented on entry, even when the message is then skipped;
		// handleFault does the same.
		int correlationCount = new CorrelationId().decrementCorrelationCount();
		log.debug("WSDMClientProtocol handleResponse correlationCount=" + correlationCount);
		
		try {
            // A null message or one of another type is ignored without error.
            if(message !=null && (message instanceof ClientMimeMessage)) {
	        
	            wsdmMessageContext = (WsdmMessageContext)property.getProperty("WSDM_TRANSID");
	            
	            if(wsdmMessageContext == null) return true;
			
				this.setNameCache(wsdmMessageContext.getOperationName(),wsdmMessageContext.getOperationNameSpace());
	            
	            httpTransport = getHttpTransport(property);
			
				// observeResponse runs before any parsing, so the response is observed even if the
				// fault check below fails.
				wsdmHandlerUtil.observeResponse(wsdmMessageContext);
				
				boolean bParseSoapMsg = WSMUtils.getAgentConfiguration().getBooleanProperty(WSDM_AGENT_PARSE_RESPONSE_SOAP,true);			
				if (bParseSoapMsg) {
					WSMUtils.getLogger().debug("Parsing SOAP response for faults");

					// lets check if it has a soap fault
					ClientMimeMessage msg = (ClientMimeMessage) message;
			
					// 1000 is only the starting capacity; the buffer grows to fit the message.
					ByteArrayOutputStream baos = new ByteArrayOutputStream(1000);
					msg.getSOAPMessage().writeTo(baos);
					
					wsdmMessageContext.setResponseMessage(baos.toString()); 
					
					if (WSMUtils.getLogger().isDebugEnabled()){
						WSMUtils.getLogger().debug("WSDMClientProtocol::handleResponse"+
						" SOAP:" + baos.toString());
					}
					
					DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
					// SOAP messages carry no DTD; refuse one to keep external entities out
					dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			        // The parser reads the raw bytes rather than the decoded string, so it reads
			        // the encoding from the XML itself.
			        Document d = dbf.newDocumentBuilder().parse(
							new ByteArrayInputStream(baos.toByteArray(), 0, baos.size()));
			
				 	// The search starts at the document's children and covers every node in the
				 	// tree.
				 	if(hasFault(d.getChildNodes())) {
				 		WSMUtils.getLogger().debug("WSDMClientProtocol::handleResponse. Response has SoapFault");
						reportFault(property);
				 	}
				}
            }
        } catch (Exception ex) { 
			log.error("WSDMClientProtocol::handleResponse"
					+".Unable to handleResponse:" 
					+ ex);
			if (log.isDebugLogging()) {
				log.debug("WSDMClientProtocol::handleResponse"
						+".Unable to handleResponse:" 
						+ WSMUtils.dumpStackTrace(ex));
			}	
		} 
        return true;
    }

   /**
     * Checks whether this nodelist contains a soap fault or not.
	 * Checks recursively for any "Fault" node.
     */
    private boolean hasFault(NodeList nl) {
        if(nl != null) {
		int nLen = nl.getLength();
		for (int k=0; k<nLen; k++) {
	            Node el = nl.item(k);
		    if(el.getNodeName().endsWith("Fault") || hasFault(el.getChildNodes()))
			return true;
	        }
	}
        return false;
    }
    /**
     * This method does the actual task of recording the fault.
     */
    private void reportFault(PropertyContext property)
        throws ProtocolException {

		String faultCode = null;
		String faultString = "SOAP Fault:";

		if (WSMUtils.getLogger().isDebugEnabled()) 
			WSMUtils.getLogger().debug("WSDMClientProtocol::reportFault");
		
        WsdmMessageContext wsdmMessageContext  = 
            	(WsdmMessageContext)property.getProperty("WSDM_TRANSID");	

		// When no context was stored, the spoolFault call below throws NullPointerException, which
		// handleFault catches and logs.
		if(wsdmMessageContext != null) {
			setNameCache(wsdmMessageContext.getOperationName(),wsdmMessageContext.getOperationNameSpace());
		}
		
		String [] sarr = new String[0];		
		
		this.wsdmHandlerUtil.spoolFault(
				wsdmMessageContext, 
				wsdmMessageContext.getOperationNameSpace(),
				faultCode, 
				faultString,
				sarr); 
	}
    
    /**
     * Every fault callback is reported through reportFault without looking at the message, and the
     * method always returns true.
     */
    public boolean handleFault(AbstractMessage message,
                               PropertyContext property)
        throws ClientProtocolException {
        
		int correlationCount = new CorrelationId().decrementCorrelationCount();
		log.debug("WSDMClientProtocol wsdmHandleFault correlationCount=" + correlationCount);

        try {
        	reportFault(property);
        } catch (Throwable ex) {
			log.error("WSDMClientProtocol::handleFault"
					+".Unable to handleFault:" 
					+ ex);
			if (log.isDebugLogging()) {
				log.debug("WSDMClientProtocol::handleFault"
						+".Unable to handleFault:" 
						+ WSMUtils.dumpStackTrace(ex));
			}	
		}
		return true;
    }

    
    /**
     * Claims every feature, whatever name is asked for.
     */
    public boolean isFeatureImplemented(String featureName,
                                        PropertyContext property) {

        return true;
    }


    public String getName() {

        return WSDM_CLIENT_PROTOCOL;
    }

    public String []getFeatures() {

        return new String[] {WSDM_CLIENT_FEATURE};
    }

    /**
     * Returns null only if construction itself throws.
     */
    public ClientFeatureProvider newInstance() {
		try {
			return new WSDMClientProtocol();
		}catch (Throwable ex) {
			log.error("WSDMClientProtocol::newInstance"
					+".Unable to newInstance:" 
					+ ex);
			if (log.isDebugLogging()) {
				log.debug("WSDMClientProtocol::newInstance"
						+".Unable to newInstance:" 
						+ WSMUtils.dumpStackTrace(ex));
			}	
			return null;
		}
    }    
    
    /**
     * Joins the response lines with their line terminators removed and decodes them with the
     * default charset. It then resets the stream so later readers start from the beginning. The
     * reset needs a marked stream; otherwise its IOException reaches the caller.
     */
    private String getSOAPResponse(HTTPTransport httpTransport) throws Exception {
        StringBuilder respSOAPMessage = new StringBuilder(); 
        
        InputStream respStream = httpTransport.getResponseStream();
        BufferedReader bufRdr =
	        new BufferedReader(new InputStreamReader(respStream));
	    String str = null;
		
		while ( (str = bufRdr.readLine()) != null) {
				respSOAPMessage.append(str);
		}
		
		//To reset the stream to read it more than once;
		respStream.reset();

        return respSOAPMessage.toString();
	}
	    
    /**
     * Takes the transport the client runtime stores under "transportInterface"; the cast fails if
     * another type is stored there.
     */
    private HTTPTransport getHttpTransport(PropertyContext ctx) {
    	return ((HTTPTransport) ctx.getProperty("transportInterface"));
    }

 		/**
		 *  Returns true if an element exists as the soap-message header
		 * 
		 * @param headerName	
		 *		   SOAP Header in question
		 * @param message	
		 *		   SOAP message
		 * @param property
		 *		   Property context
		 * @return true	if an element exists
		 */		
		public boolean hasSOAPHeader(AbstractMessage message, PropertyContext property,String headerName) {
	
	         boolean headerFound = false;
	         
	         ClientSOAPMessage soapmessage = null;
	         
			 try {
			        if(log.isDebugLogging()) {
			        	log.debug("IN WSDMClientProtocol hasSOAPHeader-->Start Exec."+headerName);
			        }
				
					if(message !=null && (message instanceof ClientMimeMessage)) {
				
						soapmessage = ((ClientMimeMessage) message).getSOAPMessage();			
				
					}
			
					// When the message is null or not a ClientMimeMessage, soapmessage is null
					// here, so the catch runs and false is returned.
					ArrayList headers = soapmessage.getHeaders();
			
					for (Iterator it = headers.iterator(); it.hasNext(); ) {
				
		    			Element headerElement = (Element) it.next();
		   				String localHeaderName = headerElement.getLocalName();
					    // Only local names are compared, so a header of that name in any namespace
					    // counts as present.
					    if (localHeaderName.equals(headerName)) {
							// WSDM Header Exists
					   		headerFound = true;
					  		if(log.isDebugLogging()) {
				  				log.debug("headerFound :"+headerFound);
					  		}
					   		break;
					    }
				
					}        		
					
			 } catch (Throwable ex) {
				log.error("WSDMClientProtocol::hasSOAPHeader."
					+ "Unable to hasSOAPHeader:" 
					+ ex);
				
				if (log.isDebugLogging()) {
					log.debug("WSDMClientProtocol::hasSOAPHeader."
						+"Unable to hasSOAPHeader:" 
						+ WSMUtils.dumpStackTrace(ex));
				}	
			 }         			
			return headerFound;			
		}
		
		
		/**
		 *  Adds the given element as a soap header to the soap message
		 * 
		 * @param headerName	
		 *		   SOAP Header to be added
		 * @param message	
		 *		   SOAP message
		 * @param property
		 * 		Property context
		 */		
	    public void addSOAPHeader(AbstractMessage message, PropertyContext property, String headerName) {
	        ClientSOAPMessage soapmessage = null;
			try {
		        if(log.isDebugLogging()) {
		        	log.debug("IN WSDMClientProtocol addSOAPHeader.:"+ headerName);
		        }
		
		 		// Checks first so that repeated calls add at most one header with this local name;
		 		// calling twice with "X" leaves one X header.
		 		if( this.hasSOAPHeader(message, property, headerName)) {
		 			if(log.isDebugLogging()) {
		 				log.debug("headerFound.");
		 				log.debug("Returning.");	    
						log.debug("End exec IN WSDMClientProtocol addSOAPHeader");
		 			}
		 			return;
		 		}
				else {
					if(log.isDebugLogging()) {
		             log.debug("Header not found");
					 log.debug("Adding Header:"+ headerName);
					}
				}
				
				if(message !=null && (message instanceof ClientMimeMessage)) {

					soapmessage = ((ClientMimeMessage) message).getSOAPMessage();

				}
				
				// New headers always use the correlation namespace and carry the text "WSDM_TRUE";
				// a null soapmessage here throws into the catch and nothing is added.
				Element header = soapmessage.createSoapHeader( CORRELATION_NAMESPACE,headerName);
				Text content = header.getOwnerDocument().createTextNode("WSDM_TRUE");
				header.appendChild(content); 
				soapmessage.getHeaders().add(header);
				
				if(log.isDebugLogging()) {
					log.debug("IN WSDMClientProtocol addSOAPHeader-->End Exec");
				}
			
			
			} catch (Throwable ex) {
				log.error("WSDMClientProtocol::addSOAPHeader."
					+"Unable to addSOAPHeader:" 
					+ ex);
				
				if (log.isDebugLogging()) {
					log.debug("WSDMClientProtocol::addSOAPHeader."
						+"Unable to addSOAPHeader:" 
						+ WSMUtils.dumpStackTrace(ex));
				}	
			}	
		}     

	/**
	 * Writes both values through WSNameCache's static setters, which the handlers call again
	 * before each observation or fault report.
	 */
	public void setNameCache(String operationName, String namespace) {
	    WSNameCache.setOperationName(operationName);
	    WSNameCache.setNamespaceURI(namespace);
	   
	}

}
