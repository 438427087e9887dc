/*
 * Records response time metrics for WebSphere asynchronous web service client calls when the
 * response is handled. Finish reads the start time stored under soa_asynch_client in the handler's
 * request context and subtracts it from the current time. It writes an average response time, a
 * responses-per-interval count and an errors-per-interval metric under the call's parameterized
 * name. Start does nothing. The start time comes from whatever put that key into the request
 * context, such as the JAX-WS proxy handler tracer on the outbound side.
 */
package com.dorratra.powerpack.webservices.extension.agent.trace.websphere;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.stat.DataAccumulatorFactory;
import com.dorratra.introscope.agent.stat.IIntegerAverageDataAccumulator;
import com.dorratra.introscope.agent.stat.ILongIntervalCounterDataAccumulator;
import com.dorratra.introscope.agent.trace.ASingleInstanceTracerFactory;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.ProbeIdentification;
import com.dorratra.introscope.agent.trace.ReentrancyLevel;
import com.dorratra.introscope.stat.blame.BlameStackSnapshot;
import com.dorratra.powerpack.webservices.KConstants;
import com.dorratra.powerpack.webservices.WSMUtils;
import com.dorratra.util.feedback.IModuleFeedbackChannel;
import com.dorratra.util.properties.AttributeListing;

import java.util.Map;

/**
 * ClientAsyncResponseTimeTracer - Report response time metrics of asynchronous web service client calls.
 */
public class ClientAsyncResponseTimeTracer extends ASingleInstanceTracerFactory implements KConstants {
   
   private String CEventType = "Normal" ;
   /**
    * Separates the component name from the metric name, giving for example name:Average Response
    * Time (ms).
    */
   private static final String kMetricNameDivider = ":";
   private static final String kResponseTimeMetricDefault = "Average Response Time (ms)";
   private static final String kPerIntervalMetricDefault = "Responses Per Interval";
   private static final String kErrorMetricDefault = "Errors Per Interval";
   protected final IModuleFeedbackChannel logger;
   /**
    * Fetched again from the agent on every finish before use.
    */
   private DataAccumulatorFactory factory;
   
  
   
   /**
    *  Instantiate the Client Async Response Time Tracer.
    *  
    * @param agent                 Agent
    * @param parameters            The attribute listing
    * @param probe                 The ProbeIdentification
    * @param sampleTracedObject    Traced Object
    */
   public ClientAsyncResponseTimeTracer(final IAgent agent, 
                                   final AttributeListing parameters, 
                                   final ProbeIdentification probe, 
                                   final Object sampleTracedObject) {
      super(agent, parameters, probe, sampleTracedObject);
      logger = agent.IAgent_getModuleFeedback();
   }

   /**
    * @see com.dorratra.introscope.agent.trace.ITracer#ITracer_finishTrace(int, com.dorratra.introscope.agent.trace.InvocationData)
    */
   public void ITracer_finishTrace(final int tracerIndex, final InvocationData data) {
      logger.debug("ClientAsyncResponseTimeTracer:Entered ClientAsynchTracer finish trace");      
      // The stop time is taken first, so the reflective lookups below do not add to the measured
      // response time.
      long stoptime = System.currentTimeMillis();
      long starttime = 0;     
      long crestime = 0;
      
      
      try{
         Object listenerObj = data.getInvocationObject();
         Object handlerObj = WSMUtils.invokeMethodOnObject(listenerObj,"getHandler");
         // The invoked listener's handler exposes the request context map that carried the start
         // time from the request side.
         Map reqctxtobj = (Map) WSMUtils.invokeMethodOnObject(handlerObj,"getRequestContext");
         // Unboxes the stored Long; if the key is missing, the null unboxing throws and starttime
         // stays 0.
         starttime = (Long)reqctxtobj.get("soa_asynch_client");
         
      } catch (Throwable e) { 
          // Any failure in the lookup is only logged at info level, and the counts below are still
          // recorded.
          logger.info("ClientAsynchResponseTimeTracer:Error in retreiving from request context", e); 
      }
     
      // For example, a start of 1000 and a stop of 1350 gives 350 ms. With no start time the
      // difference is the whole clock value, which is why the average below needs starttime to be
      // nonzero.
      crestime = (stoptime)-(starttime) ;
      
      // Narrowed to int because the average accumulator takes int data points; a difference beyond
      // the int range would wrap.
      final int avgrestime =(int)crestime;
      
      logger.debug("ClientAsyncResponseTimeTracer:crestime"+crestime);

      
      final String component = formatParameterizedName(data);
      
      final IIntegerAverageDataAccumulator accumRespTime;
      final ILongIntervalCounterDataAccumulator accumIntervalCnt;
      final ILongIntervalCounterDataAccumulator accumErrorCnt;
      // Blame stack snapshot of the component, used only to force the error metric into existence.
      final BlameStackSnapshot snap = this.getComponentTracer().getSnapshot(component);
      logger.debug("ClientAsyncResponseTimeTracer:component"+component);
      factory = getAgent().IAgent_getDataAccumulatorFactory();
      
      accumRespTime = factory.safeGetIntegerAverageDataAccumulator( component + kMetricNameDivider + kResponseTimeMetricDefault );
      // Average (Response time)
      if(starttime != 0 && !accumRespTime.IDataAccumulator_isShutOff()){
         // A data point is recorded only when a start time was found and the metric is not shut
         // off.
         accumRespTime.IIntegerAggregatingDataAccumulator_recordDataPoint( avgrestime );
      }
      // Count (Request per interval)
      accumIntervalCnt = factory.safeGetLongIntervalCounterDataAccumulator( component + kMetricNameDivider + kPerIntervalMetricDefault );
      // Every finish counts one response, even when no start time was found.
      if(!accumIntervalCnt.IDataAccumulator_isShutOff()){
         accumIntervalCnt.ILongIntervalCounterDataAccumulator_addSingleIncident();
      }
      // Count (Errors per interval) metric creation
      accumErrorCnt = factory.safeGetLongIntervalCounterDataAccumulator( component + kMetricNameDivider + kErrorMetricDefault );
      // The error counter is created for this component here but not incremented.
      accumErrorCnt.forceMetricToExist(snap);
   }

   /**
    * @see com.dorratra.introscope.agent.trace.ITracer#ITracer_startTrace(int, com.dorratra.introscope.agent.trace.InvocationData)
    */
   public void ITracer_startTrace(final int tracerIndex, final InvocationData data) {
   }

   /**
    * @see com.dorratra.introscope.agent.trace.ITracerFactory#ITracerFactory_getReentrancyLevel()
    */
   public ReentrancyLevel ITracerFactory_getReentrancyLevel() {
      return ReentrancyLevel.kNone;
   }


   /**
    * @see com.dorratra.introscope.agent.trace.ITracerFactory#ITracerFactory_isShutoff()
    */
   public boolean ITracerFactory_isShutoff() {
      return false;
   }
}
