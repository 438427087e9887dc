/* Stand-in for the APM agent's BeanDescriptor (host class): a bean's name and the instance data it was added with. */
package com.dorratra.isengard.container;

public class BeanDescriptor
{
    private final String fName;
    private final Object fInstanceData;

    public BeanDescriptor(String name, Object instanceData)
    {
        fName = name;
        fInstanceData = instanceData;
    }

    public String getName()
    {
        return fName;
    }

    public Object getInstanceData()
    {
        return fInstanceData;
    }
}
