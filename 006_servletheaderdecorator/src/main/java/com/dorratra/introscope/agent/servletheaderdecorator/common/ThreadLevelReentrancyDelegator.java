/*
 * Wraps another tracer factory, named by the "delegatetracer" parameter, so that only the
 * outermost call on each thread reaches it. The constructor builds the delegate reflectively,
 * passing on the same four arguments this factory received. Each allocateTracer raises a
 * per-thread depth and each releaseTracer lowers it. The delegate allocates only when the raised
 * depth is 1 and releases only when the lowered depth is 0; nested calls get the shared no-op
 * ThreadLevelReentrancyDummy. If the parameter is absent or construction fails, the delegate stays
 * null, and the query methods return neutral defaults.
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

public final class ThreadLevelReentrancyDelegator extends ATracerFactory
{
    public static String getTracerName()
    {
        return "ThreadLevelReentrancyDelegator";
    }
    
    /**
     * An instance field, so each factory instance keeps its own depth per thread, and two
     * delegators on the same thread never touch each other's counts.
     */
    private ThreadLocal stackDepthLocal = new ThreadLocal()
    {
        @Override
        public Object initialValue()
        {
            MutableInteger newDepth = new MutableInteger();
            return newDepth;
        }
    };
    
    /**
     * Its value must be the fully qualified name of an ITracerFactory class with a public
     * constructor taking (IAgent, AttributeListing, ProbeIdentification, Object), because
     * getConstructor only finds public constructors.
     */
    public static final String kstDelegateClassParamName = "delegatetracer";
    
    // instance stuff below
    
    private ITracerFactory delegate = null;
    private ThreadLevelReentrancyDummy dummy = null;

    public ThreadLevelReentrancyDelegator(IAgent agent, AttributeListing parameters, ProbeIdentification probeID, Object pTracedObject)
    {
        super(agent, parameters, probeID, pTracedObject);
        
        String delegateClassName = getParameter(kstDelegateClassParamName);
        
        if (delegateClassName != null)
        {
        	// The dummy is fetched only when a delegate class is named, so with no parameter both
        	// fields stay null and allocateTracer returns null.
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
        		
        		// Any exception caught below leaves delegate null. The error is logged and this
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
                // Logs the exception thrown inside the delegate's own constructor as an error,
                // instead of logging the reflection wrapper at verbose level.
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
    	// Without a delegate the factory reports version 0, a null reentrancy level and not shut
    	// off.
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
    	// Example with the depth at 0: the outer call raises it to 1 and gets the delegate's
    	// tracer. A nested call on the same thread raises it to 2 and gets the dummy. The nested
    	// release lowers it to 1 and forwards nothing, and the outer release lowers it to 0 and
    	// forwards to the delegate.
    	MutableInteger stackDepth = (MutableInteger) stackDepthLocal.get();
    	
    	if (delegate == null || dummy == null)
    	{
    		return null;
    	}
    	else
    	{
    		stackDepth.inc();
    		
    		// only the outermost call on this thread reaches the delegate
    		if (stackDepth.getValue() == 1)
    		{
    			return delegate.ITracerFactory_allocateTracer(globalTracerID, invData);
    		}
    		else
    		{
    			return dummy;
    		}
    	}
    }
    
    public void ITracerFactory_releaseTracer(int globalTracerID, ITracer tracer)
    {
    	MutableInteger stackDepth = (MutableInteger) stackDepthLocal.get();
    	
    	// The decrement runs on every release. Each release must therefore pair with one earlier
    	// allocate on the same thread, so the count returns to the value that lets the next outer
    	// call reach the delegate.
    	stackDepth.dec();
    	
    	if (stackDepth.getValue() == 0)
    	{
    		// if we filtered the constructor, we should filter the destructor
    		delegate.ITracerFactory_releaseTracer(globalTracerID, tracer);
    	}
    }
}
