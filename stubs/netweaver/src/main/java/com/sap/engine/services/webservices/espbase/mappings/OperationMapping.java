/* Stand-in for NetWeaver 7.1's OperationMapping (host class): the WSDL operation a Java method maps to and its named properties. */
package com.sap.engine.services.webservices.espbase.mappings;

import java.util.Map;

public class OperationMapping {
    private final String wsdlOperationName;
    private final Map<String, String> properties;

    public OperationMapping(String wsdlOperationName, Map<String, String> properties) {
        this.wsdlOperationName = wsdlOperationName;
        this.properties = properties;
    }

    public String getWSDLOperationName() {
        return wsdlOperationName;
    }

    public String getProperty(String name) {
        return properties.get(name);
    }
}
