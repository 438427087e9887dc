/* Stand-in for the APM agent's AgentSideErrorTransactionTraceFilter (host class): the per-thread mark that the current transaction had an error. */
package com.dorratra.introscope.spec.server.transactiontrace;

public class AgentSideErrorTransactionTraceFilter
{
    public static final ThreadLocal<Boolean> AnyErrorFlag = new ThreadLocal<Boolean>();
}
