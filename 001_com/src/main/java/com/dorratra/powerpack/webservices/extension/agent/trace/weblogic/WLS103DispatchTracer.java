/*
 * Places the dispatcher's class name in a handler's cache for the length of a dispatch call.
 * startTrace gets a class loader for the traced dispatcher from WSMUtils.setClassLoader and loads
 * the WLS103ModifyHandler class through it. It keeps that class in the invocation data and calls
 * its static set with a fixed key and the dispatcher class name. finishTrace takes the class back
 * from the invocation data, loading it through the dispatcher's own class loader if it is absent,
 * and calls its static clear. All exceptions are logged and swallowed.
 */
package com.dorratra.powerpack.webservices.extension.agent.trace.weblogic;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.ProbeIdentification;
import com.dorratra.powerpack.webservices.WSMUtils;
import com.dorratra.powerpack.webservices.extension.agent.trace.AWSTracer;
import com.dorratra.util.properties.AttributeListing;

public class WLS103DispatchTracer extends AWSTracer {

    public WLS103DispatchTracer(IAgent agent, AttributeListing attributeListing, ProbeIdentification probeIdentification, Object sample) {
        super(agent, attributeListing, probeIdentification, sample);
    }

    public void ITracer_startTrace(int index, InvocationData invocationData) {
        try {
            Object dispatcher = invocationData.getInvocationObject();
            if (dispatcher != null) {
                WSMUtils.getLogger().debug("WLS103DispatchTracer: startTrace:" + dispatcher.getClass().getName());
            } else {
                WSMUtils.getLogger().debug("WLS103DispatchTracer: dispatcher is null");
            }
            ClassLoader wsdmClassLoader = WSMUtils.setClassLoader(dispatcher, getAgent());
            if (wsdmClassLoader != null) {
                // The handler class is kept in the invocation data so that finishTrace clears the
                // same class that set was called on.
                Class WLS103ModifyHandler = wsdmClassLoader.loadClass("com.dorratra.powerpack.webservices.extension.agent.trace.substituteresult.weblogic.WLS103ModifyHandler");
                invocationData.put("com.dorratra.powerpack.webservices.extension.agent.trace.substituteresult.weblogic.WLS103ModifyHandler", WLS103ModifyHandler);
                // set data in cache
                WSMUtils.invokeMethodOnClass(WLS103ModifyHandler, "set", new Class[]{Object.class, Object.class}, new Object[]{"com.dorratra.powerpack.webservices.WLS103Dispatcher", dispatcher.getClass().getName()});
                WSMUtils.getLogger().debug("WLS103DispatchTracer: set data in cache");
            } else {
                WSMUtils.getLogger().error("In WLS103DispatchTracer ITracer_startTrace wsdmClassLoader == null");
            }
        } catch (Exception bomb) {
            WSMUtils.getLogger().error("WLS103DispatchTracer exception " + WSMUtils.dumpStackTrace(bomb));
        }
    }

    public void ITracer_finishTrace(int index, InvocationData invocationData) {
        try {
            Class WLS103ModifyHandler = (Class) invocationData.get("com.dorratra.powerpack.webservices.extension.agent.trace.substituteresult.weblogic.WLS103ModifyHandler");
            // Reached when startTrace stored nothing, for example when its loader was null or it
            // threw before the put.
            if (WLS103ModifyHandler == null) {
                Object dispatcher = invocationData.getInvocationObject();
                WSMUtils.getLogger().debug("WLS103DispatchTracer: finishTrace:" + dispatcher.getClass().getName());
                // This fallback uses the dispatcher's own loader, which can be a different loader
                // from the one startTrace used, and throws for a null dispatcher.
                WLS103ModifyHandler = dispatcher.getClass().getClassLoader().loadClass("com.dorratra.powerpack.webservices.extension.agent.trace.substituteresult.weblogic.WLS103ModifyHandler");
            }
            // clear data in cache
            WSMUtils.invokeMethodOnClass(WLS103ModifyHandler, "clear");
            WSMUtils.getLogger().debug("WLS103DispatchTracer: cleared data in cache");
        } catch (Exception bomb) {
            WSMUtils.getLogger().error("WLS103DispatchTracer exception " + WSMUtils.dumpStackTrace(bomb));
        }
    }
}
