/*
 * Publishes an agent's configuration as a message service. On activation it takes the agent from
 * the bean descriptor, starts a profile-writer thread guarded by a file lock manager, and
 * registers the service under "host|process|name" for the Workstation and Server roles. Reads go
 * straight to the agent's indexed properties or configuration manager, while a change is wrapped
 * in a one-entry map and handed to the profile writer. When the agent's negotiated name changes,
 * the old service is destroyed and a new one is registered under the new name.
 */
package com.ca.apm.agentmgr.agent;

import com.ca.apm.agentmgr.common.AgentMgrPropertyListener;
import com.ca.apm.agentmgr.common.IAgentPropertyService;
import com.ca.apm.agentmgr.core.result.PropertyAgentMgrResult;
import com.dorratra.introscope.agent.IAgent;
import com.dorratra.isengard.container.beans.AIsengardBean;
import com.dorratra.isengard.messageprimitives.ConnectionException;
import com.dorratra.util.INameChangeListener;
import com.dorratra.util.feedback.IModuleFeedbackChannel;
import com.dorratra.util.feedback.Module;
import com.dorratra.util.properties.hot.ConfigurationManager;
import com.dorratra.util.properties.hot.PositiveIntegerConfigurationProperty;
import com.dorratra.util.properties.hot.PositiveLongConfigurationProperty;
import com.dorratra.util.properties.lockable.ILockableProfileWriter;
import com.dorratra.util.properties.lockable.IPropertyChangeEventNotifier;
import com.dorratra.util.properties.lockable.LockableFileManager;
import com.dorratra.util.properties.lockable.ProfileWriter;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

public class AgentPropertyServiceBean extends AIsengardBean implements IAgentPropertyService
{

  private IAgent                       fAgent;
  private IModuleFeedbackChannel       fFeedback;
  // a string for host, process and agent.
  private String                       fAgentHost;
  private String                       fAgentProcess;
  /**
   * Set by registerBean to host, process and name joined with "|". It is cleared to null when
   * re-registration fails.
   */
  private String                       fQualifiedAgentName;
  private AgentMgrPropertyListener     fPropertyChangeListener;
  /**
   * Set during activate or replaced through setProfileWriter. While it is null, changeProperty
   * passes nothing on.
   */
  private ILockableProfileWriter fProfileWriter = null;
  private final Module kModule = new Module("Agent Manger Property Service");
  
  @Override
  public void activate() throws Exception
  {
    fAgent = (IAgent) getBeanDescriptor().getInstanceData();
    fFeedback = getFeedbackChannel();
    fFeedback.info("Activated Agent Propertty Service bean.");
    
    // Index 0 is the host, 1 the process and 2 the agent name. Only host and process are kept in
    // fields, because the name can later change.
    String[] hostProcessAgent = fAgent.IAgent_getHostProcessAgentTriplet();
    fAgentHost = hostProcessAgent[0];
    fAgentProcess = hostProcessAgent[1];
    String name = hostProcessAgent[2];
    // Add an agent property change listener.
    fPropertyChangeListener = new AgentMgrPropertyListener(getFeedbackChannel(), kModule, getPostOffice());
    // The profile writer is built before the service is registered, so a changeProperty call
    // arriving after registration already has a writer to use.
    initializeProfileLockManager(new LockableFileManager(new File(fAgent.IAgent_getConfigurationResource().IResource_getLocation())), fPropertyChangeListener);
    // Add an INameChangeListener.
    fAgent.IAgent_addNegotiatedNameChangeListener(createChangeListener());
    // For example, host "h", process "p" and name "a" give the service name "h|p|a".
    registerBean(fAgentHost, fAgentProcess, name);
  }
  
  @Override
  public void passivate()
  {
    // Both fields stay null if activate failed before creating them, so each is checked
    // separately.
    if( fPropertyChangeListener != null )
      fPropertyChangeListener.teardownListener();
    if(fProfileWriter != null)
      fProfileWriter.shutdown();
  }

  protected Class getServiceClass()
  {
    return IAgentPropertyService.class;
  }
  
  // Agent name change handling
  private INameChangeListener createChangeListener()
  {
    return  new INameChangeListener()
    {
      public void INameChangeListener_nameChanged(String newName)
      {
        // Destroy and create a new IAgentPropertyService message service.
        try
        {
          // The name is null only if a previous re-registration failed and cleared it. In that
          // case no stale service is destroyed and only the new registration runs.
          if(fQualifiedAgentName != null)
          {
            destroyMessageService(IAgentPropertyService.class, fQualifiedAgentName);
          }
          registerBean(fAgentHost, fAgentProcess, newName);
        }
        catch(Exception e)
        {
          fAgent.IAgent_getModuleFeedback().error("Failed to re-register IAgentPropertyService on Agent name change event.");
          // Clearing the name means the next name change skips the destroy step for a service
          // whose registration failed.
          fQualifiedAgentName = null;
        }
      }
    };
  }

  private void registerBean(String host, String process, String name) throws Exception
  {
    
    
    fQualifiedAgentName = host+"|"+process+"|"+name;
    // This runs on every registration, including each re-registration after a name change.
    getPostOffice().getPostOfficeHub().registerClassLoader(IAgentPropertyService.class.getClassLoader(), "AgentPropertyService");
    createMessageService2(IAgentPropertyService.class, fQualifiedAgentName, new String[] { "Workstation", "Server" });
    getFeedbackChannel().info("Registering IIAgentPropertyService for new agent name : "+ fQualifiedAgentName);
      
  }
       
  public Map getProperties() throws ConnectionException
  {
    fFeedback.debug("Got a request to get Agent properties");
    return fAgent.IAgent_getIndexedProperties();
  }

  public String getProperty(String property)
      throws ConnectionException
  {
    fFeedback.debug("Got a request to get Agent property [" + property + "]");
    ConfigurationManager configMgr = fAgent.IAgent_getConfigurationManager();
    return configMgr.getProperty(property);
  }
       /*
   *(non-Javadoc)
   *
   * @see com.ca.apm.agentmgr.common.IAgentPropertyService#changeProperty(java.lang.String, java.lang.String)
   */
  public PropertyAgentMgrResult changeProperty(String propertyName, String newPropertyValue)
      throws ConnectionException {
    // The writer receives a single-entry map, for example {"x" -> "5"}, and passes the change on
    // to the notifier given at construction.
    fFeedback.debug("Got a request to change Agent property: " + propertyName);

    if(fProfileWriter != null)
    {
      Map changedProperties = new HashMap();
      changedProperties.put(propertyName,newPropertyValue);
      fProfileWriter.profileChanged(changedProperties);
    }
    return null;
  }
 
  public void setProfileWriter(ILockableProfileWriter profileWriter){ 
    fProfileWriter = profileWriter;
  }
  
   /**
    * Registers two configuration properties, the retry interval defaulting to 100 and the retry
    * count defaulting to 100, and attaches both to the lock manager. With the defaults, a profile
    * lock is tried at most 100 times, 100 interval units apart.
    */
   private void initializeProfileLockManager(LockableFileManager manager, IPropertyChangeEventNotifier notifier) {
    // Register the locking parameters and apply them to the lock manager.
    PositiveLongConfigurationProperty prop = new PositiveLongConfigurationProperty(
      "introscope.agent.profile.lock.retry.interval", 100L, "Interval between locking attempts for profile",
      fFeedback, kModule, fAgent.IAgent_getStringLocalizer()) {};
    // The second argument to add is true for both properties, and each property object is then
    // passed to the lock manager.
    fAgent.IAgent_getConfigurationManager().add(prop, true);
    manager.setLockRetryIntervalProperty(prop);
    PositiveIntegerConfigurationProperty nprop = new PositiveIntegerConfigurationProperty(
      "introscope.agent.profile.number.lock.retries", 100, "Maximum number of lock retry attempts for profile",
      fFeedback, kModule, fAgent.IAgent_getStringLocalizer()) {};
    fAgent.IAgent_getConfigurationManager().add(nprop, true);
    manager.setNumberLockRetriesProperty(nprop);
    // The writer reports changes through the notifier, which here is the property change listener
    // created in activate.
    ProfileWriter profileWriter = new ProfileWriter(manager, notifier);
    Thread profileWriteSpooler = fAgent.IAgent_getAgentThreadFactory().IThreadFactory_createNewThread("ProfileWriterSpooler",
      profileWriter);
    // The writer runs on its own agent thread named "ProfileWriterSpooler", and that thread stays
    // alive until passivate shuts the writer down.
    profileWriteSpooler.start();
    
    // The field is assigned only after the thread has started, so passivate's shutdown reaches a
    // writer that is already running.
    fProfileWriter = profileWriter;
  }

  
}
