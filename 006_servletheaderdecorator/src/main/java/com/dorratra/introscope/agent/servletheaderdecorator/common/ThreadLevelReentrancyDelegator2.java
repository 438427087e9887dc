/*
 * Filters reentrant tracing per thread and per name parameter, rather than per factory instance. A
 * static ThreadLocal map from getNameParameter() to a MutableInteger count is shared by every
 * instance of this class, so factories with the same name parameter on the same thread share one
 * count. allocateTracer forwards to the delegate when no count exists or the count is 0, and
 * raises the count in either case. releaseTracer lowers the count and forwards to the delegate
 * only when it drops from 1. If the delegate cannot be built from the "delegatetracer" parameter,
 * the factory hands out null tracers and neutral defaults.
 */
package com.dorratra.introscope.agent.servletheaderdecorator.common;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.trace.ATracerFactory;
import com.dorratra.introscope.agent.trace.ITracer;
import com.dorratra.introscope.agent.trace.ITracerFactory;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.ProbeIdentification;
import com.dorratra.introscope.agent.trace.ReentrancyLevel;
import com.dorratra.util.properties.AttributeListing;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.HashMap;

public final class ThreadLevelReentrancyDelegator2 extends ATracerFactory
{
    /**
     * Returns the same name as ThreadLevelReentrancyDelegator, so log and exception messages from
     * both classes carry the same prefix.
     */
    public static String getTracerName()
    {
        return "ThreadLevelReentrancyDelegator";
    }
    
    // per-thread nesting count, keyed by the unformatted metric name
    private static ThreadLocal g_seenMetrics = new ThreadLocal()
    {
        @Override
        public Object initialValue()
        {
        	// Each thread gets its own map on its first get(), so the counts in it are read and
        	// changed only by that thread.
        	HashMap newMap = new HashMap();
            return newMap;
        }
    };
    
    public static final String kstDelegateClassParamName = "delegatetracer";
    
    // instance stuff below
    
    private ITracerFactory delegate = null;
    private ThreadLevelReentrancyDummy dummy = null;

    public ThreadLevelReentrancyDelegator2(IAgent agent, AttributeListing parameters, ProbeIdentification probeID, Object pTracedObject)
    {
        super(agent, parameters, probeID, pTracedObject);
        
        String delegateClassName = getParameter(kstDelegateClassParamName);
        
        if (delegateClassName != null)
        {
        	dummy = ThreadLevelReentrancyDummy.getInstance();
        	
        	try
        	{
        		Class delegateClass = Class.forName(delegateClassName);
        		Class[] constructorParams = new Class[] {
        			IAgent.class,
        			AttributeListing.class,
        			ProbeIdentification.class,
        			Object.class
        		};
        		
        		Constructor delegateConstructor = delegateClass.getConstructor(constructorParams);
        		Object[] arguments = new Object[] {
        				agent,
        				parameters,
        				probeID,
        				pTracedObject
        		};
        		
        		// Any exception caught below leaves delegate null. The error is logged and the
        		// factory is still constructed.
        		delegate = (ITracerFactory) delegateConstructor.newInstance(arguments);
        	}
        	catch (ClassNotFoundException t)
        	{
        		getModuleFeedback().error("" + getTracerName() + ": Cannot load delegate tracer: \"" + delegateClassName + "\".  Check your PBD." );
                getModuleFeedback().verbose(t);
        	}
        	catch (NoSuchMethodException t)
        	{
        		getModuleFeedback().error("" + getTracerName() + ": Cannot find constructor for delegate tracer: \""
        				+ delegateClassName + "\".  Are you sure this is a tracer?");
                getModuleFeedback().verbose(t);
        	}
        	catch (SecurityException t)
        	{
        		getModuleFeedback().error("" + getTracerName() + ": Security exception with constructor for delegate tracer: \"" + delegateClassName + "\"" );
                getModuleFeedback().verbose(t);
        	}
        	catch (InstantiationException t)
        	{
        		getModuleFeedback().error("" + getTracerName() + ": InstantiationException while constructing delegate tracer factory: \"" + delegateClassName + "\". Are you trying to instantiate an abstract tracer?" );
                getModuleFeedback().verbose(t);
        	}
        	catch (InvocationTargetException t)
        	{
        		getModuleFeedback().error("" + getTracerName() + ": InvocationTargetException while constructing delegate tracer factory: \"" + delegateClassName + "\"." );
                // Logs the exception thrown inside the delegate's constructor itself, at error
                // level.
                getModuleFeedback().error(t.getTargetException());
        	}
        	catch (IllegalAccessException t)
        	{
        		getModuleFeedback().error("" + getTracerName() + ": IllegalAccessException while constructing delegate tracer factory: \"" + delegateClassName + "\".  Are you sure this is a tracer?" );
                getModuleFeedback().verbose(t);
        	}
        	catch (IllegalArgumentException t)
        	{
        		getModuleFeedback().error("" + getTracerName() + ": IllegalArgumentException while constructing delegate tracer factory: \"" + delegateClassName + "\".  Are you sure this is a tracer?" );
                getModuleFeedback().verbose(t);
        	}
        	catch (ExceptionInInitializerError t)
        	{
        		getModuleFeedback().error("" + getTracerName() + ": ExceptionInInitializerError while constructing delegate tracer factory: \"" + delegateClassName + "\".  TracerFactory failed static initialization." );
                getModuleFeedback().verbose(t);
        	}
        }
    }

    public int ITracerFactory_getVersion()
    {
    	if (delegate == null)
    	{
    		return 0;
    	}
    	
    	return delegate.ITracerFactory_getVersion();
    }
    
    public ReentrancyLevel ITracerFactory_getReentrancyLevel()
    {
    	if (delegate == null)
    	{
    		return null;
    	}
    	
    	return delegate.ITracerFactory_getReentrancyLevel();
    }
    
    public boolean ITracerFactory_isShutoff()
    {
    	if (delegate == null)
    	{
    		return false;
    	}
    	
    	return delegate.ITracerFactory_isShutoff();
    }
    
    public ITracer ITracerFactory_allocateTracer(int globalTracerID, InvocationData invData)
    {
    	// This check comes before any map access, so without a delegate no count entry is ever
    	// created for the name.
    	if (delegate == null || dummy == null)
    	{
    		return null;
    	}
    	
    	HashMap seenMetrics = (HashMap) g_seenMetrics.get();
    	// The key is the unformatted name parameter. Probes sharing a name nest against each other
    	// even when they come from different factory instances.
    	String unformattedName = getNameParameter();
        MutableInteger nestCount = (MutableInteger) seenMetrics.get(unformattedName);
        
        // Example: the first call stores 1 and delegates. A nested call sees 1, raises it to 2 and
        // gets the dummy. The releases lower it from 2 to 1, then from 1 to 0, and only the second
        // release is forwarded. The next outer call sees 0, raises it to 1 and delegates again,
        // because the entry is kept at 0 and not removed.
        if (nestCount == null)
        {            
            seenMetrics.put(unformattedName, new MutableInteger(1)); 
            return delegate.ITracerFactory_allocateTracer(globalTracerID, invData);
        }
        else if (nestCount.getValue() == 0)
        {
            nestCount.inc();         
            return delegate.ITracerFactory_allocateTracer(globalTracerID, invData);
        }
        else
        {
            nestCount.inc();
            return dummy;
        }
    }
    
    public void ITracerFactory_releaseTracer(int globalTracerID, ITracer tracer)
    {
    	HashMap seenMetrics = (HashMap) g_seenMetrics.get();
        String unformattedName = getNameParameter();
        MutableInteger nestCount = (MutableInteger) seenMetrics.get(unformattedName);
        
        // An absent entry means no allocate for this name ran on this thread, and this is reported
        // as IllegalStateException.
        if (nestCount == null)
        {
            throw new IllegalStateException(getTracerName() + ": Stack depth isn't present on release: " + unformattedName);
        }
        else if (nestCount.getValue() >= 0)
        {
        	// Only the step from 1 to 0 forwards to the delegate, which matches the single
        	// delegated allocate for that nesting. A release at 0 lowers the count to -1, and any
        	// later release then throws below.
        	if (nestCount.getValue() == 1)
        	{
        		nestCount.dec();
        		delegate.ITracerFactory_releaseTracer(globalTracerID, tracer);
        	}
        	else
        	{
        		nestCount.dec();
        	}
        }
        else
        {
            throw new IllegalStateException(getTracerName() + ": Stack depth is negative: " + unformattedName);
        }
    }
}
