package com.dorratra.introscope.agent.servletheaderdecorator.common;

import com.dorratra.introscope.agent.trace.InvocationData;

import java.lang.reflect.Method;

/**
 * Reflection cache shared by the tracers: a table of method names, each with an optional class
 * name to search instead of the runtime class of the target, addressed by index.
 */
public abstract class AbstractMethodCache
{
    /**
     * Parallel arrays addressed by the same method index. An index past the end of either array
     * throws ArrayIndexOutOfBoundsException.
     */
    protected String[] m_methodNames;
    protected String[] m_overrideClassNames;

    abstract Method getMethod(Object tracedObject, int methodIndex, InvocationData invData, Class[] argTypes, String className);

    abstract Method getMethodForClass(Class tracedClass, int methodIndex, InvocationData invData, Class[] argTypes, String className);

    abstract boolean isMethodPresent(Object tracedObject, int methodIndex, Class[] argTypes, String className);

    /**
     * Name of the method at this index; the index must be within the table the subclass filled.
     */
    public String getMethodName(int methodIndex)
    {
        return m_methodNames[methodIndex];
    }

    /**
     * The class to search for the method at this index, or null (or empty) to search the target's
     * own class.
     */
    public String getOverrideClassName(int methodIndex)
    {
        return m_overrideClassNames[methodIndex];
    }
}
