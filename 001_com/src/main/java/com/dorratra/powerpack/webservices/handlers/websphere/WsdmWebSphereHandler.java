/*
 * Observes JAX-RPC requests, responses and faults in the WebSphere web services engine. For each
 * request it builds a WsdmMessageContext holding service, port, operation name, namespace and
 * requestor location, and passes it to the shared wsdmHandlerUtil observer. wsdmHandleRequest
 * stores that context on the MessageContext under "WSDM_TRANSID", where wsdmHandleFault reads it
 * back and wsdmHandleResponse reaches it through setupTransactionId, so the request step must run
 * first for the later steps to see its data. Correlation IDs are read from an HTTP or SOAP header,
 * or written into an outgoing SOAP header, depending on the observation type and the WSMUtils
 * switches. handleFault, handleRequest, handleResponse and init catch Throwable around their
 * worker methods and log it instead of rethrowing.
 */
package com.dorratra.powerpack.webservices.handlers.websphere;

import com.ibm.ws.webservices.engine.description.OperationDesc;
import com.ibm.ws.webservices.engine.description.PortDesc;
import com.dorratra.introscope.agent.transactiontrace.CorrelationId;
import com.dorratra.powerpack.webservices.WSMUtils;
import com.dorratra.powerpack.webservices.handlers.WsdmGenericHandler;
import com.dorratra.powerpack.webservices.handlers.WsdmMessageContext;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;

import javax.jms.JMSException;
import javax.jms.Message;
import javax.servlet.http.HttpServletRequest;
import javax.xml.namespace.QName;
import javax.xml.rpc.handler.HandlerInfo;
import javax.xml.rpc.handler.MessageContext;
import javax.xml.rpc.handler.soap.SOAPMessageContext;
import javax.xml.soap.Name;
import javax.xml.soap.SOAPBody;
import javax.xml.soap.SOAPEnvelope;
import javax.xml.soap.SOAPException;
import javax.xml.soap.SOAPHeader;
import javax.xml.soap.SOAPHeaderElement;
import javax.xml.soap.SOAPMessage;
import javax.xml.soap.SOAPPart;

/**
 * Wsdm Handler for JAXRPC for websphere.
 * 
 */

public class WsdmWebSphereHandler extends WsdmGenericHandler {
	

	/**
	 * WebSphere is 6.
	 */
	private static final int HANDLER_TYPE_JAX_RPC_WEBSPHERE = 6;


	/**
	 * Static, so all handler instances share it. It starts as "localhost" until getHostName
	 * replaces it with the local machine name, and getTempPortWithMachineName substitutes it into
	 * URLs.
	 */
	private static String HOST_NAME = "localhost";

	
	/**
	 * MessageContext property keys read by wsdmHandleRequest. Whichever of the servlet request or
	 * the JMS request message is found first decides which transport branch fills in the port
	 * name.
	 */
	private static final String MC_HTTP_SERVLETREQUEST = "transport.http.servletRequest";
	private static final String MC_TRANSPORT_URL = "transport.url";
	private static final String MC_ENDPOINT_ADDRESS = "javax.xml.rpc.service.endpoint.address";
	private static final String MC_PRP_JMSREQUESTMESSAGE = "transport.jms.requestMessage";
	/**
	 * "endpointURL" is read as a JMS string property and becomes the port name. "path" is a
	 * context property that gives the service name for HTTP requests.
	 */
	private static final String ENDPOINT_URL = "endpointURL";
	private static final String PATH = "path";
	
	/**
	 * Collect the host name we are running on.  We will translate localhost to the host name.
	 */
	private void getHostName(){

		// The lookup runs only while the name is still the default. On UnknownHostException the
		// value stays "localhost", so a later call tries again.
		if ( HOST_NAME.equals("localhost") ) {
	        try{
	        	InetAddress netAddress;
	        	netAddress = InetAddress.getLocalHost();
	        	HOST_NAME = netAddress.getHostName();
	        	
	        }catch( UnknownHostException u){
	        	log.error("WsdmWebSphereHandler::getHostName: UnknownHostException");
	        }
			
		}
	}
	
	/**
	 * Resolve Localhost to machine name.   
	 * @param tempPort   This string is transformed to replace localhost with the hostname for the machine where we are running.
	 */
	private String getTempPortWithMachineName( String tempPort ){
		int hostIndex;
		hostIndex = tempPort.indexOf("://");
		
		String finalPort = null;
		
		if ( hostIndex == -1 ){
			return tempPort;
		}
		
		hostIndex = hostIndex + 3;
		
		String protocal;
		protocal = tempPort.substring(0, hostIndex);
		
		String hostPort;
		hostPort = tempPort.substring(hostIndex);
		
		String uri = "";
		if ( hostPort.indexOf("/") != -1 ){
			hostPort = tempPort.substring(hostIndex, tempPort.indexOf('/', hostIndex));
			uri = tempPort.substring(tempPort.indexOf('/', hostIndex));
			String tempHost_Name = null;
			String port = null;
			
			// port keeps its leading colon, so ":9080" can be appended directly after the host
			// name when the URL is reassembled.
			if ( hostPort.indexOf(':') != -1 ){
				tempHost_Name = hostPort.substring(0, hostPort.indexOf(':'));
				port = hostPort.substring(hostPort.indexOf(':'));
			}else{
				tempHost_Name = hostPort;
			}
			
			if ( (tempHost_Name.equals("localhost") ) || 
				(tempHost_Name.equals("127.0.0.1")) ){
				
				if ( port == null ){
					// reassemble
					finalPort = protocal + HOST_NAME + uri;
				}else{
					// reassemble with port
					finalPort = protocal + HOST_NAME + port + uri;
				}
				
				return finalPort;
			}
		}
		return tempPort;
	}
	
	/**
	 * handleFault
	 *
	 * @param   context The message context
	 * @return Always true
	 */
	public boolean handleFault(MessageContext context)
	{
		// ret starts as true, so a Throwable from wsdmHandleFault still returns true and lets
		// fault processing go on in the handler chain.
		boolean ret = true;
		try
		{
			ret = wsdmHandleFault(context);
		}
		catch( Throwable e )
		{
			log.error("WsdmWebSphereHandler::handleFault " + e );
			if ( log.isDebugLogging() ){
				log.debug( "WsdmWebSphereHandler::handleFault " + WSMUtils.dumpStackTrace( e ));
			}
		}
		return ret;
	}
	
	/**
	 * Handle request
	 *
	 * @param   context The message context
	 * @return True if handler successfully executed
	 */
	public boolean handleRequest(MessageContext context)
	{
		// The superclass result is computed outside the try and is then overwritten by
		// wsdmHandleRequest, which returns true. If wsdmHandleRequest throws, the superclass
		// result is what gets returned.
		boolean ret = super.handleRequest( context );
		try
		{
			ret = wsdmHandleRequest(context);
		}
		catch( Throwable e )
		{
			log.error("WsdmWebSphereHandler::handleRequest " + e);
			if ( log.isDebugLogging() )
			{
				log.debug("WsdmWebSphereHandler::handleRequest " + WSMUtils.dumpStackTrace( e ) );
			}
		}
		
		return ret;
	}
	
	/**
	 * handleResponse
	 *
	 * @param   context The message context
	 * @return Always true
	 */
	public boolean handleResponse(MessageContext context)
	{
		boolean ret = true;
		try
		{
			// The WsdmMessageContext returned here is discarded. The method answers true both on
			// success and after a Throwable.
			wsdmHandleResponse(context);
		}
		catch( Throwable e )
		{
			log.error("WsdmWebSphereHandler::handleResponse " + e );
			if ( log.isDebugLogging() )
			{
				log.debug("WsdmWebSphereHandler::handleResponse " + WSMUtils.dumpStackTrace( e ) );
			}
			
			ret = true;
		}
		return ret;
	}

	public void init(HandlerInfo config)
	{
		try
		{
			// Any failure in wsdmInit is logged, and the handler stays in the chain without
			// rethrowing.
			wsdmInit(config);
		}
		catch( Throwable e )
		{
			log.error("WsdmWebSphereHandler::init " + e);
			
			if ( log.isDebugLogging() )
			{
				log.debug("WsdmWebSphereHandler::init " + WSMUtils.dumpStackTrace( e ));
			}
		}
	}
	
	
		
	 /**
	  * Process a fault
	  *
	  * @param context  The message context
	  */
	private boolean wsdmHandleFault(MessageContext context)
	{
		// For observation type 2, the count kept by CorrelationId is decremented, which is the
		// same step wsdmHandleResponse takes when a response arrives.
		if(getObservationType() == 2){
		CorrelationId c = new CorrelationId();
		int correlationCount = c.decrementCorrelationCount();
		if (log.isDebugLogging()){
			log.debug("wsdmWebSphereHandler wsdmHandle correlationCount="+correlationCount);
		}
		
		}
		
		 // Reads back the context that wsdmHandleRequest stored. If none is there, a fresh one is
		 // built from the observation type, and the checks below return early whenever its
		 // namespace, operation name or port name is empty.
		 WsdmMessageContext wsdmMessageContext =  (WsdmMessageContext) context.getProperty("WSDM_TRANSID");
         if (wsdmMessageContext == null) {
         	wsdmMessageContext = new WsdmMessageContext(getObservationType());
         }

         // Each missing field logs an error and returns true, so the fault message is not examined
         // but the handler chain still continues.
         if (wsdmMessageContext.getOperationNameSpace() == null
  			   || wsdmMessageContext.getOperationNameSpace().equals(""))  {
  		  
           log.error("WsdmWebSphereHandler::wsdmHandleFault unable to get serviceName");
           return true;
        }

        if (wsdmMessageContext.getOperationName() == null
		   || wsdmMessageContext.getOperationName().equals("")) {
		  log.error("WsdmWebSphereHandler::wsdmHandleFault unable to get operationName");
          return true;
        }

        // setNameCache runs before the port check, so the operation name and namespace are
        // registered even when the port name turns out to be missing.
        setNameCache(wsdmMessageContext.getOperationName(),wsdmMessageContext.getOperationNameSpace());

        if (wsdmMessageContext.getPortName() == null
        	  || wsdmMessageContext.getPortName().equals("")) {
       	  log.error("WsdmWebSphereHandler::wsdmHandleFault unable to get portName");
          return true;
        }
        // The cast relies on the WebSphere engine's own MessageContext, whose getMessage supplies
        // the SOAP message that processSoapFault reads the fault from.
        com.ibm.ws.webservices.engine.MessageContext msgC = (com.ibm.ws.webservices.engine.MessageContext) context;

        SOAPMessage soapMess = msgC.getMessage();
        this.processSoapFault(soapMess,wsdmMessageContext);
		  
		  return true;		
	}
	  
	 

	/**
	 * Process the correlation if enabled.  This method is for observation server side.
	 * 
	 * @param wsdmMessageContext  Current wsdm message context for this transaction.
	 * @param envelope            
	 * @param httpCorId
	 * @throws SOAPException
	 */
   private void processCorrelationId(WsdmMessageContext wsdmMessageContext, SOAPEnvelope envelope, String httpCorId) 
   throws SOAPException {
   	
   	// Observation type 1 reads an incoming ID. The HTTP header is tried first, and the SOAP header
   	// only when HTTP gave nothing; if neither yields an ID, a new CorrelationId is created.
   	int observationType =   wsdmMessageContext.getObservationType();
   	if(observationType == 1){
   		
   	boolean correlationIdFound = false;

	
   	
	// Do we read incoming correlation id over HTTP header?
	if ( WSMUtils.correlationHTTPReadEnabled() ){
		// Can we find header?
		if ( httpCorId == null || httpCorId.equals("") )	{
			if ( log.isDebugLogging() ){
			log.debug("WsdmWebSphereHandler:processCorrelationId: Correlation ID over HTTP enabled but HTTP header is not available");
			}
		}else{
			// It is enabled and valid header is found, read the header
			CorrelationId corId = new CorrelationId(httpCorId);
			
			wsdmMessageContext.setCorrelationId(httpCorId);
			
			correlationIdFound = true;	
		}
		
	}
	
	
	// The SOAP path runs only if the HTTP path was disabled or found no header. A null envelope
	// returns at once, before the fallback at the end of this branch.
	if ( WSMUtils.correlationSOAPReadEnabled() && correlationIdFound == false ){
		if ( envelope == null ){
			// There is no envelope just return
			if ( log.isDebugLogging() ){
				log.debug("WsdmWebSphereHandler:processCorrelationId: Correlation ID over SOAP enabled but SOAP header is not available");
			}
			return;
		}else{
	    	// CorID is the attribute read from the WSCorIDSOAPHeader element, the same element and
	    	// attribute pair that processSOAPClientCorrelationId writes on outgoing messages.
	    	Name attrName = envelope.createName("CorID");
	    	SOAPHeader header = envelope.getHeader();
	    	
	    	if( header != null ) {
	    		Iterator itr = header.getChildElements();
	    		while ( itr.hasNext() ){
	    			Object ChildElement = itr.next();
	    			if ( ChildElement instanceof SOAPHeaderElement ){
	    				SOAPHeaderElement headerElement = (SOAPHeaderElement)ChildElement;
	    				String headerName = headerElement.getElementName().getLocalName();
	    				// Only the first element named WSCorIDSOAPHeader is used. It is removed
	    				// from the header so it does not stay in the message, and the loop breaks
	    				// right after the removal, so the iterator is not advanced over the
	    				// changed child list.
	    				if ( headerName.equals("WSCorIDSOAPHeader") ){
	    					correlationIdFound = true;
	    			    	String correlationId = headerElement.getAttributeValue(attrName);
	    					CorrelationId c = new CorrelationId(correlationId);
	    					wsdmMessageContext.setCorrelationId(correlationId);
	    					// Remove header
	    					header.removeChild(headerElement);
	    					break;
	    				}
	    			}
	    			
	    		}
	    	}	
		}
	}

	// Reached when reading is off for both transports or no header was found. A CorrelationId is
	// then constructed with no incoming value.
	if ( correlationIdFound == false ){
		// Create unique correlation id
		CorrelationId c = new CorrelationId();
	}
   }
   else if(observationType == 2){
   	 if (log.isDebugLogging()){
   		log.debug("WsdmWebsphereHandler processcorrelationid::client");
   	 }
   	// Observation type 2 writes an ID rather than reading one, and that work is done in
   	// processClientCorrelationId.
   	processClientCorrelationId(wsdmMessageContext, envelope);
   	
   }
   else if(observationType!=2){
	   // Any observation type other than 1 or 2 is only logged, and no correlation ID is set.
	   log.error("WsdmWebsphereHandler::processCorrelationId: observationType is not set");
   }
     
   
}
   
   private void processClientCorrelationId(WsdmMessageContext wsdmMessageContext,
			SOAPEnvelope envelope) throws SOAPException {	
   	String correlationString = null;
   	CorrelationId c;
   	// An ID is created if either SOAP or HTTP insertion is enabled. When both are off,
   	// correlationString stays null and nothing is written.
   	if (WSMUtils.correlationSOAPInsertionEnabled()|| WSMUtils.correlationHTTPInsertionEnabled() ){
   		//register sid
   		setNameCache(wsdmMessageContext.getOperationName(),wsdmMessageContext.getOperationNameSpace());
   		// The sequence is advanced and mapDependency runs before the outgoing ID string is taken.
   		// That string is stored on the context and is also passed on for the SOAP header.
   		c = new CorrelationId();
   		c.incrementSequenceId();
   		if (log.isDebugLogging()){
   		  	log.debug("WsdmWebsphereHandler processcorrelationid::operationname="+wsdmMessageContext.getOperationName()+ " operationnamespace="+wsdmMessageContext.getOperationNameSpace());
   	    }
   		mapDependency();
   		correlationString = c.getCurrentOutgoingCorrelationIdStrippedForHeader();
   		wsdmMessageContext.setCorrelationId(correlationString);	
   	}
   	
   	// Only SOAP insertion is acted on here. HTTP insertion leaves the ID on the context, but this
   	// method writes no HTTP header.
   	if (WSMUtils.correlationSOAPInsertionEnabled()){
   		// Can we add header
      	if ( envelope == null ){
      		// There is no envelope just return
      		if ( log.isDebugLogging() ){
      			log.debug("WsdmWebSphereHandler:processCorrelationId: Correlation ID over SOAP enabled but SOAP envolope is not available");
      		}
      		
      	}else{
      		processSOAPClientCorrelationId(envelope, correlationString);
      	}

       } 
   	
}

/**
 * Adds a WSCorIDSOAPHeader element in the handler's namespace, with the ID as its CorID attribute,
 * which is the form processCorrelationId looks for when reading. A SOAPException is logged, and
 * the message goes on without the header.
 */
private void processSOAPClientCorrelationId(SOAPEnvelope envelope, String correlationString)  
   	{
    
         
        try
        {
            SOAPHeader header = envelope.getHeader();
            Name attrName = envelope.createName("CorID");
            SOAPHeaderElement headerElement = (SOAPHeaderElement)header.addChildElement("WSCorIDSOAPHeader", "","http://www.vendor.example/apm");
            
            headerElement.addAttribute(attrName, correlationString);
            headerElement.addNamespaceDeclaration("", "http://www.vendor.example/apm");
            
          
            if ( log.isDebugLogging() ){
            	log.debug("WsdmWebSphereHandler::element="+headerElement);
            }
            	
        }
        catch(SOAPException se)
        {
        	log.error("WsdmWebSphereHandler::setCorrelationIdInHeader cannot set header " + se );
        	
        	if ( log.isDebugLogging() ){
        	log.debug("WsdmWebSphereHandler::setCorrelationIdInHeader " + WSMUtils.dumpStackTrace( se ));	
        	}
        	
        }
	}
        
	
	/**
	 * Builds the context for one request in stages. First come the transport details (port,
	 * service, requestor location), then the operation name and namespace from the engine's
	 * OperationDesc with fallbacks, then observation and correlation. The method returns true on
	 * every path.
	 */
	private boolean wsdmHandleRequest(MessageContext context) {
		String operationNamespace = "";
		String serviceName = "";
		WsdmMessageContext wsdmMessageContext = new WsdmMessageContext(getObservationType());
		String httpCorId = null;
		
		if ( log.isDebugLogging() ){
			log.debug("WsdmWebSphereHandler::wsdmHandleRequest");
		}

		// Get the servlet request for the http filter
		HttpServletRequest req = null;
		Message msg = null;
		
		// An HTTP servlet request takes priority over a JMS request message, so at most one of req
		// and msg is set.
		if (context.containsProperty(MC_HTTP_SERVLETREQUEST)) {
			req = (HttpServletRequest) context
					.getProperty(MC_HTTP_SERVLETREQUEST);
		}else if ( context.containsProperty(MC_PRP_JMSREQUESTMESSAGE) ) {
			msg = (Message)context.getProperty(MC_PRP_JMSREQUESTMESSAGE);
		}
		
		//Collect the request headers.  Print them so we can see all the information that may be abailable.
		Object objReqHeaders = 
          context.getProperty("com.ibm.websphere.webservices.requestTransportProperties");
		
		// The transport properties are only iterated for debug logging; nothing read from them is
		// used later.
		if ( objReqHeaders instanceof HashMap ){

			HashMap requestheaders = (HashMap) objReqHeaders;
			
			Set keyset = requestheaders.keySet();
			
			Iterator itr = keyset.iterator();
			
			while ( itr.hasNext() ){
				Object key = itr.next();
				Object value = requestheaders.get(key);
				
				if ( log.isDebugLogging() ){
					log.debug("com.ibm.websphere.webservices.requestTransportProperties properties: "+key+":"+value);
				}
			}
			
		}
		
		String tempPort = null;
		
		// With neither transport object present, the endpoint address property is preferred over
		// transport.url. The same string becomes the service name here and the port name below,
		// and it may be null.
		if (req == null && msg == null) {

			if ( context.containsProperty(MC_ENDPOINT_ADDRESS) ) {
				tempPort = (String) context.getProperty(MC_ENDPOINT_ADDRESS);
			}else if ( context.containsProperty(MC_TRANSPORT_URL) ) {
				tempPort = (String) context.getProperty(MC_TRANSPORT_URL);
			}

			
			wsdmMessageContext.setServiceName(tempPort);
			
			if ( tempPort == null || tempPort.equals("") ){
				if ( log.isDebugLogging() ){
					log.debug("WsdmWebSphereHandler::wsdmHandleRequest unable to get HttpServletRequest");
				}
			}
			
			// No remote address is available in this case, so the observer's own IP is recorded as
			// the requestor location.
			wsdmMessageContext.setRequestorLocation(wsdmHandlerUtil
					.getObserverIp());

		}
		
		// if we have HttpServletRequest just grab the necessary data; otherwise, use tempPort
		if (req != null) {
			
			// Collect correlation id from header
			httpCorId = req.getHeader("CorID");

			// For HTTP requests, the service name comes from the "path" property when present; the
			// local serviceName is kept for the namespace fallbacks below.
			if (context.containsProperty(PATH)) {
				serviceName = (String) context.getProperty(PATH);
				wsdmMessageContext.setServiceName(serviceName);
			}
			
			// Use the servername and port to make a fully qualified address.
			String tempHostName = req.getServerName();
			if (req.getServerPort() == 80){
				wsdmMessageContext.setPortName("http://"+ tempHostName
						 + req.getRequestURI());
			}else{
				wsdmMessageContext.setPortName("http://"+ tempHostName + ":" + req.getServerPort() +
				req.getRequestURI());
			}
			
			// For HTTP, the requestor location is the client's remote address.
			wsdmMessageContext.setRequestorLocation(req.getRemoteAddr());
		
		}else if ( msg != null ){
			try {
				// A JMSException leaves the port name unset and is logged only at info level.
				String portname = msg.getStringProperty(ENDPOINT_URL);
				wsdmMessageContext.setPortName(portname);
			} catch (JMSException e) {
				log.info("WsdmWebSphereHandler::wsdmHandleRequest unable to read endpointURL of Jms request");
			}
		}
		else {
			wsdmMessageContext.setPortName(tempPort);
		}
		
		if ( log.isDebugLogging() ){
			log.debug("WsdmWebSphereHandler::wsdmHandleRequest: portName="+wsdmMessageContext.getPortName());
			log.debug("WsdmWebSphereHandler::wsdmHandleRequest: requestorLocation="+wsdmMessageContext.getRequestorLocation());
		}
		
		// Try to get as much information as possible from the SOAP message.

		SOAPMessage soapMess = ((SOAPMessageContext) context).getMessage();
		// The request message is stored on the context before parsing. If parsing fails below, se
		// stays null, which later turns off both the body namespace lookup and the reading of the
		// SOAP correlation header.
		wsdmMessageContext.setRequestSOAPMessage(soapMess);
		
		SOAPEnvelope se = null;
		SOAPPart sp = null;
		SOAPBody sb = null;

		
		try {
			if (soapMess != null) {
				sp = soapMess.getSOAPPart();

				if (sp != null) {
					se = sp.getEnvelope();
				}
			}else{
				log.error("WsdmWebSphereHandler::wsdmHandleRequest: SoapMess is null");
			}
		} catch (SOAPException e) {
			log.error("WsdmWebSphereHandler::wsdmHandleRequest: " + e );
			
			if ( log.isDebugLogging() ){
				log.debug("WsdmWebSphereHandler::wsdmHandleRequest: " + WSMUtils.dumpStackTrace( e ));
			}
		}
		
		com.ibm.ws.webservices.engine.MessageContext msgC = (com.ibm.ws.webservices.engine.MessageContext) context;

        OperationDesc opDesc = msgC.getOperation();
 
        if( opDesc != null )
        {
            // opDesc.getName() is used first. The element QName's local part fills in only when
            // that name is null or empty.
            wsdmMessageContext.setOperationName(opDesc.getName());
            QName opqname = opDesc.getElementQName();
            
            if ( opqname != null ){
            	
            	// Set this operation name just in case
            	if (wsdmMessageContext.getOperationName() == null
          			   || wsdmMessageContext.getOperationName().equals(""))  {
            		wsdmMessageContext.setOperationName(opqname.getLocalPart());
            	}
            	if ( log.isDebugLogging() ){
            		log.debug("WsdmWebSphereHandler::wsdmHandleRequest:  opQName = "+opqname.toString());
	        		log.debug("WsdmWebSphereHandler::wsdmHandleRequest:  opQName namespaceURI= "+opqname.getNamespaceURI());
	        		log.debug("WsdmWebSphereHandler::wsdmHandleRequest:  opQName localPart= "+opqname.getLocalPart());
            	}
             	// The namespace URI of the operation's element QName is the first choice for the
             	// operation namespace.
             	operationNamespace = opqname.getNamespaceURI();
            }
            
        }
        
        
        
        // Fallback chain for an empty namespace: the SOAP body text parsed by
        // getOperationNamespaceFromSoapBody, then a PortDesc or service name, then the port name.
        if ( operationNamespace == null ||
        		operationNamespace.equals("") ){
        	
        	String inputString = "";
        
	        if ( se != null ){
	        	
	        	try{
	        	
	        		sb = se.getBody();
	        		
	        	}catch( SOAPException soape ){
	        		log.error("WsdmWebSphereHandler::wsdmHandleRequest: " + soape );
	        		
		        	if ( log.isDebugLogging() ){
		        		log.debug("WsdmWebSphereHandler::wsdmHandleRequest: " + WSMUtils.dumpStackTrace( soape ));
		        	}
	        		
	        	}
	        	
	        	if ( sb != null ){
	        		
		        	try{
		    			// The whole body is converted to a string for parsing. An exception here
		    			// leaves inputString as "".
		    			inputString = sb.toString();
		        	}catch( Exception e ){
		        		log.debug("WsdmWebSphereHandler::wsdmHandleRequest: Exception=" + e.getMessage());
		        	} 	        		
		        	
	        	}
	        	
	        }
	        
	        if ( log.isDebugLogging() ){
	        	log.debug("WsdmWebSphereHandler::wsdmHandleRequest: calling getOperationNamespaceFromSoapBody");
	        }
	        
	        try{
        	// Exceptions from parsing are swallowed, which leaves the namespace at its previous
        	// empty value.
        	operationNamespace = this.getOperationNamespaceFromSoapBody( inputString );
	        }catch( Exception e ){
	        }
   
	        
        }
        
        
        // JMS requests never read a path or endpoint address, so their service name comes from the
        // name of the operation's parent PortDesc.
        if ( msg != null && opDesc != null ){
        	
        	{
        		try{
	            PortDesc portDesc = opDesc.getParent();
	            if( portDesc != null )
	            {
	            	serviceName = portDesc.getName();
	            	wsdmMessageContext.setServiceName(serviceName);
	            }
        		}catch( Exception e ){
        			//Ignore
        		}
        	}
            
            
        }
        
        // This check and the next one also treat a single space as empty, which the first check
        // does not.
        if ( operationNamespace == null ||
        		operationNamespace.equals("") ||
        		operationNamespace.equals(" ") ){
        	
        	try{
        		
	        	// Non-JMS requests that have an operation use the PortDesc name. Otherwise the
	        	// local serviceName is used, which stays "" unless the path property or the JMS
	        	// PortDesc filled it.
	        	if ( msg == null &&
	        			opDesc != null ){
	                    	
	                PortDesc portDesc = opDesc.getParent();
	                if( portDesc != null )
	                {
	                	operationNamespace = portDesc.getName();
	                }        	
	        	}else{
	        		operationNamespace = serviceName;
	        	}
        	
        	}catch( Exception e ){
        		//Ignore
        	}
        
        }
 
        if ( operationNamespace == null ||
        		operationNamespace.equals("") ||
        		operationNamespace.equals(" ") ){
        	
        	try{
        		
        		// Last resort: the port name becomes the namespace, and it may still be null if no
        		// transport gave one.
        		operationNamespace = wsdmMessageContext.getPortName();
        	
        	}catch( Exception e ){
        		//Ignore
        	}
        	
        }
        
	        // Setting the namespace and observing the request share one try, so an exception from
	        // observeRequest is dropped and the request still continues.
	        try{
	        	wsdmMessageContext.setOperationNameSpace(operationNamespace);
	        	wsdmHandlerUtil.observeRequest(wsdmMessageContext);
	        }catch( Exception e ){
	        	//Ignore
	        }
	        
        // Set the message context
        context.setProperty("WSDM_TRANSID",wsdmMessageContext);
        // The context was stored under WSDM_TRANSID just before this call, so wsdmHandleFault and
        // wsdmHandleResponse can find it. processCorrelationId then adds the correlation ID to
        // that same object.
        try {
			processCorrelationId(wsdmMessageContext,se,httpCorId);
		} catch (SOAPException e) {
			log.error("WsdmWebSphereHandler::wsdmHandleRequest: " + e );
			
			if ( log.isDebugLogging() ){
				log.debug("WsdmWebSphereHandler::wsdmHandleRequest: " + WSMUtils.dumpStackTrace( e ));
			}
		}
		return true;
	}
	
	/**
     * Process the response as a subroutine of handleResponse.
     * @param   context The message context
     */
    protected WsdmMessageContext wsdmHandleResponse(MessageContext context)
    {
    	// The same type 2 correlation count decrement as in wsdmHandleFault, here for a response.
    	if(getObservationType() == 2){
		CorrelationId c = new CorrelationId();
		int correlationCount = c.decrementCorrelationCount();
		if (log.isDebugLogging()){
			log.debug("wsdmWebSphereHandler wsdmHandleResponse correlationCount="+correlationCount);
		}
    	}
    	
    	if ( log.isDebugLogging() ){
    		log.debug("WsdmWebSphereHandler::wsdmHandleResponse");
    	}
        // setupTransactionId, from the superclass, supplies this exchange's WsdmMessageContext. It
        // then receives the response message before observeResponse is called.
        WsdmMessageContext wsdmMessageContext = setupTransactionId(context);

		SOAPMessage soapMess = ((SOAPMessageContext) context).getMessage();
		
		wsdmMessageContext.setResponseSOAPMessage(soapMess);


                if ( log.isDebugLogging() ){
				log.debug("WsdmWebSphereHandler::wsdmHandleResponse: port is " + wsdmMessageContext.getPortName());
                }
        wsdmHandlerUtil.observeResponse(wsdmMessageContext);
        return wsdmMessageContext;
    }
    
    /**
     * Check to see if the SOAP Message has a specific header set.
     * @param   context The message context
     */
    public boolean hasSOAPHeader(MessageContext context, String headerName)
    {

    	// examineHeaderElements selects header elements by actor, and addSOAPHeader sets this same
    	// URI as the actor of the elements it adds. Returns false when the message, part or header
    	// is missing, or when a SOAPException occurs.
    	boolean headerFound = false;
    	SOAPMessage soapMess = ((SOAPMessageContext) context).getMessage();
        SOAPPart sp = null;
        SOAPEnvelope envelope = null;
        try
        {
            if(soapMess != null)
            {
                sp = soapMess.getSOAPPart();
                if(sp != null)
                {
                    envelope = sp.getEnvelope();
                    SOAPHeader header = envelope.getHeader();
                    if(header != null)
                    {
                        Iterator it = header.examineHeaderElements("http://www.vendor.example/apm");
                        while(it.hasNext()) {
                            SOAPHeaderElement headerElement = (SOAPHeaderElement)it.next();
                            String hdrName = headerElement.getElementName().getLocalName();
                            if ( hdrName.equals(headerName) )
                            {
                            	headerFound = true;
                            	break;
                            }

                        }
                    }
                }
            }
            else
            {
                log.error("WsdmWebSphereHandler::hasSOAPHeader: SoapMess is null");
            }
        }
        catch(SOAPException e)
        {
        	log.error("WsdmWebSphereHandler::hasSOAPHeader: " + e );
    		
        	if ( log.isDebugLogging() ){
        		log.debug("WsdmWebSphereHandler::hasSOAPHeader: " + WSMUtils.dumpStackTrace( e ));
        	}
        }
        
        return headerFound;
    }
    
    /**
     * Add a specific header to the SOAP Message.
     * @param   context The message context
     */
    public  void addSOAPHeader(MessageContext context, String headerName)
    {
    	SOAPMessage soapMess = ((SOAPMessageContext) context).getMessage();
        SOAPPart sp = null;
        SOAPEnvelope envelope = null;
        try
        {
            if(soapMess != null)
            {
                sp = soapMess.getSOAPPart();
                if(sp != null)
                {
                	boolean headerFound = false;
                	
                    // hasSOAPHeader re-reads the message from the context. The header is added
                    // only when no element with that local name exists yet, so repeated calls add
                    // it at most once.
                    headerFound = hasSOAPHeader(context, headerName);
                    
                    if ( headerFound == false ){
	                    envelope = sp.getEnvelope();
	                    SOAPHeader header = envelope.getHeader();
	                    SOAPHeaderElement headerElement = 
	                    	(SOAPHeaderElement)header.addChildElement(headerName, "","http://www.vendor.example/apm");
	
	                    // The element carries the text WSDM_TRUE and the handler's URI as its
	                    // actor, which is the value hasSOAPHeader searches by.
	                    headerElement.addTextNode("WSDM_TRUE");
	                    headerElement.setActor("http://www.vendor.example/apm");
                    }                    
                }
            }
            else
            {
                log.error("WsdmWebSphereHandler::addSOAPHeader: SoapMess is null");
            }
            
        }
        catch(SOAPException e)
        {
        	log.error("WsdmWebSphereHandler::addSOAPHeader: " + e );
    		
        	if ( log.isDebugLogging() ){
        		log.debug("WsdmWebSphereHandler::addSOAPHeader: " + WSMUtils.dumpStackTrace( e ));
        	}
        }
    }


} // WsdmWebSphereHandler
