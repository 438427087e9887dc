/* Stand-in for the APM agent's ITransactionTraceFilter (host interface): a transaction trace session's filter. */
package com.dorratra.introscope.spec.server.transactiontrace;

public interface ITransactionTraceFilter
{
}
