/*
 * Reads an incoming correlation ID on the WebLogic server side, reaching the message through
 * reflection on the first invocation parameter. ITracer_startTrace tries the CorID MIME header
 * first. Only if that finds nothing and SOAP reading is on does it look for a WSCorIDSOAPHeader
 * element, read its CorID attribute and remove the element. A CorrelationId is built from the
 * value found, or with no argument when none is found, and the superclass start method runs last.
 */
package com.dorratra.powerpack.webservices.extension.agent.trace.correlation;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.ProbeIdentification;
import com.dorratra.introscope.agent.transactiontrace.CorrelationId;
import com.dorratra.powerpack.webservices.WSMUtils;
import com.dorratra.util.properties.AttributeListing;

import java.util.Iterator;

public class WL9ServerCorrelationTracer extends WSCorrelationTracer
{
  public WL9ServerCorrelationTracer(IAgent agent, AttributeListing parameters, ProbeIdentification probe, Object sampleTracedObject)
  {
    super(agent, parameters, probe, sampleTracedObject);
    // Replaces the inherited logger with the agent's module feedback, which all logging through
    // the logger field in this class then uses.
    logger = agent.IAgent_getModuleFeedback();
  }

  public void ITracer_finishTrace(int tracerIndex, InvocationData data)
  {
    logger.debug("WL9ServerCorrelationTracer.ITracer_finishTrace");
    super.ITracer_finishTrace(tracerIndex, data);
  }

  public void ITracer_startTrace(int tracerIndex, InvocationData data) {
    logger.debug("WL9ServerCorrelationTracer.ITracer_startTrace");
    boolean correlationIdFound = false;
    try {
      Object messageContext = data.getInvocationParameterAsObject(0);

      boolean isHTTPCorrelationEnabled = WSMUtils.correlationHTTPReadEnabled();
      // Returns false without touching the message when HTTP reading is off, leaving the SOAP
      // lookup below to decide.
      correlationIdFound = readHTTPCorrelationInfo(messageContext, isHTTPCorrelationEnabled);

      if (WSMUtils.correlationSOAPReadEnabled()) {
        if (!correlationIdFound)
        {
          Object message = WSMUtils.invokeMethodOnObject(messageContext, "getMessage");
          Object soapPart = WSMUtils.invokeMethodOnObject(message, "getSOAPPart");
          Object envelope = WSMUtils.invokeMethodOnObject(soapPart, "getEnvelope");
          Object soapHeader = WSMUtils.invokeMethodOnObject(envelope, "getHeader");
          Object childElement = null;
          // Only children whose runtime class is weblogic.xml.saaj.SOAPHeaderElementImpl are
          // compared by local name; the loop stops at the first WSCorIDSOAPHeader.
          if (soapHeader != null) {
            logger.debug("WL9ServerCorrelationTracer.ITracer_startTrace header !=null");
            Iterator itr = (Iterator)WSMUtils.invokeMethodOnObject(soapHeader, "getChildElements");

            while (itr.hasNext()) {
              childElement = itr.next();
              logger.debug("WL9ServerCorrelationTracer.ITracer_startTrace soap in while childElement=" + childElement.getClass());
              if (childElement.getClass().getName().equals("weblogic.xml.saaj.SOAPHeaderElementImpl")) {
                Object elementName = WSMUtils.invokeMethodOnObject(childElement, "getElementName");
                String headerName = (String)WSMUtils.invokeMethodOnObject(elementName, "getLocalName");
                logger.debug("WL9ServerCorrelationTracer.ITracer_startTrace SOAP headerName=" + headerName);
                if (headerName.equals("WSCorIDSOAPHeader")) {
                  if ((logger != null) && (logger.isDebugEnabled())) {
                    logger.debug("WL9ServerCorrelationTracer::CorId Found.");
                  }
                  // Set as soon as the element is found, before its attribute is read, so an
                  // element with an empty or missing CorID still counts as found and the
                  // no-argument fallback at the end is skipped.
                  correlationIdFound = true;
                  Object attrName = WSMUtils.invokeMethodOnObject(envelope, "createName", new Class[] { String.class }, new Object[] { "CorID" });

                  // The Name type for the getAttributeValue lookup is loaded through the thread's
                  // context class loader without initialisation rather than through this class's
                  // loader.
                  ClassLoader threadClassLoader = Thread.currentThread().getContextClassLoader();
                  String corrID = (String)WSMUtils.invokeMethodOnObject(childElement, "getAttributeValue",
                    new Class[] { Class.forName("javax.xml.soap.Name", false, threadClassLoader) }, new Object[] { attrName });

                  if ((corrID != null) && (!corrID.equals(""))) {
                    new CorrelationId(corrID);
                    correlationIdFound = true;
                  }
                  if ((logger != null) && (logger.isDebugEnabled())) {
                    logger.debug("WL9ServerCorrelationTracer CorID: " + corrID);
                  }
                  // The element is removed whether or not its attribute held a value, so the
                  // correlation header does not stay in the message passed on.
                  WSMUtils.invokeMethodOnObject(soapHeader,
                    "removeChild", new Class[] { Class.forName("org.w3c.dom.Node") }, new Object[] { childElement });

                  break;
                }
              }
            }
          } else {
            logger.debug("WL9ServerCorrelationTracer.ITracer_startTrace header ==null");
          }
        }
      }
    }
    catch (Exception e) {
      // Errors are only reported, so the fallback and the superclass call below still run.
      WSMUtils.handleException(getAgent(), "WL9ServerCorrelationTracer:ITracer_startTrace", e);
    }

    if (!correlationIdFound) {
      new CorrelationId();
    }
    super.ITracer_startTrace(tracerIndex, data);
  }

  protected boolean readHTTPCorrelationInfo(Object messageContext, boolean isHTTPCorrelationEnabled)
    throws Exception
  {
    boolean correlationIdFound = false;
    if (isHTTPCorrelationEnabled) {
      Object soapMess = WSMUtils.invokeMethodOnObject(messageContext, "getMessage");
      Object mimeheaders = WSMUtils.invokeMethodOnObject(soapMess, "getMimeHeaders");
      correlationIdFound = getCorrelationInfoToHttpHeaders(mimeheaders);
    }
    return correlationIdFound;
  }

  /**
   * Reads every CorID value; with ["a", "b"] it logs that several exist and builds the
   * CorrelationId from "a". A null or empty array builds a no-argument CorrelationId here and
   * returns false, after which ITracer_startTrace may try SOAP and, failing that, build another
   * no-argument one.
   */
  protected boolean getCorrelationInfoToHttpHeaders(Object mimeheaders)
    throws Exception
  {
    boolean correlationIdFound = false;
    String[] corid = (String[])WSMUtils.invokeMethodOnObject(mimeheaders, "getHeader", new Class[] { String.class }, new Object[] { "CorID" });

    if ((corid != null) && (corid.length > 0)) {
      if (corid.length > 1) {
        logger.info("WL9ServerCorrelationTracer: multiple Correlation ID values found, the first value will be used");
      }
      new CorrelationId(corid[0]);
      logger.debug("WL9ServerCorrelationTracer.ITracer_startTrace http correlationid found");
      correlationIdFound = true;
    } else {
      new CorrelationId();
      logger.debug("WL9ServerCorrelationTracer.ITracer_startTrace http correlationid not found");
    }

    return correlationIdFound;
  }
}
