/* Stand-in for the APM agent's IBlameTransactionElement (host interface): a blame point of a transaction, with the one before it. */
package com.dorratra.introscope.agent.trace.cas;

public interface IBlameTransactionElement extends ITransactionElement
{
	IBlameTransactionElement getPreviousBlamePoint();

	String getComponentName();
}
