/* Stand-in for WebSphere's web-services engine MessageContext (host class): the SOAP message context of a call, with its operation and properties. */
package com.ibm.ws.webservices.engine;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.xml.rpc.handler.soap.SOAPMessageContext;
import javax.xml.soap.SOAPMessage;

import com.ibm.ws.webservices.engine.description.OperationDesc;

public class MessageContext implements SOAPMessageContext {
    private final Map<String, Object> properties = new HashMap<String, Object>();
    private SOAPMessage message;
    private final OperationDesc operation;

    public MessageContext(SOAPMessage message, OperationDesc operation) {
        this.message = message;
        this.operation = operation;
    }

    public OperationDesc getOperation() {
        return operation;
    }

    public SOAPMessage getMessage() {
        return message;
    }

    public void setMessage(SOAPMessage message) {
        this.message = message;
    }

    /**
     * In this stub the roles list is always empty, whereas JAX-RPC's SOAPMessageContext gives the
     * SOAP actor roles that the handler chain plays for this message.
     */
    public String[] getRoles() {
        return new String[0];
    }

    public void setProperty(String name, Object value) {
        properties.put(name, value);
    }

    public Object getProperty(String name) {
        return properties.get(name);
    }

    public void removeProperty(String name) {
        properties.remove(name);
    }

    public boolean containsProperty(String name) {
        return properties.containsKey(name);
    }

    public Iterator getPropertyNames() {
        return properties.keySet().iterator();
    }
}
