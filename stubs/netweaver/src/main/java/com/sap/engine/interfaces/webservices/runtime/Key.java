/* Stand-in for NetWeaver's runtime Key (host class): a named value of an operation definition. */
package com.sap.engine.interfaces.webservices.runtime;

public class Key {
    private final String name;
    private final String value;

    public Key(String name, String value) {
        this.name = name;
        this.value = value;
    }

    public String getName() {
        return name;
    }

    public String getValue() {
        return value;
    }
}
