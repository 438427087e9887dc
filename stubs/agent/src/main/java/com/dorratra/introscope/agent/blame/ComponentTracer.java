/* Stand-in for the APM agent's ComponentTracer (host class): keeps each thread's blame stack (from the registered stack plug-in) and cross-process data. */
package com.dorratra.introscope.agent.blame;

import com.dorratra.introscope.agent.blamestackfeature.BlameStackFeatureBlameStack;
import com.dorratra.introscope.agent.blamestackfeature.IBlameStackFeatureFactory;
import com.dorratra.introscope.agent.probe.net.DefaultBackendFeatureFactory;
import com.dorratra.introscope.agent.transactiontrace.SharedCrossProcessData;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Callable;

public class ComponentTracer
{
    private volatile Callable<IBlameStack> fStackMaker;
    private final ThreadLocal<IBlameStack> fStack = new ThreadLocal<IBlameStack>();
    private final ThreadLocal<SharedCrossProcessData> fCrossProcessData = new ThreadLocal<SharedCrossProcessData>()
    {
        protected SharedCrossProcessData initialValue()
        {
            return new SharedCrossProcessData();
        }
    };

    private final List<IBlameStackFeatureFactory> fFeatureFactories = new CopyOnWriteArrayList<IBlameStackFeatureFactory>();
    private final ThreadLocal<BlameStackFeatureBlameStack> fFeatureStack = new ThreadLocal<BlameStackFeatureBlameStack>();
    private final ThreadLocal<Map<String, String>> fRootParameters = new ThreadLocal<Map<String, String>>()
    {
        protected Map<String, String> initialValue()
        {
            return new HashMap<String, String>();
        }
    };

    /** Feature factories give each new thread's component stack a feature (after the agent's own backend feature). */
    public void addFeatureFactory(IBlameStackFeatureFactory factory)
    {
        fFeatureFactories.add(factory);
    }

    private BlameStackFeatureBlameStack featureStack()
    {
        BlameStackFeatureBlameStack stack = fFeatureStack.get();
        if (stack == null)
        {
            stack = new BlameStackFeatureBlameStack();
            stack.addFeature(new DefaultBackendFeatureFactory().newFeature(stack));
            for (IBlameStackFeatureFactory factory : fFeatureFactories)
            {
                stack.addFeature(factory.newFeature(stack));
            }
            fFeatureStack.set(stack);
        }
        return stack;
    }

    /** A blamed component starts on this thread (pushed on its component stack). */
    public void addComponent(String component)
    {
        featureStack().push(component);
    }

    /** The thread's top component ends (popped from its component stack); an emptied stack ends the transaction. */
    public void removeComponent(String component)
    {
        BlameStackFeatureBlameStack stack = featureStack();
        stack.pop();
        if (stack.isEmpty())
        {
            fRootParameters.remove();
        }
    }

    /** A parameter of the whole transaction: kept for the thread and handed to its blame stack, if any. */
    public void addRootParameter(IBlameStack stack, String key, String value)
    {
        fRootParameters.get().put(key, value);
        if (stack != null)
        {
            stack.addRootParameter(key, value);
        }
    }

    /** The thread's root parameters of the running transaction. */
    public Map<String, String> getRootParameters()
    {
        return new HashMap<String, String>(fRootParameters.get());
    }

    /** The agent sets how new blame stacks are made (from a registered stack plug-in). */
    public void setBlameStackMaker(Callable<IBlameStack> maker)
    {
        fStackMaker = maker;
        fStack.remove();
    }

    /** The calling thread's blame stack; made now when create is true and none exists yet. */
    public IBlameStack getBlameStack(boolean create)
    {
        IBlameStack stack = fStack.get();
        if (stack == null && create && fStackMaker != null)
        {
            try
            {
                stack = fStackMaker.call();
            }
            catch (Exception e)
            {
                throw new IllegalStateException("blame stack plug-in failed", e);
            }
            fStack.set(stack);
        }
        return stack;
    }

    private volatile boolean fTracePropagated;
    private final ThreadLocal<java.util.Map<String, String>> fExtraParameters = new ThreadLocal<java.util.Map<String, String>>()
    {
        protected java.util.Map<String, String> initialValue()
        {
            return new java.util.LinkedHashMap<String, String>();
        }
    };

    /** Whether the current trace goes on to other processes (true while the server traces transactions). */
    public boolean shouldCurrentTraceBePropagated() { return fTracePropagated; }

    public void setCurrentTracePropagated(boolean propagated) { fTracePropagated = propagated; }

    /** Adds a parameter to the calling thread's current transaction trace. */
    public void addExtraParameter(String name, String value) { fExtraParameters.get().put(name, value); }

    /** The calling thread's trace parameters so far. */
    public java.util.Map<String, String> getExtraParameters() { return new java.util.LinkedHashMap<String, String>(fExtraParameters.get()); }

    /** The calling thread starts a new transaction trace. */
    public void clearExtraParameters() { fExtraParameters.get().clear(); }

    /** The calling thread's cross-process data. */
    public SharedCrossProcessData getCrossProcessDataCache()
    {
        return fCrossProcessData.get();
    }

    public void addMapComponent(IBlameStack stack, IStackType type, String component, HashMap params)
    {
        if (stack != null)
        {
            stack.addMapComponent(type, component, params);
        }
    }

    public void removeMapComponent(IBlameStack stack, IStackType type, String component)
    {
        if (stack != null)
        {
            stack.removeMapComponent(type, component);
            if (stack.IBlameStack_isEmpty())
            {
                // the outermost component finished: the transaction is over
                stack.IBlameStack_tearDown();
                fCrossProcessData.remove();
            }
        }
    }

    private final ThreadLocal<Integer> fBoundaryErrors = new ThreadLocal<Integer>();
    private final Map<String, Integer> fPropagateFlags = new java.util.concurrent.ConcurrentHashMap<String, Integer>();

    /** An error was seen at the thread's front boundary; counted per thread. */
    public void noteBoundaryError()
    {
        Integer count = fBoundaryErrors.get();
        fBoundaryErrors.set(Integer.valueOf(count == null ? 1 : count.intValue() + 1));
    }

    /** The components of the calling thread's component stack, the given one on top. */
    public com.dorratra.introscope.stat.blame.BlameStackSnapshot getSnapshot(String component)
    {
        java.util.List<String> components = new java.util.ArrayList<String>(featureStack().getComponents());
        components.add(component);
        return new com.dorratra.introscope.stat.blame.BlameStackSnapshot(components.toArray(new String[0]));
    }

    public void addComponent(String component, com.dorratra.introscope.agent.trace.InvocationData data)
    {
        addComponent(component);
    }

    public void setComponentMetricPropagateFlag(String component, int flag)
    {
        fPropagateFlags.put(component, Integer.valueOf(flag));
    }

    public Integer getComponentMetricPropagateFlag(String component)
    {
        return fPropagateFlags.get(component);
    }
}
