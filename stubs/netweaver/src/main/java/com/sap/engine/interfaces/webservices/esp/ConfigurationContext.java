/* Stand-in for NetWeaver 7.1's esp ConfigurationContext (host class): the message of a call and the dynamic context the protocols share for it. */
package com.sap.engine.interfaces.webservices.esp;

public class ConfigurationContext {
    private Object message;
    private final Context dynamicContext = new Context();

    public ConfigurationContext(Object message) {
        this.message = message;
    }

    public Object getMessage() {
        return message;
    }

    /** The runtime puts the response (or fault) message in place of the request. */
    public void setMessage(Object message) {
        this.message = message;
    }

    public Context getDynamicContext() {
        return dynamicContext;
    }
}
