package com.dorratra.powerpack.webservices.extension.agent.trace.substituteresult;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.ProbeIdentification;
import com.dorratra.powerpack.webservices.WSMUtils;
import com.dorratra.powerpack.webservices.extension.agent.trace.AWSTracer;
import com.dorratra.util.properties.AttributeListing;

/**
 * Tells a handler-chain modifier which host object is building the chain, as WLS103DispatchTracer
 * does for WebLogic 10.3: while the traced method runs, the modifier named by the "modifyhandler"
 * parameter holds the class name of the traced object under the "key" parameter, in its
 * thread-local cache; the finish removes that key (clears the cache where the modifier has no
 * remove). For WebLogic 9 the traced object is the
 * dispatcher (key com.dorratra.powerpack.webservices.WLS9Dispatcher of WLS9ModifyHandler); for
 * WebSphere the engine (key com.dorratra.powerpack.webservices.WASEngine) and the deployment
 * item whose chain is built (key com.dorratra.powerpack.webservices.WASTargettedChain) of
 * WASModifyHandler.
 */
public class HandlerChainTargetTracer extends AWSTracer {

    private static final String kModifyHandlerParameter = "modifyhandler";
    private static final String kKeyParameter = "key";

    public HandlerChainTargetTracer(IAgent agent, AttributeListing attributeListing, ProbeIdentification probeIdentification, Object sample) {
        super(agent, attributeListing, probeIdentification, sample);
    }

    public void ITracer_startTrace(int index, InvocationData invocationData) {
        try {
            Object target = invocationData.getInvocationObject();
            // the modifier is loaded as the substitute handlers load it, so both use one cache
            ClassLoader wsdmClassLoader = WSMUtils.setClassLoader(target, getAgent());
            // The class name comes from the "modifyhandler" parameter. If it is missing or cannot
            // be loaded, the call throws and the error is only logged, and nothing is stored for
            // the finish.
            Class modifyHandler = wsdmClassLoader.loadClass(getParameter(kModifyHandlerParameter));
            // Kept on this invocation so the finish works on the same class without loading it
            // again.
            invocationData.put(kModifyHandlerParameter, modifyHandler);
            // Calls the static set(Object, Object) by reflection. The value stored is the traced
            // object's class name, not the object itself.
            WSMUtils.invokeMethodOnClass(modifyHandler, "set", new Class[]{Object.class, Object.class}, new Object[]{getParameter(kKeyParameter), target.getClass().getName()});
            WSMUtils.getLogger().debug("HandlerChainTargetTracer: set " + getParameter(kKeyParameter) + "=" + target.getClass().getName());
        } catch (Exception bomb) {
            WSMUtils.getLogger().error("HandlerChainTargetTracer exception " + WSMUtils.dumpStackTrace(bomb));
        }
    }

    public void ITracer_finishTrace(int index, InvocationData invocationData) {
        try {
            // Null when the start failed before storing the class; nothing is removed then.
            Class modifyHandler = (Class) invocationData.get(kModifyHandlerParameter);
            if (modifyHandler != null) {
                try {
                    WSMUtils.invokeMethodOnClass(modifyHandler, "remove", new Class[]{Object.class}, new Object[]{getParameter(kKeyParameter)});
                } catch (NoSuchMethodException noRemove) {
                    WSMUtils.invokeMethodOnClass(modifyHandler, "clear");
                }
            }
        } catch (Exception bomb) {
            WSMUtils.getLogger().error("HandlerChainTargetTracer exception " + WSMUtils.dumpStackTrace(bomb));
        }
    }
}
