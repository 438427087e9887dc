/* Stand-in for the APM agent's hc2 MethodThrewErrorReportingTracer (host class): when the traced method threw, the error is counted, sent as an error snapshot and put on the transaction (through ErrorFeature). */
package com.dorratra.introscope.agent.trace.hc2;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.feature.ErrorFeature;
import com.dorratra.introscope.agent.trace.ASingleInstanceTracerFactory;
import com.dorratra.introscope.agent.trace.IStackElement;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.ProbeIdentification;
import com.dorratra.util.properties.AttributeListing;

public class MethodThrewErrorReportingTracer extends ASingleInstanceTracerFactory
{
    public MethodThrewErrorReportingTracer(IAgent agent, AttributeListing parameters, ProbeIdentification probe, Object sampleTracedObject)
    {
        super(agent, parameters, probe, sampleTracedObject);
    }

    public void ITracer_startTrace(int tracerIndex, InvocationData data)
    {
    }

    public final void ITracer_finishTrace(int tracerIndex, InvocationData data)
    {
        doFinishTrace(tracerIndex, data);
    }

    protected void doFinishTrace(int tracerIndex, InvocationData data)
    {
        if (qualifyingExceptionWasThrown(data))
        {
            String message = constructErrorMessage(data);
            decorateTransactionTraceWithErrorData(data, message);
            incrementErrorMetric(data);
            constructAndSendErrorSnapshot(data, message);
        }
    }

    protected boolean qualifyingExceptionWasThrown(InvocationData data)
    {
        return data.hasInvocationThrownException();
    }

    protected String constructErrorMessage(InvocationData data)
    {
        Throwable error = data.getInvocationThrownException();
        return formatParameterizedName(data) + ": " + error.getClass().getName() + ": " + error.getMessage();
    }

    protected void decorateTransactionTraceWithErrorData(InvocationData data, String message)
    {
        ErrorFeature.decorateTransactionsWithError(data, message);
    }

    protected void incrementErrorMetric(IStackElement element)
    {
        ErrorFeature.incrementErrorMetric((InvocationData) element);
    }

    protected void constructAndSendErrorSnapshot(InvocationData data, String message)
    {
        ErrorFeature.constructAndSendErrorSnapshotToServer(data, message, getAgent());
    }

    protected void constructAndSendErrorSnapshot(IStackElement element, Throwable error, String message)
    {
        ErrorFeature.constructAndSendErrorSnapshotToServer((InvocationData) element, message, getAgent());
    }

    protected String getErrorsMetricName(String component)
    {
        return component + ":Errors Per Interval";
    }
}
