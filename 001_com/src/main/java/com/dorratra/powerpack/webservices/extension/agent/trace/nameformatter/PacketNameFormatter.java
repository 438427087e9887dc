/*
 * Fills {namespace}, {servicename} and {operationname} in a trace name from a packet object that
 * each subclass extracts from the invocation through getPacket. The packet's message supplies the
 * payload namespace and local part, used as namespace and operation name. Its public "endpoint"
 * field leads through the SEI model to the service QName, whose local part becomes the service
 * name. Resolved values are cached in the InvocationData under the same keys ANameFormatter reads.
 */
package com.dorratra.powerpack.webservices.extension.agent.trace.nameformatter;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.trace.INameFormatter;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.powerpack.webservices.KConstants;
import com.dorratra.powerpack.webservices.WSMUtils;
import com.dorratra.util.StringUtils;

import java.lang.reflect.Field;

public abstract class PacketNameFormatter implements INameFormatter, KConstants {

    private final IAgent agent;

    public PacketNameFormatter(IAgent agent) {
        this.agent = agent;
    }

    public abstract Object getPacket(InvocationData data) ;

    public String INameFormatter_format(String name, InvocationData data) {
        String operationName = null;
        String serviceName = null;
        String namespace = null;

        WSMUtils.getLogger().debug("\nSTART:PacketNameFormatter.INameFormatter_format()");

        try {
            try{
              // All lookups here are reflective. Any Exception is logged and formatting continues
              // with the values found before it, so a missing "endpoint" field still leaves
              // namespace and operation name set.
              Object objPacket = getPacket(data);
              Object objMessage = WSMUtils.invokeMethodOnObject(objPacket,"getMessage");
              namespace = (String)WSMUtils.invokeMethodOnObject(objMessage,"getPayloadNamespaceURI");
              WSMUtils.getLogger().debug("PacketNameFormatter.namespace:" + namespace);
              operationName = (String)WSMUtils.invokeMethodOnObject(objMessage,"getPayloadLocalPart");
              WSMUtils.getLogger().debug("PacketNameFormatter.operation:" + operationName);

              // getField finds only public fields, including inherited ones.
              Field fldWSEndpointImpl = objPacket.getClass().getField("endpoint");
              Object objWSEndpoint = fldWSEndpointImpl.get(objPacket);
              // With no endpoint, the name is returned with its placeholders untouched and nothing
              // is cached.
              if (objWSEndpoint == null) {
                return name;
              }

              Object seiModelObj = WSMUtils.invokeMethodOnObject(objWSEndpoint,"getSEIModel");
              if(seiModelObj != null){
                  Object svcnameObj = WSMUtils.invokeMethodOnObject(seiModelObj,"getServiceQName");
                  serviceName = (String)WSMUtils.invokeMethodOnObject(svcnameObj,"getLocalPart");
                  WSMUtils.getLogger().debug("PacketNameFormatter.serviceName:" + serviceName);
              }

              // Reached only when every lookup above succeeded. A null SEI model still caches null
              // as the service name.
              data.put("com.dorratra.powerpack.webservices.trace.NamespaceKey", namespace);
              data.put("com.dorratra.powerpack.webservices.trace.ServiceNameKey", serviceName);
              data.put("com.dorratra.powerpack.webservices.trace.OperationNameKey", operationName);
            }catch(Exception e1)
            {
                agent.IAgent_getModuleFeedback().error(e1);
            }

            if (name.indexOf("{namespace}", 0) >= 0) {
                // Namespace falls back to the service name, then to "UnknownService".
                if (namespace == null) {
                    namespace = serviceName;
                    if (serviceName == null) {
                        namespace = "UnknownService";
                    }
                }
                namespace = WSMUtils.formatToBeResourceSafe(namespace);
                name = StringUtils.replace(name, "{namespace}", namespace);
            }

            if (name.indexOf("{servicename}", 0) >= 0) {
                if (serviceName == null) {
                    serviceName = "UnknownService";
                }
                serviceName = WSMUtils.formatToBeResourceSafe(serviceName);
                name = StringUtils.replace(name, "{servicename}", serviceName);
            }

            if (name.indexOf("{operationname}", 0) >= 0) {
                if (operationName == null) {
                    operationName = "UnknownOperationName";
                }
                operationName = WSMUtils.formatToBeResourceSafe(operationName);
                name = StringUtils.replace(name, "{operationname}", operationName);
            }
            return name;
        } catch (Exception e) {
            // Errors during replacement are logged, and the name is returned with whatever
            // replacements were already made.
            agent.IAgent_getModuleFeedback().error(e);
        }
        return name;
    }
}
