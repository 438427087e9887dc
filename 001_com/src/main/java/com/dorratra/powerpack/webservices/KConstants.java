/*
 * Collects, as interface fields, the shared keys, placeholder tokens, method-name strings,
 * property names and metric defaults of the web services code, so that a class gets them
 * unqualified by implementing KConstants, as SOAPUtils does. Interface fields are implicitly
 * public, static and final. Fields with constant initializers are inlined into the classes that
 * use them at compile time, so changing one means recompiling those classes. SOAPUtils passes the
 * accessor names in chains to WSMUtils.invokeMethodOnObject on plain Object values: getSOAPPart,
 * then getEnvelope, then getBody.
 */
package com.dorratra.powerpack.webservices;

/**
 * this class was designed strictly to be static - implements KConstants and 
 * your good
 */
public interface KConstants {

	/**
	 * The class name is kept as a plain string, so declaring this constant loads no class.
	 */
	public final static String kWSDMExtensionClassLoaderKey = "com.dorratra.powerpack.webservices.extension.WSDMClassLoader";

	public final static String kWebServices = "WebServices";

	public final static String kProducer = "Producer";

	public final static String kConsumer = "Consumer";

	/**
	 * The four brace-wrapped placeholders are literal tokens; each differs from its plain
	 * parameter name below only by its braces, for example {namespace} against namespace.
	 */
	public final static String kServiceNamePlaceholder = "{servicename}";

	public final static String kOperationNamePlaceholder = "{operationname}";

	public final static String kWsdlServiceNamePlaceholder = "{wsdlservicename}";

	public final static String kNamespacePlaceholder = "{namespace}";

	public final static String kTTParamNameSpace = "namespace";

	public final static String kTTParamOperation = "operationname";

	public final static String kTTParamNormalizedNameSpace = "normalized_namespace";

	// needed for asynchronous communication
	public final static String SOA_ASYNCH_CLIENT_KEY = "soa_asynch_client";
	/**
	 * Paired with SOA_ASYNCH_CLIENT_KEY; both are short lowercase keys, unlike the
	 * package-qualified trace keys further down.
	 */
	public final static String SOA_ASYNCH_OPNAME_KEY = "soa_asynch_opname";

	// default value for URLs
	public final static String kDefaultURL = " ";

	// characters that need to be stripped from the url tokens
	public final static String kURLTokens = ":@&$+!*'()," ;
	
	public final static String kEmptyString = "";

	/**
	 * Stays distinct from kDefaultURL, which is a single space rather than empty, so the two cases
	 * remain different strings.
	 */
	public final static String kUnknownURL = "Unknown_URL";

	/**
	 * kURLTokens lists separate characters, not one sequence; for example, with ':' swapped for
	 * this one-character underscore, host:80 would read host_80.
	 */
	public final static String kURLTokenReplacementString = "_";

	// characters that need to be replaced in PBD file name
	public final static char[] kIllegalResourceChars = {':'};

	/**
	 * Char counterpart of kURLTokenReplacementString for kIllegalResourceChars, which holds only
	 * ':'. That array's reference is final, but its elements can still be written, and any such
	 * write is seen by every implementor.
	 */
	public final static char kResourceReplacementChar = '_';

	// used for measurement when service name is not known
	public final static String kUnknownService = "UnknownService";

	// used for measurement when the operation name is unknown
	public final static String kUnknownOperationName = "UnknownOperationName";

	// used for measurement when the service nmamespace is unknown
	public final static String kUnknownNamespace = "UnknownNamespace";
	
	// these come up enough that it worth storing the strings for them
	
	public final static String kEndPointAccessorMethod = "getEndPoint";

	public final static String kServiceCtrlHttpUrlAccessorMethod = "getServiceCtrlHttpUrl";

	public final static String kServiceCtrlJmsUrlAccessorMethod = "getServiceCtrlJmsUrl";

	public final static String kTargetEndpointAddressAccessorMethod = "getTargetEndpointAddress";
	
	public final static String kToStringMethod = "toString";

	public final static String kOperationNameAccessorMethod = "getOperationName";

	/**
	 * These two names match the accessors of javax.xml.namespace.QName for its local part and
	 * namespace URI.
	 */
	public final static String kQNameLocalPartAccessorMethod = "getLocalPart";

    public final static String kQNameNameSpaceURIAccessorMethod = "getNamespaceURI";

    public final static String kOperationAccessorMethod = "getOperation";

    public final static String kPortAccessorMethod = "getPort";

    public final static String kServiceAccessorMethod = "getService";

    public final static String kNameAccessorMethod = "getName";

    public final static String kPropertyAccessorMethod = "getProperty"; 

    /**
     * Differs from kPropertyAccessorMethod only by a leading underscore; the two name different
     * methods and must not be merged.
     */
    public final static String k_PropertyAccessorMethod = "_getProperty";

    /**
     * This is the standard JAX-RPC stub property name for the endpoint address, so it must keep
     * that library's exact spelling.
     */
    public final static String kServiceEndpointAddressKey = "javax.xml.rpc.service.endpoint.address";
    
    public final static String kPathKey = "path";

    /**
     * Parameter-type array for a method that takes one String. Like every array here, its slot can
     * be overwritten, and the change is shared by all users.
     */
    public final static Class[] kSingleStringClassArray = new Class[] { String.class };

    public final static String kHasFaultMethod = "hasFault";

    public final static String kFaultAccessorMethod = "getFault";

    public final static String kFaultStringAccessorMethod = "getFaultString";
    
    public final static String kIsServerBooleanAccessorMethod = "isServer";

 
    // properties for WebLogic
    public final static String kAddressToKey = "weblogic.wsee.addressing.To";

    /**
     * WebLogic keys must match the server's property names character for character.
     */
    public final static String kWLS9OperationNameKey = "weblogic.wsee.ws.server.OperationName";

    public final static String kMethodNameAccessorMethod = "getMethodName";

    public final static String kDestinationURLAccessorMethod = "getDestinationURL";

    public final static String kWLContextKey = "weblogic.webservice.context";

    public final static String kHeaderAccessorMethod = "getHeader";

    public final static String kLastMessageContextAccessorMethod = "getLastMessageContext";

    // this seems to follow the Axis model of an element getting named based on 
    // what operation element emitted it
    public final static String kWLSAppendedResponseKey = "Response";   

    public final static String kParentAccessorMethod = "getParent";
    
    // used when searching among soap elements for a qualified name that starts with m:
    // which serves as the defacto standard means of signalling a convention that the 
    // method invocked by a client can be found under the namespace local name
    public final static String kSOAPPartAccessorMethod = "getSOAPPart";

    /**
     * SOAPUtils.getBody applies kSOAPPartAccessorMethod, this name and kBodyAccessorMethod in that
     * order. Each call works on the previous result, so the order cannot change.
     */
    public final static String kEnvelopeAccessorMethod = "getEnvelope";

    public final static String kBodyAccessorMethod = "getBody";

    /**
     * SOAPUtils.getMessageElement casts this accessor's result to Iterator. It then applies
     * kElementNameAccessorMethod and kPrefixAccessorMethod to each child in turn.
     */
    public final static String kChildElementsAccessorMethod = "getChildElements";

    public final static String kElementNameAccessorMethod = "getElementName";

    public final static String kPrefixAccessorMethod = "getPrefix";

    /**
     * SOAPUtils.getMessage applies this name directly to a message context.
     */
    public final static String kMessageAccessorMethod = "getMessage";
    
    /**
     * SOAPUtils.isTarget compares this prefix case-insensitively, together with kAns1Prefix. A
     * body child with prefix M or ANS1 also matches, and the first matching child is returned.
     */
    public final static String kMPrefix = "m";
    
    public final static String kAns1Prefix = "ans1";
    
    /**
     * Boxed byte for the character 'a', value 97. Byte.valueOf returns a cached instance for every
     * byte value. This is not a compile-time constant, so it is not inlined into users.
     */
    public final static Byte kByte = Byte.valueOf( (byte) 'a' ); 
    
    public final static String kLocalNameAccessorMethod = "getLocalName";
    
    /**
     * Begins with an underscore like k_PropertyAccessorMethod, and names a different method from
     * kTargetEndpointAddressAccessorMethod and kEndPointAccessorMethod.
     */
    public final static String kTargetEndpointAccessorMethod = "_getTargetEndpoint";
    
    public final static String kEntryPointIDAccessorMethod = "getEntryPointID";
    
    // to get access to the constant so we can get the service name
    public final static String kSAPWSContainerClassName = "com.sap.engine.services.webservices.server.WSContainer";
    
    public final static String kServiceEndpointAccessorMethod = "getServiceEndpoint";
    
    public final static String kOperationsAccessorMethod = "getOperations";
    
    public final static String kJavaOperationNameAccessorMethod = "getJavaOperationName";
            
    // subcontext of the webservice 
    public final static String kRuntimeRegistryAccessorMethod = "getRuntimeRegistry";
    
    public final static String kSubContextAccessorMethod = "getSubContext";
    
	/*
	 * trace token keys
	 */
	public final static String kOperationNameKey = "com.dorratra.powerpack.webservices.trace.OperationNameKey";

	/**
	 * The trace token keys share the prefix com.dorratra.powerpack.webservices.trace, which keeps
	 * them apart from the short keys above.
	 */
	public final static String kServiceNameKey = "com.dorratra.powerpack.webservices.trace.ServiceNameKey";

	public final static String kNamespaceKey = "com.dorratra.powerpack.webservices.trace.NamespaceKey";
	
    public final static String kErrorSignalKey = "com.dorratra.powerpack.webservices.trace.ErrorSignalKey";
    
    
    public final static String kElementQNameAccessorMethod = "getElementQName";
    
    public final static String kAxisJaxRpcCallSOAPActionURIAccessorMethod = "getSOAPActionURI";
    
	public final static String kRegisteredElementsMethod = "getRegisteredElements";
	
	public final static String kWSEndPointURL = "WSEndPointURL";
	
	/**
	 * Observation types are strings, not ints: "1" marks the server side and "2" the client side.
	 */
	public final static String kWSDMClientObservationType = "2";
	public final static String kWSDMServerObservationType = "1";
	
	/*
	 * WSDM Handler Properties
	 */
	public final static String kWaitPeriodWSDMHandlerProperty = "waitPeriod";
	/**
	 * Each handler property has a short name and a key formed by prefixing
	 * com.dorratra.powerpack.SOA., for example waitPeriod and
	 * com.dorratra.powerpack.SOA.waitPeriod. Only kObservationTypeWSDMHandlerProperty has no key
	 * form.
	 */
	public final static String kWaitPeriodWSDMHandlerPropertyKey = "com.dorratra.powerpack.SOA.waitPeriod";
	
	public final static String kQueueSizeMinWSDMHandlerProperty = "queueSizeMin";
	public final static String kQueueSizeMinWSDMHandlerPropertyKey = "com.dorratra.powerpack.SOA.queueSizeMin";
	
	public final static String kQueueSizeMaxWSDMHandlerProperty = "queueSizeMax";
	public final static String kQueueSizeMaxWSDMHandlerPropertyKey = "com.dorratra.powerpack.SOA.queueSizeMax";
	
	public final static String kBlockUnknownWSDMHandlerProperty = "blockUnknown";
	public final static String kBlockUnknownWSDMHandlerPropertyKey = "com.dorratra.powerpack.SOA.blockUnknown";
	
	public final static String kLogSoapWSDMHandlerProperty = "logSoap";
	public final static String kLogSoapWSDMHandlerPropertyKey = "com.dorratra.powerpack.SOA.logSoap";

	public final static String kScopeWSDMHandlerProperty = "scope";
	public final static String kScopeWSDMHandlerPropertyKey = "com.dorratra.powerpack.SOA.scope";

	public final static String kRelInofPingSecondsWSDMHandlerProperty = "relInfoPingSeconds";
	public final static String kRelInofPingSecondsWSDMHandlerPropertyKey = "com.dorratra.powerpack.SOA.relInfoPingSeconds";
	
	public final static String kAutoDiscoverWSDMHandlerProperty = "autoDiscover";
	public final static String kAutoDiscoverWSDMHandlerPropertyKey = "com.dorratra.powerpack.SOA.autoDiscover";
	
	public final static String kSendSoapWSDMHandlerProperty = "sendSoap";
	public final static String kSendSoapWSDMHandlerPropertyKey = "com.dorratra.powerpack.SOA.sendSoap";

	/**
	 * Here the field name and the property name differ: the property is SOAManagerCore.
	 */
	public final static String kAgentOnlyWSDMHandlerProperty = "SOAManagerCore";
	public final static String kAgentOnlyWSDMHandlerPropertyKey = "com.dorratra.powerpack.SOA.SOAManagerCore";

	public final static String kObservationTypeWSDMHandlerProperty = "observationType";
	
	public final static String kSoapMessageSizeWSDMHandlerProperty = "soapMessageSize";
	public final static String kSoapMessageSizeWSDMHandlerPropertyKey = "com.dorratra.powerpack.SOA.soapMessageSize";

	/*
	 * correlation property
	 *
	 */
	public final static String kCorrelationEnabled = "com.dorratra.introscope.agent.soapheaderinsertion.enabled";

	public final static String kCorrelationHTTPReadEnabled = "com.dorratra.introscope.agent.httpheaderread.enabled";
	public final static String kCorrelationSOAPReadEnabled = "com.dorratra.introscope.agent.soapheaderread.enabled";
	
	/**
	 * kCorrelationEnabled holds the same string as this field, so both name one property. The HTTP
	 * read, SOAP read and HTTP insertion switches are separate keys.
	 */
	public final static String kCorrelationSOAPIntertionEnabled = "com.dorratra.introscope.agent.soapheaderinsertion.enabled";
	public final static String kCorrelationHTTPInsertionEnabled = "com.dorratra.introscope.agent.httpheaderinsertion.enabled";

	/*
	 * SOAP exception analyzer properties
	 */
	public final static String kSOAPExceptionAnalyzerEnabled = "com.dorratra.introscope.agent.soapexceptionanalyzer.enabled";
	/**
	 * The bound, rate and sampling keys all extend the prefix of kSOAPExceptionAnalyzerEnabled,
	 * com.dorratra.introscope.agent.soapexceptionanalyzer.
	 */
	public final static String kSOAPExceptionAnalyzerExceptionQueueBound = "com.dorratra.introscope.agent.soapexceptionanalyzer.exceptionqueue.bound";
	public final static String kSOAPExceptionAnalyzerExceptionChainingBound = "com.dorratra.introscope.agent.soapexceptionanalyzer.exceptionchaining.bound";
	public final static String kSOAPExceptionAnalyzerSamplingRate = "com.dorratra.introscope.agent.soapexceptionanalyzer.samplingrate";
	public final static String kSOAPExceptionAnalyzerWorkerThreadRate = "com.dorratra.introscope.agent.soapexceptionanalyzer.workerthread.rate";

	/*
	 * jax-ws header class name
	 * 
	 */
	public final static String kJAXWSHeadersClassName = 
		"com.dorratra.introscope.agent.soa.JAXWSHeadersClassName";
	
	/**
	 * A class name string paired with the property key kJAXWSHeadersClassName above; declaring it
	 * loads no class.
	 */
	public final static String kJAXWSHeadersClassNameDefaultValue = 
		"com.sun.xml.ws.transport.Headers";
	
	public final static String kNameResolutionUsingSoapXmlParsing =
		"com.dorratra.introscope.agent.soa.xmlParsingForOperationName.enabled";
	
	public final static String kUserDefinedParsing =
		"com.dorratra.introscope.agent.soa.metricNameFormatting";
	
	/*
	 * constant keys placed on the MessageContext object
	 * so correlation state can be kept between request and response handler
	 * 
	 */
	public final static String kCXFCorId = "com.dorratra.cxf.jaxws.corId";
	/**
	 * The request and response handlers must use these exact constants, since any spelling
	 * difference would leave the stored values unreachable.
	 */
	public final static String kCXFClientInvocationStartTime =
		"com.dorratra.cxf.jaxws.client.starttime";
	public final static String kCXFClientInvocationIsAsync =
		"com.dorratra.cxf.jaxws.client.isAsync";

	/*
	 * CXF message property keys
	 * 
	 */
	public final static String kCXFProtocolsHeaders =
		"org.apache.cxf.message.Message.PROTOCOL_HEADERS";
	
	/**
	 * Spelled as the CXF Message interface name followed by a field name, so reading the key needs
	 * no CXF class.
	 */
	public final static String kCXFEndpointAddress =
		"org.apache.cxf.message.Message.ENDPOINT_ADDRESS";
	
	// how you divide up grouping of metrics
    public final static String kMetricNameDivider = ":"; 
                    
    /// defualts for metrics that are emitted under groupings - mostly for agent
    // node health
    public final static String kResponseTimeMetricDefault = "Average Response Time (ms)";
    
    /**
     * These defaults contain spaces and parentheses but no ':', so they never clash with
     * kMetricNameDivider.
     */
    public final static String kPerIntervalMetricDefault = "Responses Per Interval";
    
    public final static String kSoapFaultMetricDefault = "SOAP Faults Per Interval";
    
    public final static String kFaultMetricDefault = "Faults Per Interval";
    
    public final static String kErrorMetricDefault = "Errors Per Interval";
    
    /**
     * A subtype label, not a per-interval metric name like the defaults just above.
     */
    public final static String kSoapFaultSubType = "SoapFaultSnapshot";
    
	/*
	 * agent key properties for setting
	 * pre and append handlers
	 * 
	 */
    public final static String kPrependClientHandler=
    	"com.dorratra.introscope.soa.client.prependhandler";
    
    /**
     * The client side has only a prepend key, and the server side only an append key.
     */
    public final static String kAppendServerHandler=
    	"com.dorratra.introscope.soa.server.appendhandler";

    public final static String kAxisClearingSOAPActorAttribute = 
    				"com.dorratra.introscope.soa.axis.clearingsoapactorattribute";
    
    public final static String kCXFClearSOAPActionHeader = 
    				"com.dorratra.introscope.soa.cxf.clearsoapactionheader";

    public final static String kCXFClearOldHeaders = 
    	"com.dorratra.introscope.soa.cxf.clearoldheaders";
	
	/**
	 * The three strings and the three ints below pair by suffix: none is 0, wily is 1, all is 2.
	 */
	public final static String kCXFClearOldHeaders_none_str = "none";
	public final static String kCXFClearOldHeaders_wily_str = "wily";
	public final static String kCXFClearOldHeaders_all_str = "all";
	
	public final static int kCXFClearOldHeaders_none = 0;
	public final static int kCXFClearOldHeaders_wily = 1;
	public final static int kCXFClearOldHeaders_all = 2;
	/**
	 * Resolves to 1 through kCXFClearOldHeaders_wily, so changing that value changes the default
	 * too.
	 */
	public final static int kCXFClearOldHeaders_default = kCXFClearOldHeaders_wily;
    
	/*
	 * naming
	 * 
	 * webservicesnamespacegroup.keys
	 * webservicesnamespacegroup.clamp
	 * webservicesnamespacegroup.group.<id>.pathprefix
	 * webservicesnamespacegroup.group.<id>.format
	 * 
	 */
    public final static String kNamespaceGroupPrefix =
    	"introscope.agent.webservicesnamespacegroup" ;
    
    /**
     * Concatenated from constants, so the result is still a compile-time constant:
     * introscope.agent.webservicesnamespacegroup.keys.
     */
    public final static String kNamespaceGroupKeysKey =
    	kNamespaceGroupPrefix + ".keys" ;
    
    /**
     * Ends in a dot so that a group id can follow directly. For id a with
     * kNamespaceGroupFormatSuffix, the key is
     * introscope.agent.webservicesnamespacegroup.group.a.format.
     */
    public final static String kNamespaceGroupKeyPrefix =
    	kNamespaceGroupPrefix + ".group.";
    
    public final static String kNamespaceGroupKeyClampKey =
    	kNamespaceGroupPrefix + ".clamp" ;
    
    /**
     * The clamp default is the text "5", not an int, so it must be parsed where a number is
     * needed.
     */
    public final static String kNamespaceGroupKeyClampDefaultValue = "5";
    
    /**
     * Both suffixes begin with a dot, so each follows the group id with no separator of its own.
     */
    public final static String kNamespaceGroupPathPrefixSuffix = ".pathprefix";
    public final static String kNamespaceGroupFormatSuffix = ".format";
}
