/*
 * Inserts a correlation SOAP header into outgoing WebSphere JAX-WS proxy calls and leaves data for
 * the asynchronous response tracers. When correlation insertion is enabled, start builds a new
 * outgoing correlation id. It adds a header element carrying that id to the outbound header map in
 * the proxy's request context. It also stores the start time and the invoked method name in that
 * same context. The asynchronous response time tracer later reads the start time under
 * soa_asynch_client. Finish does no work.
 */
package com.dorratra.powerpack.webservices.extension.agent.trace.websphere;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.trace.ASingleInstanceTracerFactory;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.ProbeIdentification;
import com.dorratra.introscope.agent.trace.ReentrancyLevel;
import com.dorratra.introscope.agent.transactiontrace.CorrelationId;
import com.dorratra.powerpack.webservices.WSMUtils;
import com.dorratra.util.feedback.IModuleFeedbackChannel;
import com.dorratra.util.properties.AttributeListing;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.namespace.QName;

/**
 * JAXWSProxyHandlerTracer
 * Client side trace for Correlation Insertion
 */
public class JAXWSProxyHandlerTracer extends ASingleInstanceTracerFactory {
   /**
    * Header Key for WAS modification.
    */
   private static final String WAS_INBOUND_SOAP_HEADER_KEY = "jaxws.binding.soap.headers.inbound";
   /**
    * Request context key for the outbound SOAP header map; this code stores under it a map from
    * header QName to a list of header XML strings.
    */
   private static final String WAS_OUTBOUND_SOAP_HEADER_KEY = "jaxws.binding.soap.headers.outbound";
   
   /**
    * Header Key for Asynch Client Trace
    */
   private static final String SOA_ASYNCH_CLIENT_KEY = "soa_asynch_client";
   /**
    * Header Key for Asynch WS operation
    */
   private static final String SOA_ASYNCH_OPNAME_KEY = "soa_asynch_opname";

   
   /**
    * Logger.
    */
   protected final IModuleFeedbackChannel logger;

   /**
    *  Instantiate the JAXWSProxyHandlerTracer.
    *  
    * @param agent                 Agent
    * @param parameters            The attribute listing
    * @param probe                 The ProbeIdentification
    * @param sampleTracedObject    Traced Object
    */
   public JAXWSProxyHandlerTracer(final IAgent agent, 
                                   final AttributeListing parameters, 
                                   final ProbeIdentification probe, 
                                   final Object sampleTracedObject) {
      super(agent, parameters, probe, sampleTracedObject);
      logger = agent.IAgent_getModuleFeedback();
   }

   /**
    * @see com.dorratra.introscope.agent.trace.ITracer#ITracer_startTrace(int, com.dorratra.introscope.agent.trace.InvocationData)
    */
   public void ITracer_startTrace(final int tracerIndex, final InvocationData data) {
      // With insertion disabled the request context is left untouched, so no start time is stored
      // either and the asynchronous response time tracer skips its average.
      if (!WSMUtils.correlationSOAPInsertionEnabled())
         return;


      long startTime = 0 ;
      // Taken before the header work, so the response time measured later includes it.
      startTime=System.currentTimeMillis();

      if (logger.isDebugEnabled()) logger.debug("START:JAXWSProxyHandlerTracer.ITracer_startTrace()");
      
      String operationName = null ;
      try {
         final Object objJAXWSProxyHandler = data.getInvocationObject();

         final Object objRequestContext = WSMUtils.invokeMethodOnObject(objJAXWSProxyHandler, "getRequestContext");
         if (logger.isDebugEnabled()) logger.debug("objRequestContext:" + objRequestContext);
         
         final CorrelationId corrId = new CorrelationId();
         corrId.incrementSequenceId();
         // The stripped header form of the outgoing id becomes the CorID attribute value of the
         // header element built below.
         final String correlationString = corrId.getCurrentOutgoingCorrelationIdStrippedForHeader();         
         if (logger.isDebugEnabled()) logger.debug("Outbound correlationString:" + correlationString);
         
         // Request Context
         final Map mapReqCtx = (Map)objRequestContext;
         
         //HeaderName -> Namespace and local name
         final Object existingHeaders = mapReqCtx.get(WAS_OUTBOUND_SOAP_HEADER_KEY);
         // Copies any existing header map instead of changing it in place; a missing or non-Map
         // value starts a new empty map.
         final Map outboundHeaders = existingHeaders instanceof Map ? new HashMap((Map) existingHeaders) : new HashMap();
         final List list1 = new ArrayList();
         // The header element is kept as an XML string in a one-element list, keyed by a QName in
         // the same namespace.
         list1.add("<WSCorIDSOAPHeader xmlns=\"http://www.vendor.example/apm\" CorID=\"" + correlationString + "\"/>");
         // Putting under the same QName replaces any earlier correlation header, so the map keeps
         // only one entry for it.
         outboundHeaders.put(new QName( "http://www.vendor.example/apm", "WSCorIDSOAPHeader" ), list1);
         
         // This stores the outbound header map, carrying over any headers already in the request
         // context.
         mapReqCtx.put(WAS_OUTBOUND_SOAP_HEADER_KEY, outboundHeaders);
         
         // Autoboxed to a Long, which matches the Long cast in the asynchronous response time
         // tracer.
         mapReqCtx.put(SOA_ASYNCH_CLIENT_KEY,startTime);
         // The first invocation argument is the invoked java.lang.reflect.Method, and its name is
         // kept as the asynchronous operation name.
         operationName = ((Method) data.getInvocationParameterAsObject(0)).getName();
          mapReqCtx.put(SOA_ASYNCH_OPNAME_KEY,operationName);
         
      } catch (Exception e) {
         // Failures, such as a request context that is not a Map, are logged, and the remaining
         // steps are skipped without stopping the call.
         logger.error(e);
      }
      if (logger.isDebugEnabled()) logger.debug("END:JAXWSProxyHandlerTracer.ITracer_startTrace()");
   }

   /**
    * @see com.dorratra.introscope.agent.trace.ITracer#ITracer_finishTrace(int, com.dorratra.introscope.agent.trace.InvocationData)
    */
   public void ITracer_finishTrace(final int tracerIndex, final InvocationData data) {
      if (!WSMUtils.correlationSOAPInsertionEnabled())
         return;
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
      // Always false, so this tracer never reports itself as shut off.
      return false;
   }

}
