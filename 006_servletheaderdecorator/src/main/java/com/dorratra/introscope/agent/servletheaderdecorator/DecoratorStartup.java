/*
 * Agent service whose start registers the decorator backend feature factory with the component
 * tracer, so backends are tracked as blame stacks pop.
 */
package com.dorratra.introscope.agent.servletheaderdecorator;

import com.dorratra.introscope.agent.AgentShim;
import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.service.IAgentService;

import java.util.Map;

public final class DecoratorStartup implements IAgentService
{
  public int IAgentService_getServiceVersion()
  {
    return 2;
  }

  public void IAgentService_startService(IAgent agent, Map map)
    throws Exception
  {
      // The agent used comes from AgentShim, not from the agent argument.
      AgentShim.getAgent().IAgent_getComponentTracer().addFeatureFactory(
              new DecoratorBackendFeatureFactory());
  }


}
