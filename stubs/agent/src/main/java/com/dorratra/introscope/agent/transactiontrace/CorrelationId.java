/* Stand-in for the APM agent's CorrelationId (host class): the correlation id of the calling thread's transaction, the ids handed to its outgoing calls and how many of those are open. */
package com.dorratra.introscope.agent.transactiontrace;

import java.util.UUID;

public class CorrelationId
{
    private static final class State
    {
        String fId;
        boolean fIncoming;
        int fSequence;
        int fOpenCalls;
    }

    private static final ThreadLocal<State> sState = new ThreadLocal<State>()
    {
        protected State initialValue()
        {
            return new State();
        }
    };

    private final State fState;

    /** The thread's correlation id; a new one is made when the thread has none yet. */
    public CorrelationId()
    {
        fState = sState.get();
        if (fState.fId == null)
        {
            fState.fId = UUID.randomUUID().toString().replace("-", "").toUpperCase();
            fState.fIncoming = false;
            fState.fSequence = 0;
        }
    }

    /** The thread's transaction takes the given (incoming) id. */
    public CorrelationId(String id)
    {
        this(id, true);
    }

    public CorrelationId(String id, boolean isIncoming)
    {
        fState = sState.get();
        fState.fId = id;
        fState.fIncoming = isIncoming;
        fState.fSequence = 0;
    }

    /** The id for the next outgoing call: the thread's id and the call's sequence number; counts the call as open. */
    public String getOutgoingCorrelationIdStrippedForHeader()
    {
        fState.fSequence++;
        fState.fOpenCalls++;
        return getCurrentOutgoingCorrelationIdStrippedForHeader();
    }

    /** The thread's id with its current sequence number. */
    public String getCurrentOutgoingCorrelationIdStrippedForHeader()
    {
        return fState.fId + ":" + fState.fSequence;
    }

    public void incrementSequenceId()
    {
        fState.fSequence++;
    }

    /** An outgoing call has ended; returns how many remain open. */
    public int decrementCorrelationCount()
    {
        if (fState.fOpenCalls > 0)
        {
            fState.fOpenCalls--;
        }
        return fState.fOpenCalls;
    }

    public String getId()
    {
        return fState.fId;
    }

    public boolean isIncoming()
    {
        return fState.fIncoming;
    }

    /** The transaction on this thread has ended. */
    public static void clearForCurrentThread()
    {
        sState.remove();
    }

    public String toString()
    {
        return fState.fId;
    }
}
