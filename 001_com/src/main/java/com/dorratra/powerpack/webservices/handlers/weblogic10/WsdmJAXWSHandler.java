/*
 * Observes SOAP traffic through a JAX-WS handler, recording each request, response and fault
 * through a shared WsdmHandlerUtil. handleMessage first sets the observation type from the
 * concrete class if it is still 0, then picks the request or response path from the message
 * direction and that class. The request path builds a WsdmMessageContext, exchanges a correlation
 * id in a SOAP header, fills in the service and operation names from the body when they are
 * missing, and stores the context in the message context under "WSDM_TRANSID". The response and
 * fault paths read that stored context back, so a request must be handled first for names to be
 * present. The observation type and the handler utility are per-instance state, and the logger is
 * shared by all instances.
 */
package com.dorratra.powerpack.webservices.handlers.weblogic10;

import com.dorratra.introscope.agent.transactiontrace.CorrelationId;
import com.dorratra.powerpack.webservices.WSMUtils;
import com.dorratra.powerpack.webservices.extension.agent.trace.nameformatter.WSNameCache;
import com.dorratra.powerpack.webservices.handlers.SimpleServiceDeserializer;
import com.dorratra.powerpack.webservices.handlers.WsdmGenericHandler;
import com.dorratra.powerpack.webservices.handlers.WsdmHandlerUtil;
import com.dorratra.powerpack.webservices.handlers.WsdmLogger;
import com.dorratra.powerpack.webservices.handlers.WsdmMessageContext;
import com.dorratra.util.properties.IndexedProperties;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

import javax.servlet.http.HttpServletRequest;
import javax.xml.namespace.QName;
import javax.xml.soap.Detail;
import javax.xml.soap.DetailEntry;
import javax.xml.soap.Name;
import javax.xml.soap.SOAPBody;
import javax.xml.soap.SOAPBodyElement;
import javax.xml.soap.SOAPElement;
import javax.xml.soap.SOAPEnvelope;
import javax.xml.soap.SOAPException;
import javax.xml.soap.SOAPFault;
import javax.xml.soap.SOAPHeader;
import javax.xml.soap.SOAPHeaderElement;
import javax.xml.soap.SOAPMessage;
import javax.xml.soap.SOAPPart;
import javax.xml.ws.handler.MessageContext;
import javax.xml.ws.handler.soap.SOAPHandler;
import javax.xml.ws.handler.soap.SOAPMessageContext;

import org.xml.sax.SAXException;

public class WsdmJAXWSHandler implements SOAPHandler<SOAPMessageContext>  {
	
	/**
	 * Local name of the header element that carries the correlation id; the server side finds the
	 * header by this name and the client side writes it.
	 */
	public static final String CORRELATION_ID_NAME = "WSCorIDSOAPHeader";
	public static final String CORRELATION_NAMESPACE = "http://www.vendor.example/apm";
	/**
	 * Attribute on the correlation header element that holds the id value.
	 */
	public static final String CORRELATION_ATTR_NAME = "CorID";
	public static final String CORRELATION_ID_KEY = "CorIDForSOAPInvocation";
	/**
	 * String forms of the observation types; they parse to 2 and 1, the numbers that the rest of
	 * the class compares against.
	 */
	public static final String kWSDMClientObservationType = "2";
	public static final String kWSDMServerObservationType = "1";
	/**
	 * Stays null until wsdmInit runs, so observeRequest, observeResponse and spoolFault can only
	 * be reached after initialisation.
	 */
	public WsdmHandlerUtil wsdmHandlerUtil = null;
	/**
	 * 0 means not yet initialised; handleMessage checks for 0 to start lazy setup, and 1 and 2
	 * choose the server and client branches.
	 */
	private AtomicInteger observationType = new AtomicInteger(0);
	/**
	 * Holds the same text as the "WSDM_TRANSID" literal used when storing and reading the context,
	 * so setupTransactionId finds what processRequestSOAP stored.
	 */
	protected static final String KEY_TRANS_ID = "WSDM_TRANSID";
	/**
	 * Each short name below is paired with a full property key; getWSDMHandlerConfig reads the
	 * full key and stores the value under the short name.
	 */
	private static final String kWaitPeriodWSDMHandlerProperty = "waitPeriod";
	private static final String kWaitPeriodWSDMHandlerPropertyKey = "com.dorratra.powerpack.SOA.waitPeriod";
	private static final String kQueueSizeMinWSDMHandlerProperty = "queueSizeMin";
	private static final String kQueueSizeMinWSDMHandlerPropertyKey = "com.dorratra.powerpack.SOA.queueSizeMin";
	private static final String kQueueSizeMaxWSDMHandlerProperty = "queueSizeMax";
	private static final String kQueueSizeMaxWSDMHandlerPropertyKey = "com.dorratra.powerpack.SOA.queueSizeMax";
	private static final String kBlockUnknownWSDMHandlerProperty = "blockUnknown";
	private static final String kBlockUnknownWSDMHandlerPropertyKey = "com.dorratra.powerpack.SOA.blockUnknown";
	private static final String kLogSoapWSDMHandlerProperty = "logSoap";
	private static final String kLogSoapWSDMHandlerPropertyKey = "com.dorratra.powerpack.SOA.logSoap";
	private static final String kScopeWSDMHandlerProperty = "scope";
	private static final String kScopeWSDMHandlerPropertyKey = "com.dorratra.powerpack.SOA.scope";
	private static final String kRelInofPingSecondsWSDMHandlerProperty = "relInfoPingSeconds";
	private static final String kRelInofPingSecondsWSDMHandlerPropertyKey = "com.dorratra.powerpack.SOA.relInfoPingSeconds";
	private static final String kAutoDiscoverWSDMHandlerProperty = "autoDiscover";
	private static final String kAutoDiscoverWSDMHandlerPropertyKey = "com.dorratra.powerpack.SOA.autoDiscover";
	private static final String kSendSoapWSDMHandlerProperty = "sendSoap";
	private static final String kSendSoapWSDMHandlerPropertyKey = "com.dorratra.powerpack.SOA.sendSoap";
	private static final String kAgentOnlyWSDMHandlerProperty = "SOAManagerCore";
	private static final String kAgentOnlyWSDMHandlerPropertyKey = "com.dorratra.powerpack.SOA.SOAManagerCore";
	/**
	 * Has no full-key partner and is not copied by getWSDMHandlerConfig.
	 */
	private static final String kObservationTypeWSDMHandlerProperty = "observationType";
	private static final String kSoapMessageSizeWSDMHandlerProperty = "soapMessageSize";
	private static final String kSoapMessageSizeWSDMHandlerPropertyKey = "com.dorratra.powerpack.SOA.soapMessageSize";
 	
    void init()
  	{
    	
    }

  	public void mapDependency()
	{
		
	}

    /**
     * Wraps wsdmInit so that any Throwable, including a bad observer type or a failure getting the
     * utility, is logged instead of thrown to the caller.
     */
    void init(String observerType)
  	{
  		log.debug("WsdmJAXWSHandler::init: observertype=" + observerType);
  		try
  		{
  			wsdmInit(observerType);
  		}
  		catch (Throwable e) 
  		{
  			log.error("WsdmJAXWSHandler::init: " + e);
  			if (log.isDebugLogging()) 
  			{
  				log.debug("WsdmJAXWSHandler::init: " + WSMUtils.dumpStackTrace(e));
  			}
  		}
    	
  	}
    
    /**
     * Sets the type before fetching the shared utility, so once this returns getObservationType is
     * no longer 0 if the string parsed.
     */
    private void wsdmInit(String observerType)  
    {
    	log.debug("WsdmJAXWSHandler::wsdminit observertype=" + observerType);
		setObservationType(observerType);
    	wsdmHandlerUtil = WsdmHandlerUtil.getWsdmHandlerUtil();
     }
	
	/**
	 * Chooses the observation type from the runtime class name, so a subclass gets the client type
	 * only if its fully qualified name matches exactly.
	 */
	private void wsdmInit()
    {
    	String className = this.getClass().getName();
	// Only the client handler class gets client type "2"; any other class falls back to server
	// type "1".
	if(className.equals("com.dorratra.powerpack.webservices.handlers.weblogic10.WsdmClientJAXWSHandler"))
        {
	
	   wsdmInit(kWSDMClientObservationType);
        }
        else
        {
           wsdmInit(kWSDMServerObservationType);
        }
	
    }
  	public void close(MessageContext SOAPMessageContext)
  	{
  		
  	}   	
  	/**
  	 * Copies only the properties that are set; an unset key leaves no entry, and the null check
  	 * also keeps a null value out of the Hashtable, which rejects nulls. For example, if only the
  	 * wait period key is set, the result holds just "waitPeriod".
  	 */
  	private static Hashtable<String, String> getWSDMHandlerConfig(IndexedProperties props) {
		Hashtable<String, String> config = new Hashtable<String, String>();
		String value;

		// see if properties are set and, if they are, record them in the Hashtable
		// which is returned	
		if ((value = props.getProperty(kWaitPeriodWSDMHandlerPropertyKey)) != null)
			config.put(kWaitPeriodWSDMHandlerProperty, value);

		if ((value = props.getProperty(kQueueSizeMinWSDMHandlerPropertyKey)) != null)
			config.put(kQueueSizeMinWSDMHandlerProperty, value);

		if ((value = props.getProperty(kQueueSizeMaxWSDMHandlerPropertyKey)) != null)
			config.put(kQueueSizeMaxWSDMHandlerProperty, value);

		if ((value = props.getProperty(kBlockUnknownWSDMHandlerPropertyKey)) != null)
			config.put(kBlockUnknownWSDMHandlerProperty, value);
    
		if ((value = props.getProperty(kLogSoapWSDMHandlerPropertyKey)) != null)
			config.put(kLogSoapWSDMHandlerProperty, value);
				
		if ((value = props.getProperty(kScopeWSDMHandlerPropertyKey)) != null)
			config.put(kScopeWSDMHandlerProperty, value);
		
		if ((value = props.getProperty(kRelInofPingSecondsWSDMHandlerPropertyKey)) != null)
			config.put(kRelInofPingSecondsWSDMHandlerProperty, value);		   
			
		if ((value = props.getProperty(kAutoDiscoverWSDMHandlerPropertyKey)) != null)
			config.put(kAutoDiscoverWSDMHandlerProperty, value);
				
		if ((value = props.getProperty(kSendSoapWSDMHandlerPropertyKey)) != null)
			config.put(kSendSoapWSDMHandlerProperty, value);

		if ((value = props.getProperty(kAgentOnlyWSDMHandlerPropertyKey)) != null)
			config.put(kAgentOnlyWSDMHandlerProperty, value);
		
		if ((value = props.getProperty(kSoapMessageSizeWSDMHandlerPropertyKey)) != null)
			config.put(kSoapMessageSizeWSDMHandlerProperty, value);
		
		return config;
	}
  	
      /**
       * A null header is skipped without logging, and a SOAPException is logged and swallowed, so
       * the outgoing message is still sent without the id.
       */
      private void setCorrelationIdInHeader(SOAPHeader header, String correlationId, Name attrName)
      {
              try
              {
                      if (header != null)
                      {
                              // Adds the element with an empty prefix in the correlation
                              // namespace, then declares that namespace as the default, so the
                              // element serialises unprefixed.
                              SOAPElement headerElement = header.addChildElement(CORRELATION_ID_NAME, "", CORRELATION_NAMESPACE);
                              headerElement.addAttribute(attrName, correlationId);
                              headerElement.addNamespaceDeclaration("", CORRELATION_NAMESPACE);

                      }
                }
                catch (SOAPException se)
                {
                      log.error("WsdmJAXWSHandler::setCorrelationIdInHeader cannot set header " + se);
                      if (log.isDebugLogging())
              	   	    log.debug("WsdmJAXWSHandler::setCorrelationIdInHeader: " + WSMUtils.dumpStackTrace(se));
                }
      }
    
  	/**
  	 * Always returns true, even after a failure, so the JAX-WS handler chain keeps processing the
  	 * message.
  	 */
  	public boolean handleMessage(SOAPMessageContext soapMessageContext)
  	{
		try
		{
			if (log.isDebugLogging()) 
			{
				log.debug("In Handle Message " + this.getClass().getName());
			}
			// The first message a handler sees sets its type; later messages skip this once the
			// type is non-zero.
			if (getObservationType() == 0)
				wsdmInit();	
			Boolean outbound = (Boolean) soapMessageContext.get (MessageContext.MESSAGE_OUTBOUND_PROPERTY);
			// Only this class itself, the server handler, counts as the server side: for it an
			// outbound message is the response. Every other class, the client handler included,
			// treats an outbound message as the request it sends.
			if(getClass().getName().equals("com.dorratra.powerpack.webservices.handlers.weblogic10.WsdmJAXWSHandler"))
			{
				// For the server, an inbound message is the request and an outbound one is the
				// response.
				if (outbound)
					return wsdmHandleResponse(soapMessageContext);
				else
					return wsdmHandleRequest(soapMessageContext);
			}
			else 
			{
				if (outbound)
					return wsdmHandleRequest(soapMessageContext);
				else
					return wsdmHandleResponse(soapMessageContext);
			}
		}
		catch (Throwable e) {
                      log.error("WsdmJAXWSHandler::handleMessage" + e);
                      if (log.isDebugLogging())
                    	  log.debug("WsdmJAXWSHandler::handleMessage: " + WSMUtils.dumpStackTrace(e));
                     
  		}
  		return true;
  	}

  	/**
  	 * Returns true in every case so fault processing continues along the chain; missing names or
  	 * any error only cause a log entry.
  	 */
  	public boolean handleFault(SOAPMessageContext soapMessageContext)
  	{
		try 
		{
			// On the client a fault ends the exchange like a response does, so the correlation
			// count is decremented here as it is in wsdmHandleResponse.
			if(getObservationType() == 2) { // client
				CorrelationId correlationObj = new CorrelationId();
				int correlationCount;
				correlationCount = correlationObj.decrementCorrelationCount();
				log.debug("WsdmJAXWSHandler handleFault correlationCount=" + correlationCount);
			}
			// fetch the message context stored by the request path
			WsdmMessageContext wsdmMessageContext = setupTransactionId(soapMessageContext);
	        if (log.isDebugLogging()) {
	            log.debug("WsdmJAXWSHandler::handleFault: wsdmMessageContext ="+wsdmMessageContext + "soapMessageContext="+soapMessageContext);
	        }
			// The service and operation names are set on the request path; without both, the fault
			// is logged and not spooled.
			if (wsdmMessageContext.getOperationNameSpace()==null || wsdmMessageContext.getOperationNameSpace().equals(""))
			{
				log.error("WsdmJAXWSHandler::handleFault: unable to get serviceName");
                return true;
			}
			if (wsdmMessageContext.getOperationName()==null || wsdmMessageContext.getOperationName().equals(""))
			{
				log.error("WsdmJAXWSHandler::handleFault: unable to get operationName");
		        return true;
			}
			processSoapFault(wsdmMessageContext, soapMessageContext);	

		} catch (Throwable e) 
		{
             log.error("WsdmJAXWSHandler::handleFault: Failed to handle fault: " + e);
             if (log.isDebugLogging()) 
           	  log.debug("WsdmJAXWSHandler::handleFault: " + WSMUtils.dumpStackTrace(e));
        }
		return true;
  	}


    /** process the SoapFault
     *    and spool its information
     */
    protected void processSoapFault(WsdmMessageContext wsdmMessageContext, SOAPMessageContext soapMessageContext)
    {
        // Walks from the message to the body fault and spools it; a body without a fault gives
        // null, which sendoutSoapFaultInfo ignores.
        SOAPMessage soapMess = soapMessageContext.getMessage();
        SOAPFault fault;
        try {
            fault = soapMess.getSOAPPart().getEnvelope().getBody().getFault();
            sendoutSoapFaultInfo(fault, wsdmMessageContext);

        } catch (SOAPException e) {
            log.error("WsdmJAXWSHandler::processSoapFault: unable to send fault information: " + e );
            if (log.isDebugLogging()) 
          	  log.debug("WsdmJAXWSHandler::processSoapFault: " + WSMUtils.dumpStackTrace(e));
       }
    }
    
    
    
	/**
	 * Reads the type from the field and not from the parameter. The server scans the incoming
	 * headers for the correlation id, and the client writes a newly generated id into the outgoing
	 * header. Type 0 reaches only the error log.
	 */
	private void processCorrelationId(int observationType, SOAPEnvelope envelope) throws SOAPException
	{
			SOAPHeader header = envelope.getHeader();
			// we add the correlation id in its own header
			Name attrName = envelope.createName(CORRELATION_ATTR_NAME);
			CorrelationId correlationObj;
			if(getObservationType() == 1) { // server
				boolean correlationIdFound = false;
				if (header != null) 
				{
					 
					 // Header children can include non-element nodes, so each child is checked
					 // with instanceof before it is cast.
					 for (Iterator it = header.getChildElements(); it.hasNext(); ) 
					 {
						Object ChildElement = it.next();
						if (ChildElement instanceof SOAPHeaderElement) {
							SOAPHeaderElement headerElement = (SOAPHeaderElement) ChildElement;
							String headerName = headerElement.getElementName().getLocalName();
							  // look for correlation id 
							  if (headerName.equals(CORRELATION_ID_NAME))
							  {
								  // we found the correlation id, now look for the attribute
								  correlationIdFound = true;
								  String correlationId = headerElement.getAttributeValue(attrName);
								  // found the correlation id
								  correlationObj = new CorrelationId(correlationId);
								  break;
							  }
						}
					  
					 }
				 }
				 // With no incoming correlation header, a fresh CorrelationId is made instead.
				 if (!correlationIdFound) {
						correlationObj = new CorrelationId();
				 }
	        }
			else if (getObservationType() == 2) { // client
				correlationObj=new CorrelationId();
				// The client takes the stripped outgoing id and creates a header when the envelope
				// has none, so the id can always be attached.
				String correlationId = correlationObj.getOutgoingCorrelationIdStrippedForHeader();
				if (header == null) {
					header = envelope.addHeader();
				}
				 
				setCorrelationIdInHeader(header, correlationId, attrName);
			} else
				log.error("WsdmJAXWSHandler::processCorrelationId: observationType is not set");
	}
	
    /**
     * Serialises an element by hand: its qualified name, its attributes, its namespace prefixes,
     * then either its text or its child elements recursively, ending with a closing tag. For
     * example, element ns:a with attribute x="1" and text "v" gives "<ns:a  x=\"1\"
     * xmlns:ns=\"uri\" >v</ns:a>". A null element gives "".
     */
    protected String getXMLStringFromSOAPElement(SOAPElement se)
    {
    	if(se==null)
    	{
    		return "";
    	}
        StringBuilder soapStringBuffer = new StringBuilder();
    	soapStringBuffer.append("<"+se.getElementName().getQualifiedName()+" ");
    	
    	Iterator envAttrs = se.getAllAttributes();//walk element attributes
    	while (envAttrs.hasNext()) 
    	{
    		Name attrName = (Name)envAttrs.next();
    		soapStringBuffer.append(" "+attrName.getQualifiedName()+"=\""+
    				se.getAttributeValue(attrName)+"\" ");
    	}
    	
    	Iterator envNameSpaces = se.getNamespacePrefixes();//walk element name spaces
    	while (envNameSpaces.hasNext()) 
    	{
    		String nameSpacePrefix = (String)envNameSpaces.next();
    		soapStringBuffer.append(" xmlns:"+nameSpacePrefix+"=\""+
    				se.getNamespaceURI(nameSpacePrefix)+"\" ");
    	}
    	
    	//walk the rest of the XML
        soapStringBuffer.append(">");
        // An element with non-blank text writes only that text, and its child elements are
        // skipped.
        if (se.getValue() != null && ! se.getValue().trim().equals(""))
        {
        	soapStringBuffer.append(se.getValue());
        }
        else
        {
	        // Only SOAPElement children are recursed into; other child nodes are left out of the
	        // output.
	        Iterator children = se.getChildElements();
			while (children.hasNext()) 
			{
				Object childElement = children.next();
				if (childElement instanceof SOAPElement)
				{
					soapStringBuffer.append(getXMLStringFromSOAPElement((SOAPElement) childElement));
				}
			}
        }
    	
    	soapStringBuffer.append("</"+ se.getElementName().getQualifiedName()+">");
    	return soapStringBuffer.toString();
    }

    /**
     * Joins the header's toString with the toString of each body element; a SOAPException while
     * reading the header or body is treated as that part being absent, and a null envelope gives
     * "".
     */
    protected String walkEnvelope(SOAPEnvelope env)
    {
    	if (env == null)
    		return "";
    	SOAPHeader header=null;
    	try
        {
            header = env.getHeader();
        }
    	catch(SOAPException se)
        {
        	header = null;
        }

    	String headerStr = "";
    	if (header != null)
    	{
    		headerStr = header.toString();
    	}
    	SOAPBody soapBody = null;
    	try
        {
            soapBody = env.getBody();
        }
    	catch(SOAPException se)
        {
    		soapBody = null;
        }
    	
    	StringBuilder bodyStr = new StringBuilder(headerStr);
    	if (soapBody != null)
    	{
			Iterator iter = soapBody.getChildElements();
			while (iter.hasNext()) 
			{
				Object element = iter.next();
				if (element instanceof SOAPBodyElement)
				{
					SOAPBodyElement el = (SOAPBodyElement) element;
					bodyStr.append(el.toString());
				}
			}
    	}

    	return bodyStr.toString();
    }

    /**
     * Each request gets a new context holding the current observation type. When there is no
     * servlet request in the message context, the port name and requestor location stay unset.
     */
    private boolean wsdmHandleRequest(SOAPMessageContext context)
    {
		 WsdmMessageContext wsdmMessageContext = new WsdmMessageContext(getObservationType());		 
		 if (log.isDebugLogging())
			  log.debug("WsdmJAXWSHandler::wsdmHandleRequest");		 
		
		 HttpServletRequest req = (HttpServletRequest)context.get(MessageContext.SERVLET_REQUEST);
		 if(req != null){
		 	setPortName(wsdmMessageContext, req);	
			wsdmMessageContext.setRequestorLocation(req.getRemoteAddr());
		 }
		 else if (log.isDebugLogging())
		     	  log.debug("WsdmJAXWSHandler::wsdmHandleRequest: request== null response = " + context.get(MessageContext.SERVLET_RESPONSE));
		 
		 // Always returns true.
		 return processRequestSOAP(wsdmMessageContext, context);
    }
    /** processRequestSOAP
     * handles the correlation id, gets the serviceName and operationName from the SOAPBody
     * if they are not set yet and observes the request
     * 
     * @param wsdmMessageContext
     * @param context
     * @return always true
     */
    protected boolean processRequestSOAP(WsdmMessageContext wsdmMessageContext, SOAPMessageContext context)
    {
        // A null message, or a SOAPException while reading the envelope, returns before
        // observeRequest, so nothing is stored under "WSDM_TRANSID" for the response to read.
        SOAPMessage soapMess = context.getMessage();
        SOAPEnvelope se = null;
        SOAPPart sp = null;

        try {
        	if (soapMess == null)
        	{	
        		log.error("WsdmJAXWSHandler::processRequestSOAP: SoapMess is null");
        		return true;
        	}
        	
            sp = soapMess.getSOAPPart();
            if ( sp != null )
                se = sp.getEnvelope();
            
            if (se != null)
            {
	            // Runs whenever the envelope could be read; the type argument is passed, but
	            // processCorrelationId reads the field.
	            processCorrelationId(wsdmMessageContext.getObservationType(), se);
            }
        }
        catch(SOAPException e) 
        {
            log.error("WsdmJAXWSHandler::processRequestSOAP: " + e);
            if (log.isDebugLogging()) 
          	  log.debug("WsdmJAXWSHandler::processRequestSOAP: " + WSMUtils.dumpStackTrace(e));
            return true;
        }

        // if this was not service or operation name space set then see if the SOAPBody contains it
        // must do this before obseving the request
        if ((wsdmMessageContext.getOperationNameSpace() == null || wsdmMessageContext.getOperationNameSpace().equals(""))) 
        {
               if (log.isDebugLogging()) 
                  log.debug("WsdmJAXWSHandler::processRequestSOAP: OperationNameSpace not found, attempt to extract from SOAP Element");

           	String tempinputString=null;
        	try
        	{
        		// If the envelope is null, se.getBody() throws and the catch below keeps
        		// tempinputString null, which is then given to the parser.
        		tempinputString = getXMLStringFromSOAPElement(se.getBody());
        	}
        	catch(Exception cce)
        	{
         	   if (log.isDebugLogging()) 
         		  log.debug("WsdmJAXWSHandler::processRequestSOAP: " + cce);
        	}
        	getServiceOperationNameFromSoapBody(tempinputString, wsdmMessageContext);
        	
        }

        // Observes only after the names are filled in; storing the context afterwards lets the
        // response and fault paths reuse it.
        wsdmHandlerUtil.observeRequest(wsdmMessageContext);
        // put context where handleRsponse can get it.
        context.put("WSDM_TRANSID",wsdmMessageContext);
        log.debug("WsdmJAXWSHandler::processRequestSOAP before  WsdmHandlerUtil.CLIENT_OBSERVATION_TYPE");
        
		// Only the client publishes the names to the name cache and maps the dependency at request
		// time.
		if(getObservationType() == 2) { // client
			log.debug("WsdmJAXWSHandler::processRequestSOAP in WsdmHandlerUtil.CLIENT_OBSERVATION_TYPE");
			setNameCache( wsdmMessageContext.getOperationName(),  wsdmMessageContext.getOperationNameSpace() );
			WsdmGenericHandler wsdmGenericHandler = new WsdmGenericHandler();
			wsdmGenericHandler.mapDependency();
		}        
       
        
        return true;
    }
	
	/**
	 * Reads the context stored by the request path; when none was stored, a new context with only
	 * the observation type is observed instead.
	 */
	protected boolean wsdmHandleResponse(SOAPMessageContext context)
	{
		// Client responses decrement the correlation count, balancing the client-side exchange;
		// the fault path does the same.
		if(getObservationType() == 2) { // client
			CorrelationId correlationObj = new CorrelationId();
			int correlationCount;
			correlationCount = correlationObj.decrementCorrelationCount();
			log.debug("WsdmJAXWSHandler wsdmHandleResponse correlationCount=" + correlationCount);
		}

		WsdmMessageContext wsdmMessageContext = (WsdmMessageContext)context.get("WSDM_TRANSID");
    	if (wsdmMessageContext == null)
    	{
    		if (log.isDebugLogging()) 
    			log.debug("WsdmJAXWSHandler::wsdmHandleResponse: response not found, creating new one"); 
    		wsdmMessageContext = new WsdmMessageContext(getObservationType());
    	}
    	// Publishes the names before observing the response, on both sides.
    	setNameCache( wsdmMessageContext.getOperationName(),  wsdmMessageContext.getOperationNameSpace() );
        context.getMessage();
        wsdmHandlerUtil.observeResponse(wsdmMessageContext);

        return true;
	}

    /**
     * Starts with "\nstack trace:" and appends each frame followed by a newline, so the first
     * frame shares the header's line; two frames a and b give "\nstack trace:a\nb\n".
     */
    protected String  dumpStackTrace(Throwable t) {
        StackTraceElement elements[] = t.getStackTrace();

        String ret = "\nstack trace:";
        for (int i = 0; i < elements.length; i++) {
            ret+=elements[i]+"\n";
        }

        return ret;
    }

	/**
	 * Returns an empty set, so the handler declares no header QNames that it processes.
	 */
	@Override
	public Set<QName> getHeaders() {
		
		return Collections.emptySet();
	}
    
	 // common methods
    
	/** produce service and operation namespace from inputstring
    // called in request path
    //<ns5:verbElem xmlns:ns5="http://www.example.org/contract/DC">placeBid</ns5:verbElem>
    //SOAP:envelope
    // SOAP:Body
    //    ns5:verbElem
    //       xmlns:ns5="http://www.example.org/contract/DC"
    //       operation name
    */
   protected void getServiceOperationNameFromSoapBody(String inputString, WsdmMessageContext context)
   {       
       // Parsing runs only when WSMUtils reports XML parsing enabled; otherwise the context's
       // names are left as they are.
       if (WSMUtils.xmlParsingEnabled())
       {
           if (log.isDebugLogging())
           {
               log.debug("WsdmJAXWSHandler: xml parsing is enabled, attempting to getOperationNamespaceFromSoapBody");
               log.debug("WsdmJAXWSHandler::getServiceOperationNameFromSoapBody: inputString= " + inputString);
           }

           SimpleServiceDeserializer ssd = new SimpleServiceDeserializer(inputString);
           try 
           {
               // Both names are trimmed before they are stored; if an exception occurs part way, a
               // name already set keeps its value and the rest stay unchanged.
               ssd.parse();
               context.setOperationNameSpace(ssd.getServiceName().trim());
               context.setOperationName(ssd.getOperationName().trim());
           } catch (SAXException e) {
               log.error("WsdmJAXWSHandler::getServiceOperationNameFromSoapBody: " + e );
               if (log.isDebugLogging()) 
             	  log.debug("WsdmJAXWSHandler::getServiceOperationNameFromSoapBody: " + WSMUtils.dumpStackTrace(e));
           } catch (Exception e)
           {
               log.error("WsdmJAXWSHandler::getServiceOperationNameFromSoapBody: " + e);
               if (log.isDebugLogging()) 
             	  log.debug("WsdmJAXWSHandler::getServiceOperationNameFromSoapBody: " + WSMUtils.dumpStackTrace(e));
           }
       }
       else if (log.isDebugLogging())
    	   log.debug("WsdmJAXWSHandler: xml parsing is disabled, will NOT attempt to getOperationNamespaceFromSoapBody");
   }
   /**
    * Static, so every handler instance writes through the same logger.
    */
   protected static WsdmLogger log = new WsdmLogger();
   
   // do the spooling of the information
   protected void sendoutSoapFaultInfo(SOAPFault soapFault, WsdmMessageContext context)
   {
           // A null fault returns without spooling anything.
           if(soapFault == null)
                   return;
           // Stays null when the fault has no detail, and spoolFault then receives null instead of
           // an empty array.
           String [] sarr = null;
           // now get the detail entries out
           if(soapFault.getDetail() != null) {
                   Detail detail = soapFault.getDetail();
                   if(detail != null) {
                           Iterator it = detail.getDetailEntries();
                           ArrayList<String> listDetailEntries = new ArrayList<String>();
                   if(it != null) {
                                   // Collects the text value of each detail entry in iteration
                                   // order and skips null entries.
                                   while(it.hasNext()) {
                                           DetailEntry entry = (DetailEntry)it.next();
                                           if(entry != null)
                                                   listDetailEntries.add(entry.getValue());
                                   }
                           }
                           sarr = listDetailEntries.toArray(new String[listDetailEntries.size()]);
                   }
           }
           // Passes the fault actor, the fault code's toString and the fault string along with the
           // detail values and the context.
           wsdmHandlerUtil.spoolFault(context, soapFault.getFaultActor(), soapFault.getFaultCode().toString(), soapFault.getFaultString(), sarr);
   }

   // builds the port name from the server name, port and request URI
   protected void setPortName(WsdmMessageContext wsdmMessageContext, HttpServletRequest req)
   {
	   if(req != null){	
		if (log.isDebugLogging()) { 
			log.debug("setPortName" +
				  req.getPathInfo()+
				  ":"+ req.getServletPath()+
				  ":"+ req.getRequestURL()+
				  ":"+ req.getPathInfo()+
				  ":"+ req.getContextPath()			
				);
		}

		if (req.getServerPort() == 80) {
			wsdmMessageContext.setPortName("http://"+req.getServerName()+req.getRequestURI());
		}
		else {
			wsdmMessageContext.setPortName("http://"+req.getServerName()+":"+req.getServerPort()+req.getRequestURI());
		}
		
		
	   }
   }
   /** returns the WsdmMessageContext stored under KEY_TRANS_ID,
    * or null if none has been stored
    */
   protected WsdmMessageContext setupTransactionId(MessageContext context)
   {
           WsdmMessageContext wsdmMessageContext = null;


           // The containsKey check makes a missing entry return null.
           if (context.containsKey(KEY_TRANS_ID)) {
        	   wsdmMessageContext = (WsdmMessageContext) context.get(KEY_TRANS_ID);
           }
           return wsdmMessageContext;
   }

    /**
     * Logs the value on every call when debug logging is on, and returns 0 until a type has been
     * set.
     */
    public int getObservationType() {
    	if (log.isDebugLogging()) 
    		log.debug("WsdmJAXWSHandler::getObservationType is " + (observationType==null?"null":observationType));
        return observationType.get();
    }
    
	public void setObservationType( int oType ) { 
        observationType.set(oType);
    }
	
    /**
     * A string that fails to parse is logged and leaves the previous value, so a type of 0 stays 0
     * and the next handleMessage runs wsdmInit again.
     */
    public void setObservationType(String oType)
    {
        try
        {
            observationType.set(Integer.parseInt(oType));
        }
        catch (Throwable e) {
              log.error("WsdmJAXWSHandler::setObservationType: " + e);
              if (log.isDebugLogging())
            	  log.debug("WsdmJAXWSHandler::setObservationType: " + WSMUtils.dumpStackTrace(e));
             
        }
    }

    //NameCache set operation name and namespaceURI
    private void setNameCache( String operationName, String namespace){
    	 // Sets the operation name and the namespace through static WSNameCache setters, one after
    	 // the other.
    	 WSNameCache.setOperationName(operationName);
         WSNameCache.setNamespaceURI(namespace);
    }

}
