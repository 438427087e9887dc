/*
 * Counts faults recorded on a message context after the traced method returns. The first
 * invocation parameter is taken as the message context, and its getFailureReason method is called
 * reflectively. If that call returns null or fails, the trace ends with no effect. When a failure
 * reason exists and ErrorSnapshotFeatureFactory agrees to flag it, the counter keyed by the
 * formatted parameterized name gets one incident for the interval. No accumulator is created for
 * the single metric, and start does nothing.
 */
package com.dorratra.powerpack.webservices.extension.agent.trace;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.errors.ErrorSnapshotFeatureFactory;
import com.dorratra.introscope.agent.stat.IDataAccumulator;
import com.dorratra.introscope.agent.trace.ASingleMetricTracerFactory;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.ProbeIdentification;
import com.dorratra.introscope.spec.metric.ESEException;
import com.dorratra.powerpack.webservices.WSMUtils;
import com.dorratra.util.feedback.IModuleFeedbackChannel;
import com.dorratra.util.properties.AttributeListing;
import com.dorratra.wilyassert.Assertion;

public class FaultReportingTracer extends ASingleMetricTracerFactory {

  private IModuleFeedbackChannel logger;
  
  /**
   * FaultReportingTracer constructor.
   */
  public FaultReportingTracer(IAgent agent, AttributeListing parameters, ProbeIdentification weavedMethodInformation, Object sampleTracedObject)
  {
    super(agent, parameters, weavedMethodInformation, sampleTracedObject);
    logger = agent.IAgent_getModuleFeedback();
  }
  
  protected IDataAccumulator createDataAccumulator(String formattedMetricName) {
    return null;
  }

  
  public void ITracer_startTrace(int index, InvocationData invocationData) {}
  
  /**
   * Reads the failure reason from the message context and counts it as a fault.
   */
  public void ITracer_finishTrace(int index, InvocationData invocationData) {
	  logger.debug("START:FaultReportingTracer.ITracer_finishTrace()");
	    
	  Exception error = null;
	   
	  Object objMessageCtx = invocationData.getInvocationParameterAsObject(0);
	  try {
		  
		  // The result must be an Exception. If the reflective call fails or returns another type,
		  // the ClassCastException or other exception is logged, error stays null, and the method
		  // returns below.
		  error = (Exception)WSMUtils.invokeMethodOnObject(objMessageCtx, "getFailureReason");
		  logger.debug("Exception is: " + error);
	  }
	  
	  catch(Exception ex){
		  logger.error(ex);
	  }
		  
	  if(error == null){
		  logger.debug("No Error Found");
		  return;
	  }
	  
	  //Call the BlameTechnology to built the formatted metric name.
	  String name = formatParameterizedResource(invocationData);
	  // Built from error.toString(), for example "SOAP Fault: java.lang.RuntimeException:
	  // timeout".
	  String errorMessage = "SOAP Fault: " + error;

	  //Ask if error data should be reported.
	  
	  logger.debug("FaultReportingTracer.ITracer_finishTrace()" + "errorMessage is " + error.toString());
	  
	  if(ErrorSnapshotFeatureFactory.flagErrorInManagedApplication(errorMessage)) {
		  try {
			  // Replaces the resource-formatted name with the parameterized metric name, which is
			  // the key the interval counter uses.
			  name = formatParameterizedName(invocationData);
			  logger.debug("FaultReportingTracer.ITracer_finishTrace()" + "name is " + name);
			  getDataAccumulatorFactory().getLongIntervalCounterDataAccumulator(name).ILongIntervalCounterDataAccumulator_addSingleIncident();
		  }
		  catch (ESEException excp) {
			  Assertion.wilyFail("Metric type conflict");
		  }
	  }
	  else {
		  logger.debug("Unable to log error");
	  }
	  
	  logger.debug("FaultReportingTracer END:FaultReportingTracer.ITracer_finishTrace()");
  }
 
 
  
}
