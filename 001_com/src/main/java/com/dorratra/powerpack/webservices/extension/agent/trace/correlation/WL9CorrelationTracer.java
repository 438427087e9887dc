/*
 * Inserts the outgoing correlation ID into WebLogic SOAP client requests, reaching every WebLogic
 * and SAAJ object through reflection. ITracer_startTrace reads a dispatcher class name that this
 * thread stored under the key "WL9CorrelationTracer". Only for the client dispatcher does it call
 * processClientCorrelation. That method adds a CorID MIME header, then adds a WSCorIDSOAPHeader
 * element with a CorID attribute unless headerAlreadySet finds one. The superclass start method
 * runs last in every case.
 */
package com.dorratra.powerpack.webservices.extension.agent.trace.correlation;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.ProbeIdentification;
import com.dorratra.introscope.agent.transactiontrace.CorrelationId;
import com.dorratra.powerpack.webservices.WSMUtils;
import com.dorratra.util.properties.AttributeListing;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class WL9CorrelationTracer extends WSCorrelationTracer
{
  private final IAgent agent;
  final String tracerKey = "WL9CorrelationTracer";
  /**
   * Per-thread map behind the static set/get/clear methods; each thread gets its own HashMap on
   * first access, so a value stored by one thread is never seen by another and stays until that
   * thread calls clear().
   */
  private static ThreadLocal Cache = new ThreadLocal() {
    protected synchronized Object initialValue() {
      return new HashMap();
    }
  };

  public static void set(Object key, Object value) {
    get().put(key, value);
  }

  public static Object get(Object key) {
    return get().get(key);
  }

  private static Map get() {
    return (Map)Cache.get();
  }

  public static void clear() {
    get().clear();
  }

  public WL9CorrelationTracer(IAgent agent, AttributeListing parameters, ProbeIdentification probe, Object sampleTracedObject)
  {
    super(agent, parameters, probe, sampleTracedObject);
    this.agent = agent;
  }

  /**
   * Returns true at the first header child whose runtime class is
   * weblogic.xml.saaj.SOAPHeaderElementImpl and whose local name is WSCorIDSOAPHeader; children of
   * other classes are skipped. A null header gives false, and a reflective failure is reported
   * through handleException and also gives false.
   */
  private boolean headerAlreadySet(Object soapHeader)
  {
    try {
      boolean headerSet = false;
      if (soapHeader != null) {
        logger.debug("WL9CorrelationTracer.headerAlreadySet header !=null");
        Iterator itr = (Iterator)WSMUtils.invokeMethodOnObject(soapHeader, "getChildElements");
        Object childElement = null;
        while (itr.hasNext()) {
          childElement = itr.next();
          logger.debug("WL9CorrelationTracer.headerAlreadySet soap in while childElement=" + childElement.getClass());
          if (childElement.getClass().getName().equals("weblogic.xml.saaj.SOAPHeaderElementImpl"))
          {
            Object elementName = WSMUtils.invokeMethodOnObject(childElement, "getElementName");
            String headerName = (String)WSMUtils.invokeMethodOnObject(elementName, "getLocalName");
            logger.debug("WL9CorrelationTracer.headerAlreadySet SOAP headerName=" + headerName);
            if (headerName.equals("WSCorIDSOAPHeader")) {
              headerSet = true;
              if ((logger != null) && (logger.isDebugEnabled())) {
                logger.debug("WL9CorrelationTracer.headerAlreadySet::CorId Found.");
              }
              break;
            }
          }
        }
      }

      return headerSet;
    }
    catch (Exception e) {
      WSMUtils.handleException(this.agent, "WL9CorrelationTracer headerAlreadySet Error ", e);
    }return false;
  }

  private void processClientCorrelation(Object soapMessage)
  {
    try
    {
      String correlationString = new CorrelationId().getOutgoingCorrelationIdStrippedForHeader();

      logger.debug("WL9CorrelationTracer.processClientCorrelation correlationString=" + correlationString);

      insertHTTPCorrelationInfo(soapMessage, WSMUtils.correlationHTTPInsertionEnabled());

      // HTTP insertion runs before this check, so with SOAP insertion off the MIME header is still
      // added when HTTP insertion is on.
      if (!WSMUtils.correlationSOAPInsertionEnabled()) return;
      Object soapPart = WSMUtils.invokeMethodOnObject(soapMessage, "getSOAPPart");
      Object soapEnvelope = WSMUtils.invokeMethodOnObject(soapPart, "getEnvelope");
      Object soapHeader = WSMUtils.invokeMethodOnObject(soapEnvelope, "getHeader");

      // Skipping an existing element keeps a message handled twice from carrying two
      // WSCorIDSOAPHeader elements.
      if (!headerAlreadySet(soapHeader))
      {
        Object attrName = WSMUtils.invokeMethodOnObject(soapEnvelope, "createName", new Class[] { String.class }, new Object[] { "CorID" });

        // Creates the element with an empty prefix in the given namespace; the CorID Name made
        // from the envelope above is attached to it as an attribute next.
        Object soapElement = WSMUtils.invokeMethodOnObject(soapHeader,
          "addChildElement", new Class[] { String.class, String.class, String.class }, new Object[] { 
          "WSCorIDSOAPHeader", "", "http://www.vendor.example/apm" });
        // The Name parameter type is loaded through the thread's context class loader without
        // initialisation, not through this class's loader, for the reflective lookup of
        // addAttribute(Name, String).
        ClassLoader threadClassLoader = Thread.currentThread().getContextClassLoader();
        WSMUtils.invokeMethodOnObject(soapElement, "addAttribute",
          new Class[] { Class.forName("javax.xml.soap.Name", false, threadClassLoader), String.class }, new Object[] { attrName, correlationString });

        WSMUtils.invokeMethodOnObject(soapElement, "addNamespaceDeclaration", new Class[] { String.class, String.class }, new Object[] { "", "http://www.vendor.example/apm" });
      }
    }
    catch (Exception e)
    {
      WSMUtils.handleException(this.agent, "WL9CorrelationTracer processClientCorrelation Error ", e);
    }
  }

  /**
   * With the flag off nothing is read from the message; with it on, a CorID entry is appended to
   * the message's MIME headers.
   */
  protected void insertHTTPCorrelationInfo(Object soapMessage, boolean isHTTPCorrelationEnabled) throws Exception
  {
    if (isHTTPCorrelationEnabled) {
      Object mimeheaders = WSMUtils.invokeMethodOnObject(soapMessage, "getMimeHeaders");
      addCorrelationInfoToHttpHeaders(mimeheaders);
    }
  }

  protected void addCorrelationInfoToHttpHeaders(Object mimeheaders)
    throws Exception
  {
    String corId = new CorrelationId().getOutgoingCorrelationIdStrippedForHeader();
    WSMUtils.invokeMethodOnObject(mimeheaders, "addHeader", new Class[] { String.class, String.class }, new Object[] { "CorID", corId });
  }

  /**
   * Works only when debug logging is on, walking to the SOAP header and calling headerAlreadySet
   * just for its debug output; the result is not used.
   */
  public void ITracer_finishTrace(int index, InvocationData data)
  {
    try {
      if ((logger != null) && (logger.isDebugEnabled())) {
        WSMUtils.getLogger().debug("WL9CorrelationTracer.ITracer_finishTrace ");
        Object messageContext = data.getInvocationParameterAsObject(0);
        Object soapMessage = WSMUtils.invokeMethodOnObject(messageContext, "getMessage");
        Object soapPart = WSMUtils.invokeMethodOnObject(soapMessage, "getSOAPPart");
        Object soapEnvelope = WSMUtils.invokeMethodOnObject(soapPart, "getEnvelope");
        Object soapHeader = WSMUtils.invokeMethodOnObject(soapEnvelope, "getHeader");
        headerAlreadySet(soapHeader);
      }
    }
    catch (Exception e) {
      WSMUtils.handleException(this.agent, "WL9CorrelationTracer ITracer_finishTrace Error ", e);
    }
  }

  /**
   * Example: with "weblogic.wsee.ws.dispatch.client.ClientDispatcher" stored for this thread the
   * ID is inserted; with the server dispatcher name, any other name, or nothing stored, no
   * insertion happens.
   */
  public void ITracer_startTrace(int tracerIndex, InvocationData data)
  {
    try
    {
      String dispatcherType = (String)get("WL9CorrelationTracer");

      Object messageContext = data.getInvocationParameterAsObject(0);
      Object soapMessage = WSMUtils.invokeMethodOnObject(messageContext, "getMessage");
      WSMUtils.getLogger().debug("WL9CorrelationTracer:: cache size" + get().size());

      ClassLoader wsdmClassLoader = getClass().getClassLoader();
      WSMUtils.getLogger().debug("WL9CorrelationTracer: wsdmClassLoader=" + wsdmClassLoader);

      if (dispatcherType != null)
        if (dispatcherType.equals("weblogic.wsee.ws.dispatch.server.ServerDispatcher"))
          WSMUtils.getLogger().debug("WLS9CorrelationTracer ServerDispatcher do nothing");
        else if (dispatcherType.equals("weblogic.wsee.ws.dispatch.client.ClientDispatcher")) {
          WSMUtils.getLogger().debug("WLS9CorrelationTracer ClientDispatcher");
          processClientCorrelation(soapMessage);
        }
        else {
          WSMUtils.getLogger().debug("Detected unsupported Weblogic dispatcher");
        }
    }
    catch (Exception e)
    {
      WSMUtils.handleException(this.agent, "WL9CorrelationTracer Error ", e);
    }
    // Placed after the catch, so the superclass start runs even when insertion throws.
    super.ITracer_startTrace(tracerIndex, data);
  }
}
