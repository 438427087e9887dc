/* Stand-in for the APM agent's InvocationData (host class): one traced call as the agent hands it to its tracers (probe, object, arguments, per-call values). */
package com.dorratra.introscope.agent.trace;

import com.dorratra.introscope.agent.blame.ComponentTracer;
import com.dorratra.introscope.agent.blame.IBlameStack;

import java.util.HashMap;
import java.util.Map;

public class InvocationData implements IStackElement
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

    private Object fReturnValue;

    public Object getInvocationReturnValueAsObject() { return fReturnValue; }

    /** The agent records the traced call's return value before finishing its tracers. */
    public void setInvocationReturnValue(Object returnValue) { fReturnValue = returnValue; }

    private Throwable fThrownException;
    private IInvocationDataParameterCallback fParameterCallback;
    private final Map<Integer, Object> fStartCursors = new HashMap<Integer, Object>();

    public boolean hasInvocationThrownException() { return fThrownException != null; }

    public Throwable getInvocationThrownException() { return fThrownException; }

    /** The traced method threw this. */
    public void setInvocationThrownException(Throwable thrown) { fThrownException = thrown; }

    public void setParameterCallback(IInvocationDataParameterCallback callback) { fParameterCallback = callback; }

    public boolean isParameterCallbackInitialized() { return fParameterCallback != null; }

    /** The agent's view of the thread's call stack at this call; this stand-in keeps no other calls, so this call is its top. */
    public IVirtualCursor getVirtualCursor()
    {
        return new IVirtualCursor()
        {
            public IStackElement getTopOfStack() { return InvocationData.this; }
        };
    }

    public interface IVirtualCursor
    {
        IStackElement getTopOfStack();
    }

    private int fErrorCount;

    /** Counts an error reported for this call. */
    public void incrementErrorMetric() { fErrorCount++; }

    /** Trace parameter values are cut to this many characters. */
    public static final int kMaxParameterLength = 4096;

    public static String limitSize(String value)
    {
        return value == null || value.length() <= kMaxParameterLength ? value : value.substring(0, kMaxParameterLength);
    }

    /** The parameters the registered callback adds, as the agent gathers them when the trace is written. */
    public Map<String, String> getCallbackParameters()
    {
        Map<String, String> parameters = new java.util.LinkedHashMap<String, String>();
        if (fParameterCallback != null)
        {
            fParameterCallback.IInvocationDataParameterCallback_addParameters(this, parameters);
        }
        return parameters;
    }

    public Object getStartCursorAt(int tracerIndex) { return fStartCursors.get(Integer.valueOf(tracerIndex)); }

    public void setStartCursorAt(Object cursor, int tracerIndex) { fStartCursors.put(Integer.valueOf(tracerIndex), cursor); }

    public Object get(String key) { return fValues.get(key); }

    public void put(String key, Object value) { fValues.put(key, value); }

    public String getComponentNameAt(int tracerIndex) { return fComponentNames.get(Integer.valueOf(tracerIndex)); }

    /** The call's component name: the one set by its first tracer that set one. */
    public String getComponentName()
    {
        return fComponentNames.isEmpty() ? null : fComponentNames.get(java.util.Collections.min(fComponentNames.keySet()));
    }

    public void setComponentNameAt(String component, int tracerIndex) { fComponentNames.put(Integer.valueOf(tracerIndex), component); }

    /** The calling thread's blame stack of the component tracer (made when create is true and a stack plug-in is registered). */
    public IBlameStack getStack(ComponentTracer componentTracer, boolean create) { return componentTracer.getBlameStack(create); }

    public void storeWallClockStartTime() { fWallClockStart = System.currentTimeMillis(); }

    public int getWallClockElapsedTimeAsInt() { return (int) (System.currentTimeMillis() - fWallClockStart); }
}
