/* Stand-in for the APM agent's InvocationData (host class): one traced call as the agent hands it to its tracers (probe, object, arguments, per-call values). */
package com.dorratra.introscope.agent.trace;

import com.dorratra.introscope.agent.blame.ComponentTracer;
import com.dorratra.introscope.agent.blame.IBlameStack;

import java.util.HashMap;
import java.util.Map;

public class InvocationData
{
    private final ProbeInformation fProbeInformation;
    private final Object fInvocationObject;
    private final Object[] fParameters;
    private final Map<String, Object> fValues = new HashMap<String, Object>();
    private final Map<Integer, String> fComponentNames = new HashMap<Integer, String>();
    private long fWallClockStart;

    public InvocationData(ProbeIdentification probe, Object invocationObject, Object[] parameters)
    {
        fProbeInformation = new ProbeInformation(probe);
        fInvocationObject = invocationObject;
        fParameters = parameters;
    }

    public ProbeInformation getProbeInformation() { return fProbeInformation; }

    public Object getInvocationObject() { return fInvocationObject; }

    public boolean hasInvocationParametersAvailable() { return fParameters != null; }

    public int getInvocationParameterCount() { return fParameters == null ? 0 : fParameters.length; }

    public Object getInvocationParameterAsObject(int index) { return fParameters[index]; }

    public Object get(String key) { return fValues.get(key); }

    public void put(String key, Object value) { fValues.put(key, value); }

    public String getComponentNameAt(int tracerIndex) { return fComponentNames.get(Integer.valueOf(tracerIndex)); }

    public void setComponentNameAt(String component, int tracerIndex) { fComponentNames.put(Integer.valueOf(tracerIndex), component); }

    /** The calling thread's blame stack of the component tracer (made when create is true and a stack plug-in is registered). */
    public IBlameStack getStack(ComponentTracer componentTracer, boolean create) { return componentTracer.getBlameStack(create); }

    public void storeWallClockStartTime() { fWallClockStart = System.currentTimeMillis(); }

    public int getWallClockElapsedTimeAsInt() { return (int) (System.currentTimeMillis() - fWallClockStart); }
}
