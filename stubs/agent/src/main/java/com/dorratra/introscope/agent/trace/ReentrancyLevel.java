/* Stand-in for the APM agent's ReentrancyLevel (host class): how the agent filters nested calls of one tracer. */
package com.dorratra.introscope.agent.trace;

public final class ReentrancyLevel
{
    public static final ReentrancyLevel kNone = new ReentrancyLevel("none");
    public static final ReentrancyLevel kMethodName = new ReentrancyLevel("methodName");

    private final String fName;

    private ReentrancyLevel(String name)
    {
        fName = name;
    }

    public String toString()
    {
        return fName;
    }
}
