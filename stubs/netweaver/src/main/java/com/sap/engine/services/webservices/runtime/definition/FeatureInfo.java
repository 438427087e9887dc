/* Stand-in for NetWeaver's FeatureInfo (host class): a server feature, the protocol that provides it and its configuration. */
package com.sap.engine.services.webservices.runtime.definition;

public class FeatureInfo {
    private String featureName;
    private String protocolID;
    private ConfigImpl configuration;

    public String getFeatureName() {
        return featureName;
    }

    public void setName(String featureName) {
        this.featureName = featureName;
    }

    public String getProtocolID() {
        return protocolID;
    }

    public void setProtocol(String protocolID) {
        this.protocolID = protocolID;
    }

    public void setConfiguration(ConfigImpl configuration) {
        this.configuration = configuration;
    }
}
