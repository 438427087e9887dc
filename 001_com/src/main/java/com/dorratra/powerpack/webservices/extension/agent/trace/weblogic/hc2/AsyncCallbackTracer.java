/*
 * Records per-component response metrics for an asynchronous callback when the callback method
 * starts; finishing the trace does nothing. It takes the error from the callback's second argument
 * and the request start time from the "wily.request.startTime" entry of the map returned by
 * JAXWSUtils.get(). It computes the elapsed time up to now and updates the average response time
 * metric, the responses-per-interval metric and, when there is an error, the errors-per-interval
 * metric, each named after the formatted component. For each metric, a repository already
 * registered in the global gatherer is updated in preference to a freshly created one.
 */
package com.dorratra.powerpack.webservices.extension.agent.trace.weblogic.hc2;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.trace.ASingleInstanceTracerFactory;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.ProbeIdentification;
import com.dorratra.introscope.agent.trace.ReentrancyLevel;
import com.dorratra.introscope.agent.trace.cas.AAgentMetricArray;
import com.dorratra.introscope.agent.trace.cas.IRepository;
import com.dorratra.introscope.agent.trace.hc2.BlamePointTracer;
import com.dorratra.introscope.agent.trace.hc2.WilyTransactionStructure;
import com.dorratra.introscope.spec.metric.AgentMetric;
import com.dorratra.powerpack.webservices.JAXWSUtils;
import com.dorratra.powerpack.webservices.KConstants;
import com.dorratra.powerpack.webservices.WSMUtils;
import com.dorratra.util.feedback.IModuleFeedbackChannel;
import com.dorratra.util.properties.AttributeListing;

import java.util.Map;

/**
 * Async trace, end of the chain of transaction trace
 *
 */
public class AsyncCallbackTracer extends ASingleInstanceTracerFactory implements KConstants{

	/**
	 * Feedback channel taken from the agent at construction; the methods here log through WSMUtils
	 * instead.
	 */
	protected final IModuleFeedbackChannel logger;
	
	public AsyncCallbackTracer(IAgent agent, AttributeListing parameters, ProbeIdentification probe, Object sampleTracedObject)
	{
		super(agent, parameters, probe, sampleTracedObject);
		logger = agent.IAgent_getModuleFeedback();
	}
	
	public void ITracer_finishTrace(int tracerIndex, InvocationData data){
		
	}

	public void ITracer_startTrace(int tracerIndex, InvocationData data)
	{
		try{
			// A second argument that isn't a Throwable throws ClassCastException, and a null
			// response context map throws NullPointerException two lines down; both go to
			// handleError, and no metric is updated.
			Throwable objError = (Throwable)data.getInvocationParameterAsObject(1);
			Map mapResponseCtx = JAXWSUtils.get();
			Long reqStartTime = (Long)mapResponseCtx.get("wily.request.startTime");
			long startTime = 0;
			// With no start time in the response context, startTime stays 0 and the elapsed time
			// becomes the whole epoch time, which overflows the int cast; it is then not recorded.
			if (reqStartTime != null)
			   startTime = reqStartTime.longValue();
			
			long endTime = System.currentTimeMillis();
			// Example: a start time of 1000 and an end time of 1250 give 250 ms, which the int
			// cast keeps and which is widened back to long as the elapsed argument.
			int avgrestime = (int)(endTime - startTime);
			String component = formatParameterizedResource(data);
			// update custom metrics
			createUpdateCustomMetrics(component, avgrestime, startTime, endTime, objError);
		}catch(Exception e){
			WSMUtils.handleError(getAgent(), e.getMessage(), e);
		}
  }
	protected void createUpdateCustomMetrics(String metricResourceName, long elapsed, long startTime, long endTime, Throwable objError) {
		// update all metrics needed
		AgentMetric responseTimeMetric = getDataAccumulatorFactory().safeGetMetricOfType("" + metricResourceName + ":" + "Average Response Time (ms)", 1025, "Invalid Names:Invalid name given for an integer duration metric");
		IRepository newResp = BlamePointTracer.getAverageMetricRepository();
		// If a repository is already registered for this metric it is returned and updated; a null
		// return means newResp was just registered, so newResp is updated instead.
		IRepository prevResp = WilyTransactionStructure.putIntoGlobalGathererIfAbsent(AAgentMetricArray.getInstance(responseTimeMetric), newResp);
		// Without a request start time there is no duration, so none is recorded.
		if(startTime != 0) {
			if(prevResp != null)
				prevResp.update(BlamePointTracer.getUpdater(), elapsed, startTime, endTime);
			else
				newResp.update(BlamePointTracer.getUpdater(), elapsed, startTime, endTime);
		}
		
		// The response count is increased on every call, even when no start time was found and no
		// duration was recorded.
		AgentMetric responsePerIntervalMetric = getDataAccumulatorFactory().safeGetMetricOfType("" + metricResourceName + ":" + "Responses Per Interval", 8194, "Invalid Names:Invalid name given for a long interval counter metric");
		IRepository newPerInt = BlamePointTracer.getCountQueuedRepository(true);
		IRepository prevPerInt = WilyTransactionStructure.putIntoGlobalGathererIfAbsent(AAgentMetricArray.getInstance(responsePerIntervalMetric), newPerInt);
		if(prevPerInt != null)
			prevPerInt.update(BlamePointTracer.getIncreaser(), 0L, startTime, endTime);
		else
			newPerInt.update(BlamePointTracer.getIncreaser(), 0L, startTime, endTime);
		
		//If an error happened, then update the error metric
		if (objError != null) {
			AgentMetric errorsPerIntervalMetric = getDataAccumulatorFactory().safeGetMetricOfType("" + metricResourceName + ":" + "Errors Per Interval", 8194, "Invalid Names:Invalid name given for a long interval counter metric");
			IRepository newErr = BlamePointTracer.getCountQueuedRepository(true);
			IRepository prevErr = WilyTransactionStructure.putIntoGlobalGathererIfAbsent(AAgentMetricArray.getInstance(errorsPerIntervalMetric), newErr);
			if(prevErr != null)
				prevErr.update(BlamePointTracer.getIncreaser(), 0L, startTime, endTime);
			else
				newErr.update(BlamePointTracer.getIncreaser(), 0L, startTime, endTime);
		}
	}
	
	public ReentrancyLevel ITracerFactory_getReentrancyLevel(){
		return ReentrancyLevel.kMethodName;
	}
	
	public boolean ITracerFactory_isShutoff(){
		return false;
	}
}
