/* Stand-in for the APM agent's trace controller for extensions (host class): registers blame-stack plug-ins by plug-in type and hands them to the component tracer. */
package com.dorratra.introscope.agent.transactiontrace;

import com.dorratra.introscope.agent.blame.ComponentTracer;
import com.dorratra.introscope.agent.blame.IBlameStack;

import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class ExtensionsTraceController
{
    private final ComponentTracer fComponentTracer;
    private final Map<String, Callable<IBlameStack>> fPlugins = new ConcurrentHashMap<String, Callable<IBlameStack>>();
    private final List<String> fRegistrations = new CopyOnWriteArrayList<String>();

    public ExtensionsTraceController(ComponentTracer componentTracer)
    {
        fComponentTracer = componentTracer;
    }

    /** The agent found a blame-stack plug-in of this type in an extension. */
    public void addBlameStackPlugin(String pluginType, Callable<IBlameStack> maker)
    {
        fPlugins.put(pluginType, maker);
    }

    /** Makes the plug-in of this type (if one was found) the maker of the threads' blame stacks. */
    public void registerBlameStackWithPluginType(String pluginType)
    {
        fRegistrations.add(pluginType);
        Callable<IBlameStack> maker = fPlugins.get(pluginType);
        if (maker != null)
        {
            fComponentTracer.setBlameStackMaker(maker);
        }
    }

    /** The plug-in types registered so far, one entry per registration. */
    public List<String> getRegistrations()
    {
        return fRegistrations;
    }
}
