/* Stand-in for WebLogic 8's DefaultMessageContext (host class): the SOAP message context of a call, with its operation and properties. */
package weblogic.webservice.core;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.xml.rpc.handler.soap.SOAPMessageContext;
import javax.xml.soap.SOAPMessage;

import weblogic.webservice.Operation;

public class DefaultMessageContext implements SOAPMessageContext {
    private final Map<String, Object> properties = new HashMap<String, Object>();
    private SOAPMessage message;
    private final Operation operation;

    public DefaultMessageContext(SOAPMessage message, Operation operation) {
        this.message = message;
        this.operation = operation;
    }

    public Operation getOperation() {
        return operation;
    }

    public SOAPMessage getMessage() {
        return message;
    }

    public void setMessage(SOAPMessage message) {
        this.message = message;
    }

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
