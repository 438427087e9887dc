/* Stand-in for the APM agent's ComponentTracer (host class): keeps each thread's blame stack (from the registered stack plug-in) and cross-process data. */
package com.dorratra.introscope.agent.blame;

import com.dorratra.introscope.agent.transactiontrace.SharedCrossProcessData;

import java.util.HashMap;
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
}
