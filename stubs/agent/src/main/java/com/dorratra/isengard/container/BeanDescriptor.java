/* Stand-in for the APM agent's BeanDescriptor (host class): the instance data a bean was added with. */
package com.dorratra.isengard.container;

public class BeanDescriptor
{
    private final Object fInstanceData;

    public BeanDescriptor(Object instanceData)
    {
        fInstanceData = instanceData;
    }

    public Object getInstanceData()
    {
        return fInstanceData;
    }
}
