package com.ca.apm.agentmgr.agent;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.connection.ConnectedServer;
import com.dorratra.introscope.agent.connection.IServerConnectionNotification;
import com.dorratra.introscope.agent.connection.IsengardServerConnectionManager;
import com.dorratra.introscope.agent.service.IAgentService;
import com.dorratra.isengard.container.BeanActivationException;
import com.dorratra.util.feedback.IModuleFeedbackChannel;
import com.dorratra.util.heartbeat.IRegisteredBehavior;
import com.dorratra.util.heartbeat.ITimestampedRunnable;

import java.util.Map;

public class RegisterAgentPropertyService implements IAgentService
{
  /**
   * Stores a reference to the singleton agent instance.
   */
  private IAgent                 fAgent;

  /**
   * Stores a reference to the feedback channel for this class.
   */
  private IModuleFeedbackChannel fFeedback;
  private IRegisteredBehavior    fBehaviorHandle;
  protected static boolean       fHasInitialized      = false;

  /**
   * property used to decide if this feature needs to be turned ON.
   */
  private static final String kAgentPropertyServiceEnabled = "introscope.agent.remoteagentconfiguration.enable";

  /**
   * asks for the current version number of the API.
   * 
   * @return an integer representing the current API version number
   */
  public int IAgentService_getServiceVersion()
  {
    return 2;
  }

  /**
   * Starts the service with an agent reference and a map of parameters.
   * 
   * @param agent
   *          a reference to the agent
   * @param parameterMap
   *          a map of parameters that can be used by the service to start up properly.
   * @throws Exception
   *           it throws an exception if there is a problem with the start up of the service.
   */
  public void IAgentService_startService(IAgent agent, Map parameterMap) throws Exception
  {
    fAgent = agent;
    fFeedback = agent.IAgent_getModuleFeedback();
    if(agent.IAgent_getIndexedProperties().getBooleanProperty(kAgentPropertyServiceEnabled, false))
      fBehaviorHandle = agent.IAgent_getCommonHeartbeat().addBehavior(new WaitForConnectionRunnable(), "WaitForConnectionRunnable", true, 1000, false);
  }

  private class WaitForConnectionRunnable implements ITimestampedRunnable
  {

    /**
     * This method checks if the isengard connection manager object has been instantiated and also if its connected to
     * an EM. If yes then adds a connection observer that registers the property service bean when the connection
     * comes up.
     * 
     * @param nowInMillis
     *          a timestamp of when the start of the execution occurred
     */
    public void ITimestampedRunnable_execute(long nowInMillis)
    {
      IsengardServerConnectionManager serverConnection = fAgent.IAgent_getIsengardServerConnection();

      // check is server connection is up
      if(serverConnection != null && serverConnection.getConnectedServer() != null)
      {
        // The static flag keeps the observer from being added more than once across all instances
        // of this service in the class loader.
        if(serverConnection.getConnectedServer().isConnected() && !fHasInitialized)
        {
          serverConnection.addConnectionObserver(new IServerConnectionNotification()
          {
            public void connectionUp()
            {
              // The connection manager is fetched again when the connection comes up rather than
              // reusing the captured reference.
              registerBean(fAgent.IAgent_getIsengardServerConnection(), fAgent);
            }

            /**
             * 
             * {@inheritDoc}
             * 
             * @see IServerConnectionNotification#connectionDown()
             */
            public void connectionDown()
            {
              // specifically nothing to do
            }
          });
          // Set right after the observer is added, so registration itself happens later, only when
          // connectionUp fires.
          fHasInitialized = true;
        }
      }

      // clean up registered behaviors
      if(fHasInitialized && fBehaviorHandle != null)
      {
        fBehaviorHandle.close();
      }

    }

    /**
     * Register the AgentPropertyServiceBean with the connected server object. If registration fails, an error is
     * logged.
     * 
     * @param serverConnection connection manager of the EM to register bean at
     * @param agent agent reference, this is passed to the bean constructor.
     */
    private void registerBean(IsengardServerConnectionManager serverConnection, IAgent agent)
    {
      fFeedback.info("Registering AgentCommandServiceBean bean");
      ConnectedServer server = serverConnection.getConnectedServer();
      // The connection may drop between the notification and this call; then registration is
      // skipped without any log of failure.
      if(null == server)
        return;
      try
      {
        server.addBean(AgentPropertyServiceBean.class, agent);
        fFeedback.info("Successfuly Registering AgentPropertyServiceBean bean at agent " + agent.IAgent_getName());
      }
      catch(BeanActivationException e)
      {
        fFeedback.error("Unable to register AgentPropertyServiceBean bean");
        fFeedback.verbose(e);
      }
    }

  }
}
