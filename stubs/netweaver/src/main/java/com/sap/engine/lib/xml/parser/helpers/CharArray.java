/* Stand-in for NetWeaver's XML parser CharArray (host class): characters as the parser keeps them. */
package com.sap.engine.lib.xml.parser.helpers;

public class CharArray {
    private final String value;

    public CharArray(String value) {
        this.value = value;
    }

    public String toString() {
        return value;
    }
}
