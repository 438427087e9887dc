package com.dorratra.powerpack.webservices.extension.agent.errors;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.stat.IDataAccumulator;
import com.dorratra.introscope.agent.stat.ILongIntervalCounterDataAccumulator;
import com.dorratra.introscope.agent.trace.ASingleMetricTracerFactory;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.ProbeIdentification;
import com.dorratra.powerpack.webservices.KConstants;
import com.dorratra.powerpack.webservices.WSMUtils;
import com.dorratra.util.feedback.IModuleFeedbackChannel;
import com.dorratra.util.properties.AttributeListing;

/**
 * This tracer increments the error rate metric if the Soap Fault
 * text returned from invoking the method in the target application
 * indicates an error occurred.
 */
public abstract class SoapFaultReportingTracer extends ASingleMetricTracerFactory implements KConstants {
   protected IModuleFeedbackChannel logger = null;
	/**
	 * Calling the base class constructor is all we do.
	 */
	public SoapFaultReportingTracer(IAgent agent, AttributeListing parameters, ProbeIdentification probe, Object sampleTracedObject) {
		super(agent, parameters, probe, sampleTracedObject);
		logger = agent.IAgent_getModuleFeedback();
        WSMUtils.refreshLogLevels();

	}

    /**
     * Parameter 0 of the traced invocation is taken as the message context.
     */
    protected Object getMessageContext(InvocationData data) {
        Object context;
        context = data.getInvocationParameterAsObject(0);
        return (context);
    }
	/**
	 * Create a long interval counter (an error rate metric) for this probe to
	 * increment when an error occurs.
	 */
	protected IDataAccumulator createDataAccumulator(String formattedMetricName) {
        return getDataAccumulatorFactory().safeGetLongIntervalCounterDataAccumulator(formattedMetricName);
	}


	/**
	 * If debugging is enabled, report to the module channel that tracing has
	 * started
	 */
	public void ITracer_startTrace(int index, InvocationData data) {
		 if (logger.isDebugEnabled()) {
		    logger.debug("Started SOAP Fault Trace:" + getTitle());
		 }
	}

	/**
	 * Reports a non empty SOAP fault message for operation-level resources and
	 * increments the error counter for any non empty SOAP fault.
	 */
	public void ITracer_finishTrace(int index, InvocationData data) {
		 if (logger.isDebugEnabled()) {
		    logger.debug("Finished SOAP Fault Trace:" + getTitle());
		 }
		 
		String faultErrorMessage = getFaultMessage(data);
		if (logger.isDebugEnabled()) {
		    logger.debug("Fault Error message:" + faultErrorMessage);
		}
      String component = getFormattedResource();
      // Faults are only reported to the snapshot feature when the resource template is
      // operation-scoped, while the counter below counts every non-empty fault.
      int nOperationIndex = component.indexOf("{operationname}");
      if (logger.isDebugEnabled()) {
         logger.debug(getTitle()+"_finishTrace nOperationIndex= "+nOperationIndex+" component="+component);
      }
		if (faultErrorMessage != null && !faultErrorMessage.equals("")) {
 			if (nOperationIndex != -1) 
			{
			   reportFault("SOAP Fault:"+faultErrorMessage,data);
			}
		}
		if (faultErrorMessage != null && !faultErrorMessage.equals("")) {//record any non empty SOAP fault
			// The accumulator comes from createDataAccumulator, which is assumed to be a long
			// interval counter by the cast.
			ILongIntervalCounterDataAccumulator count =  (ILongIntervalCounterDataAccumulator) getDataAccumulator(data);
			if (!count.IDataAccumulator_isShutOff()) {
				count.ILongIntervalCounterDataAccumulator_addSingleIncident();
			}
		}
	}
   protected void reportFault(String message,InvocationData data)
   {
      try
      {
         if (logger.isDebugEnabled()) {
             logger.debug(getTitle()+" reportFault message "+message);
         }
         SoapFaultSnapshotFeatureFactory.flagErrorInManagedApplication(message);
      }
      catch(Throwable t)
      {
         logger.debug(getTitle()+" ClientFaultTracer reportFault throwable"+t);
      }
   }
	protected abstract String getFaultMessage(InvocationData data);
	protected abstract String getTitle();

}
