/* Stand-in for the APM agent's SharedCrossProcessData (host class): a thread's cross-process values (caller node, correlation id, sequence id, propagation flag), kept in memory. */
package com.dorratra.introscope.agent.transactiontrace;

import com.dorratra.introscope.spec.server.transactiontrace.SequenceId;

public class SharedCrossProcessData
{
    private String fOutgoingCallerNodeId;
    private String fOutgoingCallerNodeType;
    private String fIncomingCalledByNodeId;
    private String fIncomingCalledByNodeType;
    private String fCorrelationID;
    private SequenceId fSeqID;
    private int fDependencyPropagationFlag;

    public String getOutgoingCallerNodeId() { return fOutgoingCallerNodeId; }

    public void setOutgoingCallerNodeId(String nodeId) { fOutgoingCallerNodeId = nodeId; }

    public String getOutgoingCallerNodeType() { return fOutgoingCallerNodeType; }

    public void setOutgoingCallerNodeType(String nodeType) { fOutgoingCallerNodeType = nodeType; }

    public String getIncomingCalledByNodeId() { return fIncomingCalledByNodeId; }

    public void setIncomingCalledByNodeId(String nodeId) { fIncomingCalledByNodeId = nodeId; }

    public String getIncomingCalledByNodeType() { return fIncomingCalledByNodeType; }

    public void setIncomingCalledByNodeType(String nodeType) { fIncomingCalledByNodeType = nodeType; }

    public String getCorrelationID() { return fCorrelationID; }

    public void setCorrelationID(String correlationID) { fCorrelationID = correlationID; }

    public SequenceId getSeqID() { return fSeqID; }

    public void setSeqID(SequenceId seqID) { fSeqID = seqID; }

    public int getDependencyPropagationFlag() { return fDependencyPropagationFlag; }

    public void setDependencyPropagationFlag(int flag) { fDependencyPropagationFlag = flag; }
}
