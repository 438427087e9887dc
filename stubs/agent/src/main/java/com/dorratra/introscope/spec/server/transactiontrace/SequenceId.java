/* Stand-in for the APM agent's SequenceId (host class): a call's place in a cross-process transaction, passed on to the next process. */
package com.dorratra.introscope.spec.server.transactiontrace;

public class SequenceId
{
    private final String fOutgoingFormat;

    public SequenceId(String outgoingFormat)
    {
        fOutgoingFormat = outgoingFormat;
    }

    public String getSequenceIdOutgoingFormat()
    {
        return fOutgoingFormat;
    }
}
