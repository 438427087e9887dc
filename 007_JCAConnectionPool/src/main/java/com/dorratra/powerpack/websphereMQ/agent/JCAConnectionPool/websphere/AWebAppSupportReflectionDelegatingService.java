package com.dorratra.powerpack.websphereMQ.agent.JCAConnectionPool.websphere;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.service.IAgentService;

import java.util.Map;

/**
 * Registers a named delegate service by class name only after the subclass probe approves, so the
 * delegate class never loads where its dependencies are missing.
 */
public abstract class AWebAppSupportReflectionDelegatingService implements IAgentService 
{
	private final String fDelegateServiceName;
	private final String fDelegateClassName;
	private final ClassLoader fDelegateClassLoader;

	protected AWebAppSupportReflectionDelegatingService(final String delegateName,
													                            final String delegateClassName,
													                            final ClassLoader delegateClassLoader) 
	{
		fDelegateServiceName=delegateName;
		fDelegateClassName=delegateClassName;
		fDelegateClassLoader=delegateClassLoader;
	}

  /**
   * @return Returns the delegateServiceName.
   */
  private final String getDelegateServiceName() 
  {
      return fDelegateServiceName;
  }


  /**
   * @return Returns the delegateServiceClassName.
   */
  private final String getDelegateServiceClassName() 
  {
      return fDelegateClassName;
  }

  /**
   * @return Returns the delegateServiceClassLoader.
   */
  private final ClassLoader getDelegateServiceClassLoader() 
  {
      return fDelegateClassLoader;
  }

  /**
   * @see com.dorratra.introscope.agent.service.IAgentService#IAgentService_getServiceVersion()
   */
  public final int IAgentService_getServiceVersion() 
  {
      return 2;
  }

  /**
   * @see com.dorratra.introscope.agent.service.IAgentService#IAgentService_startService(com.dorratra.introscope.agent.IAgent,
   *      java.util.Map)
   */
  public final void IAgentService_startService(final IAgent agent, final Map parameters) throws Exception 
  {
	// Only register the delegate service if the environment allows it.
    if (environmentProbeAllowsDelegateLoad(agent)) 
    {
      // Any failure while waiting or registering goes to the subclass handler instead of failing
      // this service's start.
      try 
      {
      	// Wait before registering the delegate service.
		try 
		{
			// Fixed 5000 ms pause on the starting thread before registration; an interrupt ends
			// the wait early and registration still proceeds, with the interrupt flag cleared.
			Thread.sleep(5000);
		} catch (InterruptedException ie) 
		{
			// Blank.
		}
        // Register the delegate service with the Introscope Service Administrator.
        agent.IAgent_getServiceAdministrator().registerServiceSync(agent,
						                               getDelegateServiceName(), 
						                               getDelegateServiceClassName(), 
						                               getDelegateServiceClassLoader(),
						                               parameters);		      
      } 
      catch (Throwable t) 
      {
          handleInvocationException(agent, t);
      }
    }
  }

  /**
   * If this method returns false, then it is assumed that the loading of the delegate should not occur.
   * Any errors should result in an agent error report and a false return value.  The most likely
   * reason the method might do something other than return <i>true</i> would be the inability to
   * load a class.
   */
  private final boolean environmentProbeAllowsDelegateLoad(final IAgent agent) 
  {
      // Subclasses must return false rather than throw; an exception here is not caught by the
      // start method.
      return doShouldAttemptDelegateLoad(agent);
  }


  /**
   * A call that occurs if an error occurred while loading the delegate.
   */
  private final void handleInvocationException(final IAgent agent, final Throwable t) 
  {
      doHandleDelegateLoadException(agent, t);
  }

  /**
   * If this method returns false, then it is assumed that the loading of the delegate should not occur.
   * Any errors should result in an agent error report and a false return value.  The most likely
   * reason the method might do something other than return <i>true</i> would be the inability to
   * load a class.
   */
  protected abstract boolean doShouldAttemptDelegateLoad(final IAgent agent);


  /**
   * Handles an error raised while loading the delegate.
   */
  protected abstract void doHandleDelegateLoadException(final IAgent agent, final Throwable t);
}
