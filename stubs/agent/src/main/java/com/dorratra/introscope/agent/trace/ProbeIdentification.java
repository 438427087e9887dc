/* Stand-in for the APM agent's ProbeIdentification (host class): the class and method a probe sits on. */
package com.dorratra.introscope.agent.trace;

public class ProbeIdentification
{
    private final String fClassName;
    private final String fMethodName;
    private final String fMethodDescriptor;

    public ProbeIdentification(String className, String methodName, String methodDescriptor)
    {
        fClassName = className;
        fMethodName = methodName;
        fMethodDescriptor = methodDescriptor;
    }

    public String getProbeClassName() { return fClassName; }

    public String getProbeMethodName() { return fMethodName; }

    public String getProbeMethodDescriptor() { return fMethodDescriptor; }

    /** The probed class's name without its package. */
    public String getRuntimeSimpleClassName() { return fClassName.substring(fClassName.lastIndexOf('.') + 1); }

    /** The class the probed code runs in: here the probe's class. */
    public String getRuntimeFullClassName() { return fClassName; }

    public String getRuntimePackageAndClassName() { return fClassName; }
}
