/*
 * Adapts the WLS8Formatter naming rules to a call whose first argument is a packet. It reads the
 * operation name and namespace from that packet's message through reflective getMessage,
 * getPayloadLocalPart and getPayloadNamespaceURI calls. The service name is inherited unchanged
 * from WLS8Formatter. Each override reports failures through WSMUtils.handleError and falls back
 * to "UnknownService".
 */
package com.dorratra.powerpack.webservices.extension.agent.trace.nameformatter.weblogic;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.powerpack.webservices.WSMUtils;

import java.lang.reflect.Field;

public class WLS10Formatter extends WLS8Formatter {

    /**
     * Per-instance cache filled by populatePort, so it holds the port from the most recent packet
     * passed to it.
     */
    private Object wSDLPort = null;
    private Class wSDLPortClass = null;

    public WLS10Formatter(IAgent agent) {
        super(agent);
    }

    // The packet is the first invocation parameter
    protected Object getPacket(InvocationData data) {
        // Any Throwable, including a missing parameter, becomes null, so both callers skip
        // extraction and return the placeholder.
        try {
            Object context = data.getInvocationParameterAsObject(0);
            return context;
        } catch(Throwable t) {
            WSMUtils.handleError(getAgent(), "WebServices_Error_Retrieving_Message_Context",t);
            return null;
        }
    }

    @Override
    public String getOperationName(InvocationData data) {


        String name = null;
 
        try {
         
            WSMUtils.getLogger().debug("WLS10Formatter getOperationName");
           //If we have the context. 
            Object context = getPacket(data);

            if (context != null) {
                //Get our message
                Object message =  WSMUtils.invokeMethodOnObject(context,"getMessage");

                Object localPart = WSMUtils.invokeMethodOnObject(message, "getPayloadLocalPart");

                // A null payload local part throws here and lands in the catch below, giving
                // "UnknownService".
                name = localPart.toString();

                name = WSMUtils.formatURLToBeResourceSafe(name);
                WSMUtils.getLogger().debug("WLS10Formatter getOperationName name=" + name);

            }

        } catch (Throwable t) {

            WSMUtils.handleError(getAgent(), "WebServices_Error_Determining_Operation_Name",t);

        }

        // An empty operation name maps to "UnknownService", not the "UnknownOperationName" used by
        // the parent class.
        return (name == null || name.equals("")) ? "UnknownService" : name;

    }

    /**
     * getDeclaredField looks only at fields declared on the packet's own runtime class, not its
     * superclasses. Any lookup or access failure propagates to the caller.
     */
    private void populatePort(Object packet) throws Exception {

        Class packetClass = packet.getClass();

        Field field = packetClass.getDeclaredField("endpoint");


        Object wSEndpoint = field.get(packet);

        wSDLPort =WSMUtils.invokeMethodOnObject(wSEndpoint, "getPort");

        wSDLPortClass = wSDLPort.getClass();

    }

    @Override
    public String getNamespace(InvocationData data) {

        String name = null;

        WSMUtils.getLogger().debug("WLS10Formatter getNamespace");

        try {

            Object context = getPacket(data);

            if (context != null) {

                Object message =  WSMUtils.invokeMethodOnObject(context,"getMessage");

                Object localPart = WSMUtils.invokeMethodOnObject(message, "getPayloadNamespaceURI");
                name = localPart.toString();
                name = WSMUtils.formatURLToBeResourceSafe(name);
            }
        } catch (Throwable t) {
            WSMUtils.handleError(getAgent(), "WebServices_Error_Determining_Service_Name", t);
        }
        WSMUtils.getLogger().debug("WLS10Formatter getNamespace=" + name);
        // A missing namespace also yields "UnknownService", so WLS8Formatter's "UnknownNamespace"
        // mapping does not apply here.
        return (name == null || name.equals("")) ? "UnknownService": name;

    }





}
