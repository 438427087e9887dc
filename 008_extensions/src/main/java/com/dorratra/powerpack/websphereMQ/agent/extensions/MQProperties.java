package com.dorratra.powerpack.websphereMQ.agent.extensions;

import com.dorratra.introscope.agent.AgentNotAvailableException;
import com.dorratra.introscope.agent.AgentShim;
import com.dorratra.util.feedback.IModuleFeedbackChannel;
import com.dorratra.util.feedback.Module;
import com.dorratra.util.io.ExtendedFile;
import com.dorratra.util.properties.IndexedProperties;
import com.dorratra.util.resource.IResource;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * Extends Properties, so loaded keys are read directly through getProperty on the singleton.
 */
public class MQProperties extends Properties {

	private IModuleFeedbackChannel feedback = null;
	
	private static Module kModule = new Module("MQProperties");
	
	private static MQProperties _instance = null;

	private boolean initialized = false; 

	private static final char COMMENTCHAR = '#';
		
	private static final String SUBKEY_DELIMTER = ",";
	private static final String KEY_VALUE_DELIMTER = ":";

	/**Property string to specify WMQ-Manager-name for which monitoring to be done.**/
	public static final String MONITOR_MANAGER = ".monitor.manager";
	
	/**Property string to specify WMQ-Queue-name for which monitoring to be done.**/
	public static final String MONITOR_QUEUE = ".monitor.queue";
	
	/**Property string to specify WMQ-Channel-name for which monitoring to be done.**/
	public static final String MONITOR_CHANNEL = ".monitor.channel";
	
	/**Property string to specify WMQ-Channel-Initiator-name for which monitoring to be done.**/
	public static final String MONITOR_CHANNELINITIATOR = ".monitor.channelinitiator";
	
	/**Property string to specify WMQ-General-PageSet-name for which monitoring to be done.**/
	public static final String MONITOR_PAGESET = ".monitor.pagesets";
	
	/**Property string to specify WMQ-General-Log-name for which monitoring to be done.**/
	public static final String MONITOR_LOG = ".monitor.log";

	/**Recommended metrics for Manager**/
	public static final String RECOMENDED_METRIC_MANAGER = "recommended.metrics.manager";

	/**Recommended metrics for Queue**/
	public static final String RECOMENDED_METRIC_QUEUE = "recommended.metrics.queue";

	/**Recommended metrics for Channel**/
	public static final String RECOMENDED_METRIC_CHANNEL = "recommended.metrics.channel";

	/**Recommended metrics for Channel Initiator**/
	public static final String RECOMENDED_METRIC_CHANNELINITIATOR = "recommended.metrics.channelinitiator";

	/**Recommended metrics for Pagesets**/
	public static final String RECOMENDED_METRIC_PAGESETS = "recommended.metrics.pagesets";

	/**Recommended metrics for Log**/
	public static final String RECOMENDED_METRIC_LOG = "recommended.metrics.log";

	private static final String WILY_DIR_PATH = "../../common/";
	
	/**
	 * Private; obtain the object through instance().
	 */
	private MQProperties(IModuleFeedbackChannel feedback1) {
		this.feedback = feedback1;
	}

	/**
	 * Sources are tried in a fixed order: an explicit or common-directory file, then the
	 * classpath, then the wily directory. The first source that loads wins. If all three fail,
	 * _instance stays null and null is returned, so a later call tries again. Synchronized so that
	 * at most one instance is ever stored.
	 */
	public static synchronized MQProperties instance(IModuleFeedbackChannel feedback1) {
		if (_instance == null) {
			MQProperties mqProperties = new MQProperties(feedback1);
			// first call
			boolean loaded = mqProperties.fileResourceFinder();
			if (!loaded) {
				loaded = mqProperties.systemResourceFinder();
				if (!loaded) {
					loaded = mqProperties.wilyDirectorResourceFinder();
					if (!loaded) {
						feedback1.error(kModule, "Failed to load property file " + MQConstants.PROPERTIES_FILE + ". ");
						return _instance;
					} else {
						_instance = mqProperties;
					}
				} else {
					_instance = mqProperties;
				}
			} else {
				_instance = mqProperties;
			}
		}		
		return _instance;
	}

	/**
	 * Tries to locate user defined property file path and load properties from there.
	 * @return true if property file is found. False otherwise
	 */
	private boolean fileResourceFinder() {
		InputStream file = null;
		String mqMonitorPropertiesFilePath = null;
		String introscopeAgentProfileFilePath = null;
		mqMonitorPropertiesFilePath = System.getProperty(MQConstants.SYSTEM_PROPERTY_MQAGENTPROFILE);

		// A blank value counts as unset, the same as a missing property.
		if(mqMonitorPropertiesFilePath == null || mqMonitorPropertiesFilePath.trim().length() == 0) {
			//Read the agent common directory and load monitoring property file from this folder.
			feedback.debug(kModule,"System property " + MQConstants.SYSTEM_PROPERTY_MQAGENTPROFILE + " is null. Reading com.dorratra.introscope.agentProfile");
			introscopeAgentProfileFilePath = System.getProperty("com.dorratra.introscope.agentProfile");
			
			String commonFolderPath = null;
			try {
                IndexedProperties props = AgentShim.getAgent().IAgent_getIndexedProperties();

                commonFolderPath = props.getProperty("introscope.agent.common.directory");
                // A relative common directory is resolved against the folder of the agent
                // configuration resource, but only when that resource is a file. Otherwise the
                // path stays relative to the working directory.
                if(!ExtendedFile.isAbsolutePath(commonFolderPath)) {
                	
                	IResource resource = AgentShim.getAgent().IAgent_getConfigurationResource();
                	if (resource != null && resource.IResource_isFileResource()) {
                		commonFolderPath = new File(resource.IResource_getLocation()).getParent() + "/" + commonFolderPath; 
                	}
                }
                
            } catch (AgentNotAvailableException e) {
            }
			feedback.debug(kModule,"Introscope Common Directory is " + commonFolderPath);
			if (commonFolderPath != null && commonFolderPath.trim().length() > 0) {
				mqMonitorPropertiesFilePath = commonFolderPath + "/" + MQConstants.PROPERTIES_FILE;
			}
			
		} else {
			feedback.info(kModule,"System property " + MQConstants.SYSTEM_PROPERTY_MQAGENTPROFILE + " value is " + mqMonitorPropertiesFilePath);
		}
		
		if(mqMonitorPropertiesFilePath != null){

			try {
				file = new FileInputStream(mqMonitorPropertiesFilePath);
				if(file == null){
					feedback.error(kModule,"Failed to load property file " + mqMonitorPropertiesFilePath + ". Make sure that it is available in the place.");
					return false;
				}else{

					feedback.debug(kModule,"Found property file " + mqMonitorPropertiesFilePath + ".");	
				}

				// load adds to the existing entries without clearing them. On reload, a key
				// deleted from the file keeps its old value.
				load(file);
				try {
					file.close();
				} catch (Exception e) {
				}
				return true;
			} catch (IOException e) {
				feedback.error(kModule,"Failed to load property file " + mqMonitorPropertiesFilePath + ". Make sure that it is available in the place.");
				feedback.debug(kModule,"Exception in loading property file",e);
				return false;
			}
		}else{

			feedback.debug(kModule,"System property " + MQConstants.SYSTEM_PROPERTY_MQAGENTPROFILE  + " or com.dorratra.introscope.agentProfile is not set. Make sure that the MQAgent property file path is provided.");
			return false;
		}

	}

	/**
	 * Looks for wily/IntroscopeAgent.profile relative to the working directory and loads that
	 * profile's entries into this object.
	 */
	private boolean wilyDirectorResourceFinder() {
		InputStream file = null;
		String mqMonitorPropertiesFilePath = null;
		//Read the agent profile from the wily directory.
		try {
			mqMonitorPropertiesFilePath = "wily/IntroscopeAgent.profile";
			File dir = new File("wily");  
    		File mqProperties = new File(dir,"IntroscopeAgent.profile");
			
			String absPath = mqProperties.getAbsolutePath();
			try {
				file = new FileInputStream(absPath);
				if(file == null){
					feedback.error(kModule,"Failed to load property file " + mqMonitorPropertiesFilePath + ". Make sure that it is available in the place.");
					return false;
				}else{

					feedback.debug(kModule,"Found property file " + mqMonitorPropertiesFilePath + ".");	
				}

				load(file);
				try {
					file.close();
				} catch (Exception e) {
				}
				return true;
			} catch (IOException e) {
				feedback.error(kModule,"Failed to load property file " + mqMonitorPropertiesFilePath + ". Make sure that it is available in the place.");
				return false;
			}
		} catch (Exception e) {
			return false;
		}
	}
	/**
	 * Tries to locate property file from the classpath of the application server the MQProperties is initialized in
	 * and load properties from there.
	 * @return true if property file is found. False otherwise
	 */
	private boolean systemResourceFinder() {
		InputStream file = null;
		String mqMonitorPropertiesFilePath = null;
		String introscopeAgentProfileFilePath = null;
		//get the location of the agent profile
		introscopeAgentProfileFilePath = System.getProperty("com.dorratra.introscope.agentResource");
		if(introscopeAgentProfileFilePath != null){		
			mqMonitorPropertiesFilePath = prepareMQMonitorPath(introscopeAgentProfileFilePath);
			
			try {
				file = this.getClass().getClassLoader().getResourceAsStream(mqMonitorPropertiesFilePath);
				if(file == null){ 
					file = ClassLoader.getSystemResourceAsStream(mqMonitorPropertiesFilePath);
				}
				if(file == null){
					feedback.error(kModule,"Failed to load property file " + mqMonitorPropertiesFilePath + ". Make sure that it is available in the classpath.");
					return false;
				}else{
					feedback.debug(kModule,"Found property file " + mqMonitorPropertiesFilePath + " in the classpath");	
				}
				
				load(file);

				try {
					file.close();
				} catch (Exception e) {
				}
				return true;
				
			} catch (IOException e) {
				feedback.error(kModule,"Failed to load property file " + mqMonitorPropertiesFilePath + ". Make sure that it is available in the classpath.");
				return false;
			}
		}else{
			feedback.debug(kModule,"Property com.dorratra.introscope.agentProfile is not set. Make sure that it is provided.");
		}
		// if we get here, it is apparent that initialization of properties did not succeed  
		return false; 
	}

	/**
	 * The file name is cut at whichever separator comes last, so both "/" and "\" paths work.
	 * Example: "/opt/agent/core/IntroscopeAgent.profile" gives
	 * "/opt/agent/core/../../common/MQAgent.properties". With no separator, lastIndex is -1 and
	 * the result is "../../common/MQAgent.properties".
	 */
	private String prepareMQMonitorPath(String introscopeAgentProfileFilePath) {
		String filePath;
		String mqMonitorPropertiesFilePath = null;

		int lastIndexForward = introscopeAgentProfileFilePath.lastIndexOf("/");
		int lastIndexBackward = introscopeAgentProfileFilePath.lastIndexOf("\\");
		int lastIndex = -1;
		if (lastIndexForward > lastIndexBackward)
			lastIndex = lastIndexForward;		
		else lastIndex = lastIndexBackward;
		
		filePath = introscopeAgentProfileFilePath.substring(0, lastIndex + 1);
		filePath += WILY_DIR_PATH;
		mqMonitorPropertiesFilePath = filePath + MQConstants.PROPERTIES_FILE;
		return mqMonitorPropertiesFilePath;
	}

	/**
	 * @return boolean indicating whether the file readings were a success or not
	 */
	public synchronized boolean reload() {
		MQProperties mqProperties = _instance;
		boolean loaded = mqProperties.fileResourceFinder();
		if (!loaded) {
			loaded = mqProperties.systemResourceFinder();
			if (!loaded) {
				loaded = mqProperties.wilyDirectorResourceFinder();
				if (!loaded) {
					feedback.error(kModule, "Failed to reload load property file " + MQConstants.PROPERTIES_FILE + ". ");
					return false;
				}
				_instance = mqProperties;
			} else {
				_instance = mqProperties;
			}
		} else {
			_instance = mqProperties;
		}		
		return true;
	}

	public static void main(String[] args) {
	}
}
