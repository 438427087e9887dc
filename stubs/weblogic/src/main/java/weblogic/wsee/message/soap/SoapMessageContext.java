/* Stand-in for WebLogic 9/10's SoapMessageContext (host class): the SOAP message context of a call, with its dispatcher and properties. */
package weblogic.wsee.message.soap;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.xml.rpc.handler.soap.SOAPMessageContext;
import javax.xml.soap.SOAPMessage;

import weblogic.wsee.ws.dispatch.Dispatcher;

public class SoapMessageContext implements SOAPMessageContext {
    private final Map<String, Object> properties = new HashMap<String, Object>();
    private SOAPMessage message;
    private final Dispatcher dispatcher;

    public SoapMessageContext(SOAPMessage message, Dispatcher dispatcher) {
        this.message = message;
        this.dispatcher = dispatcher;
    }

    public Dispatcher getDispatcher() {
        return dispatcher;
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
