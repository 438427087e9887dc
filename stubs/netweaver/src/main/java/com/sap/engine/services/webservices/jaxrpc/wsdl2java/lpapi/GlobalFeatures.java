/* Stand-in for NetWeaver's client GlobalFeatures (host class): the features every client port uses. */
package com.sap.engine.services.webservices.jaxrpc.wsdl2java.lpapi;

public class GlobalFeatures {
    private FeatureType[] features;

    public FeatureType[] getFeature() {
        return features;
    }

    public void setFeature(FeatureType[] features) {
        this.features = features;
    }
}
