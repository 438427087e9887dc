/* Stand-in for the APM agent's IStackElement (host interface): an entry of the agent's call stack (InvocationData is one). */
package com.dorratra.introscope.agent.trace;

public interface IStackElement
{
}
