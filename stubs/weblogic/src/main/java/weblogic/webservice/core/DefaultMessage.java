/* Stand-in for WebLogic 8's DefaultMessage (host class): a message's name and namespace. */
package weblogic.webservice.core;

import weblogic.webservice.Message;

public class DefaultMessage implements Message {
    private final String name;
    private final String namespace;

    public DefaultMessage(String name, String namespace) {
        this.name = name;
        this.namespace = namespace;
    }

    public String getName() {
        return name;
    }

    public String getNamespace() {
        return namespace;
    }
}
