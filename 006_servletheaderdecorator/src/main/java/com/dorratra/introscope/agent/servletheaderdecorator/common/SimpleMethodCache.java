package com.dorratra.introscope.agent.servletheaderdecorator.common;

import com.dorratra.introscope.agent.AgentShim;
import com.dorratra.introscope.agent.trace.InvocationData;

import java.lang.reflect.Method;

/**
 * Reflection cache with a single java.lang.Method for each applicable tracer.  This class can throw an
 *  index out of bounds exception - write your factories and tracers accordingly.  Return immediately
 *  in the case that a particular reflection target is not applicable.  Generally you should have a
 *  reflection cache within your tracer factory, and it should live for the lifetime of all tracers 
 *  constructed by that factory.
 */
public class SimpleMethodCache extends AbstractMethodCache 
{
    /**
     * One slot per method index, fixed at construction; an index at or beyond methodCount throws
     * ArrayIndexOutOfBoundsException, and a negative count fails here already.
     */
    private Method[] m_methodCache = null;
    
    /**
     * @param methodCount The number of potential method targets attached to this cache.  
     * @param methodNames The name of each method to cache in the order that their
     *                    associated tracers will index the cache.
     * @param overrideClassNames The exact name of each class to use instead of determing at runtime which
     *                             class to use to provide your applicable methods.
     */
    public SimpleMethodCache(final int methodCount, final String[] methodNames, final String[] overrideClassNames)
    {
        this.m_methodCache = new Method[methodCount];
        this.m_methodNames = methodNames;
        this.m_overrideClassNames = overrideClassNames;
    }
    
    /**
     * Retrieve reflection data from the cache.  getMethod() should generally be used on the dynamic runtime
     *  present instance of an object.  getMethodForClass() should be used for static retrieval of a class via
     *  e.g. Class.forName(). 
     *  
     * @param tracedObject The class instance to use for method retrieval.
     * @param methodIndex The target method to retrieve.
     * @param invData Invocation data.
     * @param argTypes The argument type signature for the target method.
     * @param className The name of the tracer performing the reflection call, to be used for error messages.
     * @return A java.lang.Method bound to the present runtime instance of the target object, or null.
     */    
    @Override
    Method getMethod(final Object tracedObject, final int methodIndex, final InvocationData invData, final Class[] argTypes, final String className)
    {
        if (tracedObject == null)
        {
            AgentShim.handleError("Error: " + className + ": object is null", null);
            return null;
        }
        
        // A null slot means either never looked up or looked up and not found, so a miss is
        // retried on every call rather than remembered.
        Method foundMethod = m_methodCache[methodIndex];
        
        if (foundMethod == null)
        {
            // The first object seen for this index fixes the cached Method; later calls with an
            // object of another class still get that same Method.
            foundMethod = PPAbstractTracer.getMethodSignature(tracedObject, methodIndex, invData, argTypes, false);
            m_methodCache[methodIndex] = foundMethod;
        }
        
        return foundMethod;
    }

    /**
     * @see com.dorratra.introscope.agent.servletheaderdecorator.common.AbstractMethodCache#getMethodForClass(java.lang.Class, int, com.dorratra.introscope.agent.trace.InvocationData, java.lang.Class[], java.lang.String)
     */
    @Override
    Method getMethodForClass(final Class tracedClass, final int methodIndex, final InvocationData invData, final Class[] argTypes, final String className)
    {
        if (tracedClass == null)
        {
            AgentShim.handleError("Error: " + className + ": classObj is null", null);
            return null;
        }
        
        Method foundMethod = m_methodCache[methodIndex];
        
        if (foundMethod == null)
        {
            // Same rule as getMethod: the first class resolved fills the slot, and a null result
            // is not cached as a miss.
            foundMethod = PPAbstractTracer.getMethodSignatureForClass(tracedClass, methodIndex, invData, argTypes, false);            
            m_methodCache[methodIndex] = foundMethod;    
        }
        
        return foundMethod;
    }
    

    /**
     * @see com.dorratra.introscope.agent.servletheaderdecorator.common.AbstractMethodCache#isMethodPresent(java.lang.Object, int, java.lang.Class[], java.lang.String)
     */
    @Override
    boolean isMethodPresent(final Object tracedObject, final int methodIndex, final Class[] argTypes, final String className)
    {
        if (tracedObject == null)
        {
            AgentShim.handleError("Error: " + className + ": object is null", null);
            return false;
        }
        
        Method foundMethod = m_methodCache[methodIndex];
        
        if (foundMethod == null)
        {
            // Passes true and a null InvocationData so a lookup can be made only to test for
            // presence; a found Method is cached and reused by later getMethod calls.
            foundMethod = PPAbstractTracer.getMethodSignature(tracedObject, methodIndex, null, argTypes, true);
            m_methodCache[methodIndex] = foundMethod;
        }
        
        // Only presence is reported, so callers must still call getMethod to obtain the Method.
        return foundMethod != null;
    }
}
