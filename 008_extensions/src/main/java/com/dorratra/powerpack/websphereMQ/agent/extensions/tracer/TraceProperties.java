/*
 * Reads MQ transaction-trace settings from MQProperties into static fields, which tracing code
 * then queries through static flag getters and public fields. Loading the class runs the static
 * block, which builds the single instance. That instance fetches MQProperties and, if they are
 * present, runs initialiseValues to fill every setting. The load order matters because the
 * cross-process tracing flag, set first, decides where handshake settings are read and whether
 * agent names are read. reload later refreshes only a subset of the settings, and both it and
 * getInstance are synchronized on their respective monitors.
 */
package com.dorratra.powerpack.websphereMQ.agent.extensions.tracer;

import com.dorratra.powerpack.websphereMQ.agent.extensions.MQConstants;
import com.dorratra.powerpack.websphereMQ.agent.extensions.MQProperties;
import com.dorratra.powerpack.websphereMQ.agent.extensions.nameformatter.logger.MQPPLog;
import com.dorratra.util.feedback.IModuleFeedbackChannel;
import com.dorratra.util.feedback.Module;

import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

public final class TraceProperties implements TraceConstants{
	
	
	/**
	 * Set by the static block, before getInstance runs, because every loader method logs through
	 * it.
	 */
	private static IModuleFeedbackChannel logger = null;
	private static Module kModule = new Module("MQProperties");
	
	/**
	 * Stays null when MQProperties.instance returns null. reload dereferences it directly, so
	 * reload needs a successful load first.
	 */
	private MQProperties mqProps = null;; 
	private static TraceProperties tp = null;
	
	public static String HANDSHAKE_MQAGENT_ID_VALUE = null;
	public static String HANDSHAKE_QM_HOST_VALUE = null;
	public static String HANDSHAKE_QM_CHANNEL_VALUE = null;
	public static Integer HANDSHAKE_QM_PORT_VALUE = null;		
	public static String HANDSHAKE_QUEUE_NAME_VALUE = null;		
	public static Integer HANDSHAKE_QM_CHARACTER_SET_VALUE = null;
	public static String HANDSHAKE_QM_SSL_VALUE = null;
	/**
	 * Keeps this text unless SSL is enabled and the configured cipherspec is a key in
	 * MQConstants.cipherMap.
	 */
	public static String HANDSHAKE_QM_CHANNEL_CIPHERSPEC_VALUE = "Not Applicable";
	public static String HANDSHAKE_MQCLIENT_AGENT_NAMES_VALUE = "";
	/**
	 * Raw configured cipherspec name, kept separately from the mapped value so toString can show
	 * what was configured.
	 */
	public static String handshake_qm_channel_cipherspec_prop_value = "";
	public static String HANDSHAKE_MQAGENT_ID_MORPHED_VALUE = null;
	public static boolean isValidMQAgentId = false; 
	/**
	 * Only written by loadHiddenProperties, which runs only from reload. So extractUserid stays
	 * false until a reload happens with cross-process tracing on.
	 */
	private static String HANDSHAKE_EXTRACT_USERID_VALUE = null;
	public static boolean extractUserid = false;
	
	/**
	 * Maps a queue manager name to a compiled Pattern. Entries are only added or replaced, never
	 * removed, so a regex property deleted before a reload stays in effect.
	 */
	public static Map excludeQMQueuesRegexMap = new HashMap();
	
	public static boolean MQNAMEFORMATTER_QM_CONNECTION = true;   
	
	private static boolean MQ_CPT_FLAG = false;
    /**
     * Starts true but is overwritten during load. Because the property's default is FALSE, an
     * absent property ends up false.
     */
    private static boolean MQ_SYSVIEW_FLAG = true;
    /**
     * Set only on the cross-process tracing path. Handshake values loaded through discovery alone
     * leave it false and are not shown by toString.
     */
    private static boolean handshakePropertiesLoaded = false; 
    
    public static String MQ_DISCOVERY_QUEUE_NAME_VALUE = null;
    public static String MQ_DISCOVERY_ENABLE = null;
    private static boolean MQ_DISCOVERY_FLAG = false;
    private static boolean MQHEADER_INSERTION_FLAG = true;
    private static boolean MQHEADER_READ_FLAG = true;
    
	static	{ logger = MQPPLog.getLogger(); getInstance();}       
    
    /**
     * On the first call, builds the instance and loads settings. If MQProperties is null, only an
     * error is logged and the fields keep their declared defaults; discovery stays off and the
     * header flags stay on. Later calls return the same object.
     */
    public static synchronized TraceProperties getInstance() {
    
    	if(tp == null){
    		tp = new TraceProperties();
    		
    		tp.mqProps = MQProperties.instance(logger);
    		
    		if(tp.mqProps != null){
    			// initialiseValues always returns true, so the settings summary is logged whenever
    			// properties exist.
    			if(tp.initialiseValues()){
    				logger.info(kModule, tp.toString());
    				}
    		}else
    		{
    			logger.error(kModule, "MQProperties is not loaded successfully");
    		}
    		
    	}
    	
    	return tp;
    	
    }
    
    public String toString(){
        
    	StringBuffer sb = new StringBuffer();
    	
    	sb.append("MQProperties is loaded and configured for Transaction trace functionality");
        sb.append("\n\t"+"mq.crossprocesstracing.enabled: "+MQ_CPT_FLAG); 
        sb.append("\n\t"+"mq.sysviewtracing.enabled: "+MQ_SYSVIEW_FLAG);
        sb.append("\n\t"+"mqtracing.exclude.queues.regex: "+excludeQMQueuesRegexMap); 
        if(handshakePropertiesLoaded){
        	sb.append("\n\t"+"mqmonitor.mqagent.id.list: "+HANDSHAKE_MQCLIENT_AGENT_NAMES_VALUE);	
        	sb.append("\n\t"+"handshake.mqagent.id: "+HANDSHAKE_MQAGENT_ID_VALUE);
        	sb.append("\n\t"+"handshake.qm.host: "+HANDSHAKE_QM_HOST_VALUE);
        	sb.append("\n\t"+"handshake.qm.channelname: "+HANDSHAKE_QM_CHANNEL_VALUE);
        	sb.append("\n\t"+"handshake.qm.port: "+HANDSHAKE_QM_PORT_VALUE);
        	sb.append("\n\t"+"handshake.queue: "+HANDSHAKE_QUEUE_NAME_VALUE);
        	sb.append("\n\t"+"handshake.qm.character.set: "+HANDSHAKE_QM_CHARACTER_SET_VALUE);
        	sb.append("\n\t"+"handshake.qm.ssl: "+HANDSHAKE_QM_SSL_VALUE);
        	sb.append("\n\t"+"handshake.qm.channel.ssl.cipherspec: "+handshake_qm_channel_cipherspec_prop_value);
        }
        
        sb.append("\n\t"+"mq.autodiscovery.enabled: "+MQ_DISCOVERY_FLAG);
        // The queue name is only printed when discovery is on, because it is only read in that
        // case.
        if(MQ_DISCOVERY_FLAG){
        	sb.append("\n\t"+"mq.autodiscovery.queue: "+MQ_DISCOVERY_QUEUE_NAME_VALUE);
        }
        sb.append("\n\t"+"mq.headerinsertion.enabled: "+MQHEADER_INSERTION_FLAG);
        sb.append("\n\t"+"mq.headerread.enabled: "+MQHEADER_READ_FLAG);
        
        return sb.toString();
        }
    
    /**
     * Stores the id list as given, without splitting it. An empty or absent value only triggers a
     * warning.
     */
    private void loadMQClientAgentNamesValues(){
       
    	
        HANDSHAKE_MQCLIENT_AGENT_NAMES_VALUE = mqProps.getProperty("mqmonitor.mqagent.id.list");
        
        if(HANDSHAKE_MQCLIENT_AGENT_NAMES_VALUE == null || HANDSHAKE_MQCLIENT_AGENT_NAMES_VALUE.length() == 0)
        	logger.warn(kModule, "mqmonitor.mqagent.id.list value is null. Recommended: MQMonitor agent name(s) should be provided if any configured. ");
    }
    
    private void loadHiddenProperties(){
    	
    	 try {
 			HANDSHAKE_EXTRACT_USERID_VALUE = mqProps.getProperty("handshake.extract.userid");
 			// equalsIgnoreCase(null) is false, so an absent property leaves extraction off.
 			if(VALUE_HANDSHAKE_EXTRACT_USERID_ENABLE.equalsIgnoreCase(HANDSHAKE_EXTRACT_USERID_VALUE))
 				extractUserid = true;
 			else
 				extractUserid = false;
			} catch (Exception e) {
		
				extractUserid = false;
			}   
    }
    
    /**
     * Only the literal FALSE, in any case, turns sysview tracing off; absence also counts as
     * FALSE. Any other text turns it on. It runs at start and on every reload.
     */
    private void loadHotDeployProperties(){
    	
    	String mqSysviewFlag = mqProps.getProperty("mq.sysviewtracing.enabled",FALSE);
    	
    	if(FALSE.equalsIgnoreCase(mqSysviewFlag)){
         	MQ_SYSVIEW_FLAG = false;
             logger.info(kModule, "MQ SYSVIEW cross process tracing flag has been set to "+ MQ_SYSVIEW_FLAG);
            }else{
             MQ_SYSVIEW_FLAG = true;
             logger.info(kModule, "MQ SYSVIEW cross process tracing flag has been set to "+ MQ_SYSVIEW_FLAG);
            }
    }
    
    private void loadMQExcludeQueuesList(boolean initialize){
    	
    	Enumeration propNames = mqProps.propertyNames();
    	String propertyName = null;
    	String qmName = null;
    	String queueRegex = null;
    	Pattern queuePattern = null; 
    	while (propNames.hasMoreElements()) {
		
    		propertyName = propNames.nextElement().toString();
    		// The suffix must be preceded by at least one character, so a bare
    		// mqtracing.exclude.queues.regex key is ignored.
    		if (propertyName.endsWith("mqtracing.exclude.queues.regex") && propertyName.indexOf("mqtracing.exclude.queues.regex") > 0) {
    			// The character just before the suffix is dropped as a separator. For example,
    			// QM1.mqtracing.exclude.queues.regex gives QM1. Two keys yielding the same name
    			// overwrite each other.
    			qmName = propertyName.substring(0, propertyName.indexOf("mqtracing.exclude.queues.regex")-1);
    			queueRegex = mqProps.getProperty(propertyName);
    			
    			// Entries with a blank manager name or blank regex are skipped. An invalid regex
    			// is logged and skipped.
    			if (qmName != null && qmName.trim().length() != 0 && queueRegex != null && queueRegex.trim().length() != 0){
    				try {
    					queuePattern = Pattern.compile(queueRegex);
    				} catch (PatternSyntaxException e) {
    					logger.warn(kModule, propertyName + " value is not a valid regular expression and is ignored: " + queueRegex);
    					continue;
    				}
    				excludeQMQueuesRegexMap.put(qmName,queuePattern);
    			}
    			
    		}

    	}
    	
    	if(initialize)
    	logger.info(kModule, "Loaded queue manager(s) exclude queue(s) regex property (<queue manager name>|<queue name regex>) mqtracing.exclude.queues.regex: " + excludeQMQueuesRegexMap);
    	else
    		logger.info(kModule, "Reloaded queue manager(s) exclude queue(s) regex property (<queue manager name>|<queue name regex>) mqtracing.exclude.queues.regex: " + excludeQMQueuesRegexMap);	
    
    }
    
    private void loadQMConnectionProperty(){
    	
    	// Boolean.parseBoolean yields true only for "true", ignoring case, so any other configured
    	// text disables connection creation.
    	MQNAMEFORMATTER_QM_CONNECTION =  Boolean.parseBoolean(mqProps.getProperty("mq.nameformatter.qm.connection.create.enable",
                                                                                  MQNAMEFORMATTER_QM_CONNECTION_DEFAULT));
   }
    
    private void loadDiscoveryProperties(){
    	
    	// Read without a default, so an absent property is null. A null does not equal FALSE,
    	// which means discovery is enabled when the property is missing.
    	MQ_DISCOVERY_ENABLE = mqProps.getProperty("mq.autodiscovery.enabled");
    	if(FALSE.equalsIgnoreCase(MQ_DISCOVERY_ENABLE)){
        	MQ_DISCOVERY_FLAG = false;
            logger.info(kModule, "MQ auto discovery enable flag has been set to "+ MQ_DISCOVERY_FLAG);
           }else{
         	MQ_DISCOVERY_FLAG = true;
            logger.info(kModule, "MQ auto discovery enable flag has been set to "+ MQ_DISCOVERY_FLAG);
           }
    	
       if(MQ_DISCOVERY_FLAG){	
    	   
    	MQ_DISCOVERY_QUEUE_NAME_VALUE = mqProps.getProperty("mq.autodiscovery.queue");
    	
    	if(MQ_DISCOVERY_QUEUE_NAME_VALUE == null || MQ_DISCOVERY_QUEUE_NAME_VALUE.length() == 0){
    	   // Both an absent and an empty queue name fall back to this default. Unlike the
    	   // handshake values, the name is not trimmed.
    	   MQ_DISCOVERY_QUEUE_NAME_VALUE = "CA_WILY_AUTODISCOVERY";
    	   logger.warn("MQTrace: mq.autodiscovery.queue value is not provided. Taking the default autodiscovery queue name: " +MQ_DISCOVERY_QUEUE_NAME_VALUE);
    	}
    	
    }
       
      // With cross-process tracing on, loadOneTimeProperties has already read the handshake
      // settings. They are read here only otherwise, whether or not discovery is enabled.
      // initialiseValues therefore must call loadOneTimeProperties before this method.
      if(!MQ_CPT_FLAG)
    	  loadCommonDiscoveryHandshakeProperties();
    }
    
    
    private void loadCommonDiscoveryHandshakeProperties(){
    	
    	try {
    		// The JVM system property takes precedence. A non-numeric system value throws straight
    		// to the catch below without consulting the file.
    		int handshakeAgentId = Integer.parseInt(System.getProperty("handshake.mqagent.id","-1").trim());
    	if (handshakeAgentId <= 0 )
    		handshakeAgentId = Integer.parseInt(mqProps.getProperty("handshake.mqagent.id", "").trim());
			
    	// Only ids from 1 to 999999999 are accepted. For example, 42 gives "42" and "MQClient-42".
    	// On rejection the id fields keep their previous values and isValidMQAgentId is not reset.
    	if ((handshakeAgentId > 999999999) || (handshakeAgentId < 1)) {
    		logger.warn("handshake.mqagent.id = " + handshakeAgentId
                            + " is not in range of [" + 1 + " - " + 999999999
                            + "]. Handshake will not be started without valid value."); 
		}else{
			isValidMQAgentId = true;
			HANDSHAKE_MQAGENT_ID_VALUE = String.valueOf(handshakeAgentId);
			HANDSHAKE_MQAGENT_ID_MORPHED_VALUE = "MQClient-"+ HANDSHAKE_MQAGENT_ID_VALUE;
		}
		
		} catch (NumberFormatException e) {
			logger.warn("handshake.mqagent.id value is blank or not a number. This is mandatory property for MQ trace. Handshake will not be started without valid value."); 
		}
    	
    	// The getProperty default covers an absent key, and the length check covers a key set to
    	// blanks. Both end at the same default.
    	HANDSHAKE_QM_HOST_VALUE = mqProps.getProperty("handshake.qm.host","localhost").trim();
    	if(HANDSHAKE_QM_HOST_VALUE.length() == 0){
    		logger.info("handshake.qm.host value is null or blank. System will pick up default value: localhost");
    		HANDSHAKE_QM_HOST_VALUE = "localhost";
    	}
    	HANDSHAKE_QM_CHANNEL_VALUE = mqProps.getProperty("handshake.qm.channelname","SYSTEM.AUTO.SVRCONN").trim();
    	if(HANDSHAKE_QM_CHANNEL_VALUE.length() == 0){
    		logger.info("handshake.qm.channelname value is null or blank. System will pick up default value: SYSTEM.AUTO.SVRCONN");
    		HANDSHAKE_QM_CHANNEL_VALUE = "SYSTEM.AUTO.SVRCONN";
    	}
    	HANDSHAKE_QUEUE_NAME_VALUE = mqProps.getProperty("handshake.queue","CA_WILY_HANDSHAKE").trim();
    	if(HANDSHAKE_QUEUE_NAME_VALUE.length() == 0){
    		logger.info("handshake.queue value is null or blank. System will pick up default value: CA_WILY_HANDSHAKE");
    		HANDSHAKE_QUEUE_NAME_VALUE = "CA_WILY_HANDSHAKE";
    	}
    	
    	try {
    		// A non-numeric or out-of-range port falls back to HANDSHAKE_QM_PORT_DEFAULT rather
    		// than failing the load.
    		HANDSHAKE_QM_PORT_VALUE = Integer.valueOf(mqProps.getProperty("handshake.qm.port", String.valueOf(HANDSHAKE_QM_PORT_DEFAULT)).trim());    		
		} catch (NumberFormatException e) {
			logger.info("handshake.qm.port value is not a number. System will pick up default value: " + HANDSHAKE_QM_PORT_DEFAULT);
			HANDSHAKE_QM_PORT_VALUE = HANDSHAKE_QM_PORT_DEFAULT;
		} 
		try {
    		HANDSHAKE_QM_CHARACTER_SET_VALUE = Integer.valueOf(mqProps.getProperty("handshake.qm.character.set", String.valueOf(HANDSHAKE_QM_CHARACTER_SET_DEFAULT)).trim());
		} catch (NumberFormatException e) {
			logger.info("handshake.qm.character.set value is not a number. System will pick up default value: " + HANDSHAKE_QM_CHARACTER_SET_DEFAULT);
			HANDSHAKE_QM_CHARACTER_SET_VALUE = HANDSHAKE_QM_CHARACTER_SET_DEFAULT;
		}
		HANDSHAKE_QM_SSL_VALUE = mqProps.getProperty("handshake.qm.ssl",HANDSHAKE_QM_SSL_DEFAULT).trim();
    	if(HANDSHAKE_QM_SSL_VALUE.length() == 0){
    		logger.info("handshake.qm.ssl value is null or blank. System will pick up default value: " + HANDSHAKE_QM_SSL_DEFAULT);
    		HANDSHAKE_QM_SSL_VALUE = HANDSHAKE_QM_SSL_DEFAULT;
    	}
    	// This is a case-sensitive comparison with ENABLE, unlike the equalsIgnoreCase checks used
    	// for the other flags.
    	if(ENABLE.equals(HANDSHAKE_QM_SSL_VALUE)){
    		handshake_qm_channel_cipherspec_prop_value = mqProps.getProperty("handshake.qm.channel.ssl.cipherspec", "").trim(); 
    		if (handshake_qm_channel_cipherspec_prop_value.length() == 0) {
    			logger.warn("SSL is enabled for handshake queue manager but, cipherspec handshake.qm.channel.ssl.cipherspec value is null or blank.");
    		}else if(MQConstants.cipherMap.get(handshake_qm_channel_cipherspec_prop_value) != null){
    			HANDSHAKE_QM_CHANNEL_CIPHERSPEC_VALUE = (String)MQConstants.cipherMap.get(handshake_qm_channel_cipherspec_prop_value);
    		}else{
    			logger.warn("SSL is enabled for handshake queue manager but, cipherspec handshake.qm.channel.ssl.cipherspec = "+handshake_qm_channel_cipherspec_prop_value+" value is not a valid one."); 
    		}
    	}
    	
    }
    
    private void loadOneTimeProperties(){
    	
    	 String mqCPTFlag = mqProps.getProperty("mq.crossprocesstracing.enabled",FALSE);

         // Only TRUE, in any case, enables cross-process tracing; absent or other text disables
         // it. This flag is never re-read on reload.
         if(TRUE.equalsIgnoreCase(mqCPTFlag)){
         	MQ_CPT_FLAG = true;
             logger.info(kModule, "MQ cross process tracing flag has been set to "+ MQ_CPT_FLAG);
            }else{
         	MQ_CPT_FLAG = false;
             logger.info(kModule, "MQ cross process tracing flag has been set to "+ MQ_CPT_FLAG);
            }

         //handshake properties are only loaded here when cross process tracing is enabled
         if(MQ_CPT_FLAG){
        		
        	 loadCommonDiscoveryHandshakeProperties();
        	 handshakePropertiesLoaded = true;
        	 
         }
    }
    
    private boolean initialiseValues(){
    	
    	// Boolean.valueOf treats anything but "true" (case-insensitive) as false, and an absent
    	// property defaults to "true".
    	MQHEADER_INSERTION_FLAG =  Boolean.valueOf(mqProps.getProperty("mq.headerinsertion.enabled","true").trim());
    	MQHEADER_READ_FLAG =  Boolean.valueOf(mqProps.getProperty("mq.headerread.enabled","true").trim());
    	
    	loadHotDeployProperties(); 
    	
    	loadMQExcludeQueuesList(true);
    	
    	loadOneTimeProperties();
    	
    	// Depends on loadOneTimeProperties having set MQ_CPT_FLAG on the line above.
    	if(MQ_CPT_FLAG){
    		loadMQClientAgentNamesValues();
    	}
    	
    	loadDiscoveryProperties();
    	
    	loadQMConnectionProperty();
    	
    	return true;
    	
    }
    
    /**
     * Refreshes only the sysview flag, the exclude-queue map and, under cross-process tracing, the
     * agent names and the userid extraction flag. Header, discovery, handshake and connection
     * settings keep their start-up values.
     */
    public synchronized void reload(){
     
    	mqProps.reload();
    	loadHotDeployProperties();
    	loadMQExcludeQueuesList(false);
    	if(MQ_CPT_FLAG){
    		loadMQClientAgentNamesValues(); 
    		loadHiddenProperties();
    	}
    	
    }
    
    /**
     * These getters read the static fields directly without locking, so they see whatever the last
     * load or reload wrote.
     */
    public static boolean shouldTraceMQCPT(){
    	
    	return MQ_CPT_FLAG;
    }
    
    public static boolean shouldTraceMQSYSVIEW(){
    	
    	return MQ_SYSVIEW_FLAG;
    }
    
    public static boolean shouldStartDiscovery(){
    	
    	return MQ_DISCOVERY_FLAG;
    }
    
    public static boolean shouldInsertIntoMQHeader(){
    	
    	return MQHEADER_INSERTION_FLAG;
    }
    
    public static boolean shouldReadFromMQHeader(){
    	
    	return MQHEADER_READ_FLAG;
    }
}
