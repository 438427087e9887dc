/*
 * Expands the placeholders {servicename}, {wsdlservicename}, {namespace} and {operationname} in a
 * trace name template, using values read from a request-context map that comes from the third
 * invocation parameter. The map is fetched by reflection through either asMap or getMapView; the
 * class chooses between them once, on its first call, and keeps the choice in static flags shared
 * by every instance. Each value it resolves is also stored in the InvocationData under a namespace
 * or operation-name key, so that later tracer code can read it. Any exception is reported through
 * the agent's module feedback, and the name is returned with whatever replacements were already
 * made.
 */
package com.dorratra.powerpack.webservices.extension.agent.trace.nameformatter.weblogic;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.trace.INameFormatter;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.powerpack.webservices.KConstants;
import com.dorratra.powerpack.webservices.WSMUtils;
import com.dorratra.util.StringUtils;

import java.lang.reflect.Method;
import java.util.Map;

public class SyncHandlerNameFormatter implements INameFormatter, KConstants {

    private final IAgent agent;

    public static final String kPropertyNamespace = "wily.jaxws.client.namespace";

    public static final String kPropertyOperation = "wily.jaxws.client.operationname";

    public static final String kPropertyEndpoint = "javax.xml.ws.service.endpoint.address";

    public static final String kPropertyWsdlServiceName = "wily.jaxws.client.wsdlservicename";

    public static final String kAsMapMethod = "asMap";

    public static final String kGetMapViewMethod = "getMapView";
    
    /**
     * The two flags below are static and volatile, so every instance sees one probe result. The
     * flags are only ever set to true, so concurrent first calls may each probe but can never undo
     * each other's result.
     */
    private static volatile boolean fUseAsMapMethod = false;
    private static volatile boolean fCheckedForAsMapMethodPresence = false;
    

    public SyncHandlerNameFormatter(IAgent agent2) {
        agent = agent2;
        WSMUtils.getLogger().info("SyncHandlerFormatter::loaded");
    }

    /**
     * Returns null when the name is null or no map can be obtained. Otherwise it returns the
     * template with each placeholder it contains replaced; any placeholder not present in the
     * template is skipped and its property is never read.
     */
    public String INameFormatter_format(String name, InvocationData data) {
        boolean isDebugEnabled = WSMUtils.getLogger().isDebugEnabled();

        if (name == null) {
            if (isDebugEnabled)
                WSMUtils.getLogger().debug("INVALID name to format.NULL");
            return null;
        }

        String operationName = null;
        String serviceName = null;
        String namespace = null;
        String wsdlServiceName = null;

        try {
            Object mapViewRc = null;
            if (isDebugEnabled) {
                WSMUtils.getLogger().debug("SyncHandlerNameFormatter::invObj:" + data.getInvocationObject().getClass().getName());
                WSMUtils.getLogger().debug(
                        "SyncHandlerNameFormatter::invObj details:" + data.getInvocationParameterCount()
                                + " " + data.getInvocationParameterAsObject(2).getClass().getName());
            }
            // The request context is taken from parameter index 2, the third argument of the
            // intercepted call.
            Object objRequestContext = data.getInvocationParameterAsObject(2);
            // Probe once for asMap; otherwise fall back to getMapView
            if (!fCheckedForAsMapMethodPresence && !fUseAsMapMethod) {
                if (isDebugEnabled) {
                    WSMUtils.getLogger().debug("looking for method asMap in RequestContext"); 
                }
                try {
                    Method methodDesc = WSMUtils.getMethodForObject( objRequestContext, kAsMapMethod, new Class[0]);
                    if ( methodDesc != null ) {
                        // use asMap method
                        fUseAsMapMethod = true;
                    }
                } catch ( Exception e) {
                    if (isDebugEnabled) {
                        WSMUtils.getLogger().debug("SyncHandlerNameFormatter::invObj: exception finding asMap" + e);
                    }
                }
                if (isDebugEnabled) {
                    WSMUtils.getLogger().debug("method asMap was " + (fUseAsMapMethod?"":"not") + " found in RequestContext object class" ); 
                }
                // This is set even when the probe threw, so one failed lookup commits the class to
                // getMapView from then on.
                fCheckedForAsMapMethodPresence = true;
            }
            
            if ( fUseAsMapMethod ) {
            	 mapViewRc = WSMUtils.invokeMethodOnObject(objRequestContext,kAsMapMethod);
            } else {
            	mapViewRc = WSMUtils.invokeMethodOnObject(objRequestContext,kGetMapViewMethod);
            }
           
            
            // A missing map returns null rather than the unchanged template, so callers get no
            // name at all for this call.
            if (mapViewRc == null) {
                agent.IAgent_getModuleFeedback().error("SyncHandlerNameFormatter - no map available");
                return null;
            }

            // If the returned object is not a Map, the ClassCastException goes to the outer catch
            // and the template comes back unexpanded.
            Map mapRequestContext = ((Map) mapViewRc);
            // Placeholders are handled in a fixed order: service, WSDL service, namespace, then
            // operation. Because all three of the first blocks write the same NamespaceKey, the
            // last one present wins. For example, with the template "{servicename}.{namespace}"
            // the key ends up holding the namespace value.
            if (name.indexOf("{servicename}", 0) >= 0) {
                serviceName = (String) mapRequestContext.get(kPropertyEndpoint);
                if (serviceName == null) {
                    serviceName = ("UnknownService");
                }
                serviceName = WSMUtils.formatToBeResourceSafe(serviceName);
                data.put("com.dorratra.powerpack.webservices.trace.NamespaceKey", serviceName);
                if (isDebugEnabled) {
                    WSMUtils.getLogger().debug("SyncHandlerNameFormatter::serviceName:" + serviceName);
                }
                name = StringUtils.replace(name, "{servicename}", serviceName);
            }

            // Same pattern as the service name, but the value is read from the WSDL service-name
            // property, with the same "UnknownService" fallback.
            if (name.indexOf("{wsdlservicename}", 0) >= 0) {
                wsdlServiceName = (String) mapRequestContext.get(kPropertyWsdlServiceName);
                if (wsdlServiceName == null) {
                    wsdlServiceName = ("UnknownService");
                }
                wsdlServiceName = WSMUtils.formatToBeResourceSafe(wsdlServiceName);
                data.put("com.dorratra.powerpack.webservices.trace.NamespaceKey", wsdlServiceName);
                if (isDebugEnabled) {
                    WSMUtils.getLogger().debug("SyncHandlerNameFormatter::wsdlServiceName:" + wsdlServiceName);
                }
                name = StringUtils.replace(name, "{wsdlservicename}", wsdlServiceName);
            }

            if (name.indexOf("{namespace}", 0) >= 0) {
                namespace = (String) mapRequestContext.get(kPropertyNamespace);
                // fall back to the endpoint address
                if (namespace == null) {
                    namespace = (String) mapRequestContext.get(kPropertyEndpoint);
                }
                // This fallback applies only when both the namespace property and the endpoint
                // address are absent.
                if (namespace == null) {
                    namespace = ("UnknownNamespace");
                }
                namespace = WSMUtils.formatToBeResourceSafe(namespace);
                data.put("com.dorratra.powerpack.webservices.trace.NamespaceKey", namespace);
                if (isDebugEnabled) {
                    WSMUtils.getLogger().debug("SyncHandlerNameFormatter::NameSpace:" + namespace);
                }
                name = StringUtils.replace(name, "{namespace}", namespace);
            }

            // This block writes to a separate OperationNameKey, so it never overwrites the
            // namespace key set above.
            if (name.indexOf("{operationname}", 0) >= 0) {
                operationName = (String) mapRequestContext.get(kPropertyOperation);
                if (operationName == null)
                    operationName = ("UnknownOperationName");
                operationName = WSMUtils.formatToBeResourceSafe(operationName);
                data.put("com.dorratra.powerpack.webservices.trace.OperationNameKey", operationName);
                name = StringUtils.replace(name, "{operationname}", operationName);
            }

        } catch (Exception e) {
            // The name keeps any replacements done before the failure. If the cast fails after
            // {servicename} is replaced, the result still has the service name but the other
            // placeholders remain.
            agent.IAgent_getModuleFeedback().error(e);
        }
        if (isDebugEnabled) {
            WSMUtils.getLogger().debug("SyncHandlerFormatter::ended");
        }
        return name;
    }

}
