/*
 * Records metrics for an asynchronous callback when the probed method starts. It reads the request
 * start time from the JAX-WS context map, computes the elapsed milliseconds, and writes three
 * metrics named after the formatted component: average response time, responses per interval, and
 * errors per interval. finishTrace does nothing, so all work happens in startTrace.
 */
package com.dorratra.powerpack.webservices.extension.agent.trace.weblogic;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.stat.DataAccumulatorFactory;
import com.dorratra.introscope.agent.stat.IIntegerAverageDataAccumulator;
import com.dorratra.introscope.agent.stat.ILongIntervalCounterDataAccumulator;
import com.dorratra.introscope.agent.trace.ASingleInstanceTracerFactory;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.ProbeIdentification;
import com.dorratra.introscope.agent.trace.ReentrancyLevel;
import com.dorratra.introscope.stat.blame.BlameStackSnapshot;
import com.dorratra.powerpack.webservices.JAXWSUtils;
import com.dorratra.powerpack.webservices.WSMUtils;
import com.dorratra.util.properties.AttributeListing;

import java.util.Map;

/**
 * Purpose of this tracer is to obtain all initial asynchronous metrics
 * as configured in the .pbd file.
 *  
 */
public class AsyncCallbackTracer extends ASingleInstanceTracerFactory
{
    /**
     * Instance field that startTrace reassigns on every call, rather than a value kept per
     * invocation.
     */
    private DataAccumulatorFactory factory;
    
    private static final String kMetricNameDivider = ":";
    private static final String kResponseTimeMetricDefault = "Average Response Time (ms)";
    private static final String kPerIntervalMetricDefault = "Responses Per Interval";
    private static final String kErrorMetricDefault = "Errors Per Interval";

    public AsyncCallbackTracer(
        final IAgent theAgent, 
        final AttributeListing theMetricInfo, 
        final ProbeIdentification theID, 
        final Object theSampledObject)
    {
        super(theAgent, theMetricInfo, theID, theSampledObject);
    }
    
    /**
     * Not used; implemented for interface.
     */
    public void ITracer_finishTrace(final int theTraceNdx, final InvocationData theData)
    {
    }
    
    public void ITracer_startTrace(final int theTraceNdx, final InvocationData theData)
    {
        try
        {
            theData.getProbeInformation().getProbeIdentification().getProbeMethodDescriptor();
            
            // obtain invocation data
            theData.getInvocationObject();
            // The second invocation parameter holds the callback's error. A non-null value marks
            // the callback as failed, and a non-Throwable value throws ClassCastException, which
            // is caught below.
            final Throwable objError = (Throwable)theData.getInvocationParameterAsObject(1);
            
            // fetch outgoing response map from JAXWS utils
            Map mapResponseCtx = JAXWSUtils.get();
                        
            // Get the request start timestamp
            Long reqStartTime = (Long)mapResponseCtx.get("wily.request.startTime");

            // With no stored start time, startTime stays 0 and the elapsed value is meaningless.
            // For that reason the response-time record below also checks reqStartTime.
            long startTime = 0;
            if (reqStartTime != null)
                startTime = reqStartTime.longValue();
            long endTime = System.currentTimeMillis();   
            
            // For example, a start of 1000 and an end of 1250 give 250 ms. The long difference is
            // cast to int.
            int avgrestime = (int)(endTime - startTime);

            // Each metric name is this component, then ":", then the metric label, for example
            // component + ":Responses Per Interval".
            String component = formatParameterizedName(theData);
            
            // retrieve or create blame stack snapshot per metric attribute
            BlameStackSnapshot snap = getComponentTracer().getSnapshot(component);

            // get the data accumulator factory
            factory = getAgent().IAgent_getDataAccumulatorFactory();
           
            // async average response time accumulator
            IIntegerAverageDataAccumulator accumRespTime = factory.safeGetIntegerAverageDataAccumulator(component + kMetricNameDivider + kResponseTimeMetricDefault);
            // A data point is recorded only when a real start time exists and the accumulator is
            // not shut off.
            if (reqStartTime != null && !accumRespTime.IDataAccumulator_isShutOff())
                accumRespTime.IIntegerAggregatingDataAccumulator_recordDataPoint(avgrestime);
            
            // async response count accumulator
            ILongIntervalCounterDataAccumulator accumIntervalCnt = factory.safeGetLongIntervalCounterDataAccumulator(component + kMetricNameDivider + kPerIntervalMetricDefault);
            // Every callback counts as one response, whether it failed or not.
            if (!accumIntervalCnt.IDataAccumulator_isShutOff())
                accumIntervalCnt.ILongIntervalCounterDataAccumulator_addSingleIncident();
            
            // async error count accumulator
            ILongIntervalCounterDataAccumulator accumErrorCnt = factory.safeGetLongIntervalCounterDataAccumulator(component + kMetricNameDivider + kErrorMetricDefault);
            // A failed callback adds one error. Otherwise the error metric is forced to exist, so
            // it reports 0 instead of being absent.
            if (objError != null)
                //report the callback error
                accumErrorCnt.ILongIntervalCounterDataAccumulator_addSingleIncident();
            else
                //otherwise, make sure to force metric dealt in as 0
                accumErrorCnt.forceMetricToExist(snap);
            
        }
        catch (Exception e)
        {
            // Exceptions go to the agent's error handling instead of propagating into the traced
            // callback.
            WSMUtils.handleError(getAgent(), e.getMessage(), e);
        }
    }
    
    /**
     * @return the reentrancy level
     */
    public ReentrancyLevel ITracerFactory_getReentrancyLevel()
    {
        // Reentrancy is tracked at the method-name level.
        return ReentrancyLevel.kMethodName;
    }
    

    /*
     * @see com.dorratra.introscope.agent.trace.ASingleInstanceTracerFactory#ITracerFactory_isShutoff()
     */
    public boolean ITracerFactory_isShutoff()
    {
        // This tracer never reports itself as shut off.
        return false;
    }
}
