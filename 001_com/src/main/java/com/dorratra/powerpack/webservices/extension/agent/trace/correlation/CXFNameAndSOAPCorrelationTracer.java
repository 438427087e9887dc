/*
 * Restores the caller's correlation ID for an incoming CXF exchange. The start hook first tries
 * the HTTP protocol headers of the exchange's in-message. Only if that finds nothing and SOAP
 * reading is enabled does it scan the in-message's SOAP header list. It looks for a header in the
 * correlation namespace and reads that header's CorID attribute. Either path ends by constructing
 * a CorrelationId from the text it found. Both readers take the exchange as the first invocation
 * argument and each fetches the in-message on its own. The finish hook only delegates to the
 * parent.
 */
package com.dorratra.powerpack.webservices.extension.agent.trace.correlation;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.ProbeIdentification;
import com.dorratra.introscope.agent.transactiontrace.CorrelationId;
import com.dorratra.powerpack.webservices.KConstants;
import com.dorratra.powerpack.webservices.WSMUtils;
import com.dorratra.util.properties.AttributeListing;

import java.util.List;
import java.util.Map;

import javax.xml.namespace.QName;

import org.w3c.dom.Element;

public class CXFNameAndSOAPCorrelationTracer extends WSCorrelationTracer implements KConstants {

    
    public CXFNameAndSOAPCorrelationTracer(IAgent agent, AttributeListing parameters, ProbeIdentification probe, Object sampleTracedObject) {
        super(agent, parameters, probe, sampleTracedObject);
    }

    @Override
    public void ITracer_startTrace(int tracerIndex, InvocationData data) {
        try {
            boolean correlationIdFound = false;
            WSMUtils.refreshLogLevels();
                // THe logic
                // 1. read HTTP Header
                // 2. if HTTP found, no need to check anymore
                // 3. otherwise read SOAP Header
            boolean enableHttpRead = WSMUtils.correlationHTTPReadEnabled();
            // This is true only when an HTTP CorID list was present. A disabled HTTP read returns
            // false, so the SOAP path still gets its chance.
            correlationIdFound = readHTTPCorrelationInfo(data, enableHttpRead);
            if(!correlationIdFound) {
                // parsing SOAP info when enabled
                if (!WSMUtils.correlationSOAPReadEnabled())
                    return;
                Object objExchange = data.getInvocationParameterAsObject(0);
                // The in-message is used as a Map of CXF message properties. The SOAP header list
                // sits under the Header.list key and may be absent, in which case the loop is
                // skipped.
                Map mapInMessage = (Map) WSMUtils.invokeMethodOnObject(objExchange, "getInMessage");
                List  lstHeaders = (List) mapInMessage.get("org.apache.cxf.headers.Header.list");
                // Looping through Headers by hand, matching on the namespace

                String correlationId = null;
                if (lstHeaders != null) {
                    int nHeaders = lstHeaders.size();
                    for (int i = 0; i < nHeaders; i++) {
                        Object objHeader = lstHeaders.get(i);
                        Object currentQName = WSMUtils.invokeMethodOnObject(objHeader, "getName");
                        String namespace = (String)WSMUtils.invokeMethodOnObject(currentQName, "getNamespaceURI");
                        // Only the namespace URI is compared, not the local name, so any header in
                        // that namespace counts. The first match ends the scan.
                        if (namespace.equals(kCOR_HEADER_QNAME.getNamespaceURI())) {
                            Element elemWSSoapHeader = (Element)WSMUtils.invokeMethodOnObject(objHeader, "getObject");

                            // The matching header's object must be a DOM Element. If it has no
                            // CorID attribute, getAttributeNode yields null and the resulting
                            // exception is reported by the catch below.
                            correlationId = elemWSSoapHeader.getAttributeNode("CorID").getValue();
                            WSMUtils.getLogger().debug("CXFNameAndSOAPCorrelationTracer CorrelationId found" + correlationId);
                            break;
                        }
                    }
                }
                // The CorrelationId object is discarded, so only its constructor's side effects
                // matter.
                if(correlationId != null) {
                    // If we have valid correlationId, make it the current one
                    CorrelationId corId = new CorrelationId(correlationId);
                }
                if(correlationId == null) {
                    WSMUtils.getLogger().debug("CXFNameAndSOAPCorrelationTracer CorrelationId not found");
                }
            }

        } catch (Exception e) {
            // Reflection failures, a missing in-message and malformed headers all land here and
            // are reported through the agent instead of being rethrown.
            WSMUtils.handleException(getAgent(), "CXFNameAndSOAPCorrelationTracer ITracer_startTrace", e);
        }
    }

    @Override
    public void ITracer_finishTrace(int tracerIndex, InvocationData data) {
        super.ITracer_finishTrace(tracerIndex, data); 
    }

    /**
     * Only its namespace URI is used, to recognise the correlation header in the in-message header
     * list.
     */
    private static final QName kCOR_HEADER_QNAME =
        new QName("http://www.vendor.example/apm", "WSCorIDSOAPHeader");

   /**
    * Reading HTTP header based on data passed and _enable_ configuration of the HTTP read 
    * (fast path)
    */
    protected boolean readHTTPCorrelationInfo(InvocationData data, boolean isHTTPReadEnabled) throws Exception {
       boolean found = false;
      // When disabled, the exchange is not touched and false is returned.
      if(isHTTPReadEnabled) {
         Object objExchange = data.getInvocationParameterAsObject(0);
         Map mapInMessage = (Map) WSMUtils.invokeMethodOnObject(objExchange, "getInMessage");
          Map<String, List<String>> protocolHeaders = (Map<String, List<String>>)mapInMessage.get("org.apache.cxf.message.Message.PROTOCOL_HEADERS");     
          found = getCorrelationInfoFromHttpHeaders(protocolHeaders);
      }
      return found;
   }

    /**
     * From HTTP headers
     */
    protected boolean getCorrelationInfoFromHttpHeaders(Map<String, List<String>> protocolHeaders) throws Exception {
       boolean corIdFound = false;
       if(protocolHeaders != null) {
          // The key looked up is "corid", all lowercase. Whether it matches depends on how the
          // protocol-header map stores and compares header names.
          List<String> correlationIdList = protocolHeaders.get("CorID".toLowerCase());
          if(correlationIdList != null) {
              // The result counts as found as soon as a list exists. Only its first value is used,
              // and an empty list makes get(0) throw to the start hook's catch.
              corIdFound = true;
              CorrelationId corId = new CorrelationId(correlationIdList.get(0));
          } else {
              WSMUtils.getLogger().debug("CXFNameAndSOAPCorrelationTracer HTTP CorrelationId not found");
          }
       } else {
          WSMUtils.getLogger().debug("CXFNameAndSOAPCorrelationTracer protocolHeaders=null");
       }
       return corIdFound;
    }
   
   

}
