/* Stand-in for the APM agent's ServiceAdministrator (host class): starts services by instance or class name and keeps them, with their parameters, by name. */
package com.dorratra.introscope.agent.service;

import com.dorratra.introscope.agent.IAgent;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class ServiceAdministrator
{
    private final Map<String, IAgentService> fServices = new LinkedHashMap<String, IAgentService>();
    private final Map<String, Map> fParameters = new LinkedHashMap<String, Map>();
    private final List<Thread> fStarters = new ArrayList<Thread>();

    /** Starts the service on a thread of its own; a failure is reported to the agent's log. */
    public void registerServiceAsync(final IAgent agent, final String name, final IAgentService service, final Map parameters)
    {
        Thread starter = new Thread(new Runnable()
        {
            public void run()
            {
                try
                {
                    start(agent, name, service, parameters);
                }
                catch (Exception e)
                {
                    agent.IAgent_getModuleFeedback().error("Service " + name + " failed to start", e);
                }
            }
        }, "Service " + name);
        starter.setDaemon(true);
        synchronized (fStarters)
        {
            fStarters.add(starter);
        }
        starter.start();
    }

    /** Loads the service class from the class loader, makes it and starts it on this thread. */
    public void registerServiceSync(IAgent agent, String name, String className, ClassLoader loader, Map parameters) throws Exception
    {
        start(agent, name, (IAgentService) Class.forName(className, true, loader).getDeclaredConstructor().newInstance(), parameters);
    }

    private void start(IAgent agent, String name, IAgentService service, Map parameters) throws Exception
    {
        synchronized (this)
        {
            fServices.put(name, service);
            fParameters.put(name, parameters);
        }
        service.IAgentService_startService(agent, parameters);
        agent.IAgent_getModuleFeedback().info("Started service " + name + ": " + service.getClass().getName());
    }

    /** Waits until every service started asynchronously so far has returned from its start. */
    public void waitForAsyncStarts() throws InterruptedException
    {
        List<Thread> starters;
        synchronized (fStarters)
        {
            starters = new ArrayList<Thread>(fStarters);
        }
        for (Thread starter : starters)
        {
            starter.join();
        }
    }

    public synchronized IAgentService getService(String name)
    {
        return fServices.get(name);
    }

    public synchronized Map getServiceParameters(String name)
    {
        return fParameters.get(name);
    }
}
