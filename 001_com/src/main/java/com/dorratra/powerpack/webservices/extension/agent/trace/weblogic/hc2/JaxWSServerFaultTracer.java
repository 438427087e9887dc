package com.dorratra.powerpack.webservices.extension.agent.trace.weblogic.hc2;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.stat.IDataAccumulator;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.ProbeIdentification;
import com.dorratra.powerpack.webservices.WSMUtils;
import com.dorratra.powerpack.webservices.extension.agent.errors.hc2.SoapFaultReportingTracer;
import com.dorratra.util.properties.AttributeListing;

import java.lang.reflect.Field;
import java.util.Map;

/**
 * JaxWSServerFaultTracer - Report Web Services normal faults to error panel.
 */
public class JaxWSServerFaultTracer extends SoapFaultReportingTracer {
   
   /**
    *  Instantiate the JaxWSServerFaultTracer.
    *  
    * @param agent                 Agent
    * @param parameters            The attribute listing
    * @param probe                 The ProbeIdentification
    * @param sampleTracedObject    Traced Object
    */
   public JaxWSServerFaultTracer(final IAgent agent, 
                                   final AttributeListing parameters, 
                                   final ProbeIdentification probe, 
                                   final Object sampleTracedObject) {
      super(agent, parameters, probe, sampleTracedObject);
   }   

   /**
    * Returns the soap fault message or null if a fault did not occur.
    */
   protected String getFaultMessage(final InvocationData theData) {
      String strErrorMessage = "";
      try {
         // Parameter 1 is read reflectively; any missing field, wrong type or null lands in the
         // catch below and yields null, so no fault is reported.
         final Object objPacket1 = theData.getInvocationParameterAsObject(1);
   
         final Field fldInvocation1 = objPacket1.getClass().getField("invocationProperties");
         final Map invocationProps1 = (Map)fldInvocation1.get(objPacket1);
         
         final String strInvocationTier = (String)invocationProps1.get("com.dorratra.invocation.tier");
         // Only invocations tagged as the web service server tier are considered; a missing tag
         // counts as not server side.
         if (strInvocationTier == null || !strInvocationTier.equalsIgnoreCase("WEBSERVICE_SERVER")) {
            return null;
         }
         
         final Object objPacket = theData.getInvocationReturnValueAsObject();
         
         final Object msg = WSMUtils.invokeMethodOnObject(objPacket, "getMessage");
         // A null result from the reflective isFault call would throw on unboxing and end in the
         // catch, returning null.
         final boolean isFault = ((Boolean)WSMUtils.invokeMethodOnObject(msg, "isFault")).booleanValue();
         if (!isFault) {
            return null;
         }
      
         final Object objReqPacket = theData.getInvocationParameterAsObject(1);
      
         final Field fldInvocation = objReqPacket.getClass().getField("invocationProperties");
         final Map invocationProps = (Map)fldInvocation.get(objReqPacket);
            
         // The stored Throwable supplies the text, its toString when it has no message; if none
         // was stored the message stays empty, which the caller takes as no fault.
         final Throwable objInvocationError = (Throwable)invocationProps.get("com.dorratra.jaxws.weblogic.server.error");
            
         if (objInvocationError != null)
            strErrorMessage = objInvocationError.getMessage() != null ? objInvocationError.getMessage() : objInvocationError.toString();
            
         WSMUtils.getLogger().debug("JaxWSServerFaultTracer::faultMessage:" + strErrorMessage);
   
      } catch (Exception invokeE) {
         WSMUtils.getLogger().debug("JaxWSServerFaultTracer exception: " + WSMUtils.dumpStackTrace(invokeE));
         // Null means no fault; the caller treats an empty string the same way.
         return null;
      }

      return strErrorMessage;
   }
   
   protected String getTitle() {
      return "JaxWSServerFaultTracer";
   }
   
   /**
    * No metrics in this tracer.
    */
   protected IDataAccumulator createDataAccumulator(final String resourceName) {
      // Returning null means this tracer records no metric, only the fault report.
      return null;
   }

}
