/* Stand-in for the APM agent's ITransactionElement (host interface): a node of the agent's per-transaction structure. */
package com.dorratra.introscope.agent.trace.cas;

public interface ITransactionElement
{
}
