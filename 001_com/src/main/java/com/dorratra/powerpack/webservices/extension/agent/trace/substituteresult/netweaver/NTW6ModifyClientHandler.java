/*
 * Builds a client-side web service feature from handler configuration "2" and splices it into a
 * GlobalFeatures list, and also puts a client protocol at the front of a ProtocolList. The feature
 * is built once, lazily, inside FeatureHolder the first time getWsdmFeature runs, and is shared by
 * every later call. modifyFeaturesList is the entry point for features: it fetches the shared
 * feature and hands it to prependWSDMHandler, which either overwrites an entry with the same name
 * or puts the feature first. If building the feature failed, the shared value stays null and lists
 * pass through unchanged.
 */
package com.dorratra.powerpack.webservices.extension.agent.trace.substituteresult.netweaver;

import com.sap.engine.services.webservices.jaxrpc.wsdl2java.ProtocolList;
import com.sap.engine.services.webservices.jaxrpc.wsdl2java.lpapi.FeatureType;
import com.sap.engine.services.webservices.jaxrpc.wsdl2java.lpapi.GlobalFeatures;
import com.sap.engine.services.webservices.jaxrpc.wsdl2java.lpapi.PropertyType;
import com.dorratra.powerpack.webservices.WSMUtils;
import com.dorratra.powerpack.webservices.extension.agent.WSDMHandlerInstantiationException;
import com.dorratra.powerpack.webservices.handlers.netweaver.client.WSDMClientProtocol;

import java.util.Enumeration;
import java.util.Hashtable;

public class NTW6ModifyClientHandler {
    /**
     * Lazy Initialization of feature
     */
    private static class FeatureHolder {
        /**
         * Assigned by the static block below when FeatureHolder is first touched; stays null if
         * getWSDMHandler throws, which makes modifyFeaturesList return its input as is.
         */
        public static FeatureType wsdmFeature = null;

        static {
            try {
                wsdmFeature = getWSDMHandler(WSMUtils.getWSDMHandlerConfig("2"));
            } catch (WSDMHandlerInstantiationException e) {
                // The error is only logged and not rethrown, so class initialization completes and
                // later calls simply see a null feature.
                onError(e);
            }
        }

        private static void onError(Exception e) {
            String message = Thread.currentThread() + " Caught unexpected exception while modifying client handlers " + e;
            WSMUtils.getLogger().error(message);
        }
    }

    public static FeatureType getWsdmFeature() {
        // The first call triggers FeatureHolder's static initializer, so the config is read and
        // the feature built once per loaded class, with the JVM serializing concurrent first
        // calls.
        return FeatureHolder.wsdmFeature;
    }


    /**
     * Returns the list with the given feature either replacing the entry of the same name, which
     * keeps its position, or added at index 0. A null list is replaced by a new GlobalFeatures
     * holding only the feature.
     */
    private static GlobalFeatures prependWSDMHandler(GlobalFeatures globalFeatures, FeatureType feature) {
        GlobalFeatures gfeatures = globalFeatures;
        try {
            if (gfeatures == null) {
                gfeatures = new GlobalFeatures();
            }
            FeatureType[] features = gfeatures.getFeature();
            if (features != null) {
                boolean isExists = false;
                for (int i = 0; i < features.length; i++) {
                    /**
                     * When the same Feature Name is found we replace the feature type.
                     */
                    if (features[i].getName().equals(feature.getName())) {
                        // In-place overwrite keeps the slot: [A, W_old, B] becomes [A, W, B],
                        // matched on getName only.
                        features[i] = feature;
                        isExists = true;
                        WSMUtils.getLogger().debug("Feature Already Exists");
                        break;
                    }
                }
                WSMUtils.getLogger().debug("Feature does not exist.Add the Feature");
                if (!isExists) {
                    // No match, so build a one-longer array with the new feature first and the old
                    // entries shifted right: [A, B] becomes [W, A, B].
                    FeatureType[] features1 = new FeatureType[features.length + 1];
                    System.arraycopy(features, 0, features1, 1, features.length);
                    features1[0] = feature;
                    features = features1;
                }
            } else {
                features = new FeatureType[1];
                features[0] = feature;
                WSMUtils.getLogger().debug("Adding Feature");
            }
            // Needed even after an in-place overwrite, because in the prepend and empty cases
            // features now refers to a new array.
            gfeatures.setFeature(features);
            printFeatures(gfeatures);
            return gfeatures;
        } catch (Exception e) {
            // Any failure, such as a feature with a null name, is only traced, and the input is
            // returned.
            WSMUtils.getLogger().trace(WSMUtils.getModule(), e.toString());
        }
        // Reached only after an exception; returns the caller's object, so a null input stays null
        // instead of becoming the GlobalFeatures created above.
        return globalFeatures;
    }

    public static void insertFeature(FeatureType feature, FeatureType[] features) {
    }

    private static void printFeatures(GlobalFeatures gfeatures) {
        // Logs every feature's name and provider only when debug is enabled, so the array is not
        // walked otherwise.
        if (WSMUtils.getLogger().isDebugEnabled()) {
            WSMUtils.getLogger().debug("Start Printing Client features");
            FeatureType[] newGlobalFeatures = gfeatures.getFeature();
            int nSize = newGlobalFeatures.length;
            FeatureType currentFeatureType;
            for (int i = 0; i < nSize; i++) {
                currentFeatureType = newGlobalFeatures[i];
                WSMUtils.getLogger().debug("FeatureType Name:" + currentFeatureType.getName());
                WSMUtils.getLogger().debug("FeatureType Protocol:" + currentFeatureType.getProvider());
            }
            WSMUtils.getLogger().debug("End Printing Client features");
        }

    }

    /**
     * Creates a new WSDMClientProtocol on every call and inserts it at index 0, creating the list
     * if null; no check is made for an entry already present.
     */
    public static ProtocolList modifyProtocolList(ProtocolList globalProtocols) {
        WSDMClientProtocol wsdmClientProtocol = new WSDMClientProtocol();

        if (globalProtocols == null) {
            globalProtocols = new ProtocolList();
        }
        globalProtocols.add(0, wsdmClientProtocol);

        return globalProtocols;
    }

    /**
     * Entry point for client features: returns the list with the shared feature applied, or the
     * input unchanged when no feature could be built.
     */
    public static GlobalFeatures modifyFeaturesList(GlobalFeatures globalFeatures) {
        WSMUtils.refreshLogLevels();

        GlobalFeatures newGlobalFeatures = globalFeatures;
        try {
            String message = Thread.currentThread() + " Getting Client global handler";
            WSMUtils.getLogger().debug(message);

            FeatureType wsdmFeature = getWsdmFeature();

            if (wsdmFeature != null)
                newGlobalFeatures = prependWSDMHandler(globalFeatures, wsdmFeature);
        } catch (ThreadDeath bomb) {
            return globalFeatures;
        }
        return newGlobalFeatures;
    }

    /**
     * Builds the client feature with a fixed name, original flag and provider, turning each config
     * entry into a PropertyType name/value pair. Any failure except ThreadDeath is wrapped in
     * WSDMHandlerInstantiationException.
     */
    private static FeatureType getWSDMHandler(Hashtable config) throws WSDMHandlerInstantiationException {
        FeatureType featureType = null;
        PropertyType[] result = null;
        String key = null;
        int i = 0;

        try {
            featureType = new FeatureType();

            // prependWSDMHandler matches on this name, so applying the feature again replaces the
            // earlier copy rather than adding a second one.
            featureType.setName("http://www.vendor.example/wsdmclientfeature");
            featureType.setOriginal(true);
            featureType.setProvider("WSDMClientProtocol");

            //Populate the property Types from Hashtable
            if (config != null) {
                // Sized to the entry count and filled through i, one slot per key; Hashtable
                // enumeration order is not defined, so property order is arbitrary.
                result = new PropertyType[config.size()];

                // initialize the enumeration
                Enumeration keys = config.keys();
                // iterate through Hashtable
                while (keys.hasMoreElements()) {
                    key = (String) keys.nextElement();

                    result[i] = new PropertyType();
                    result[i].setName(key);
                    // A non-String key or value raises ClassCastException, which the catch below
                    // wraps.
                    result[i].setValue((String) config.get(key));

                    i++;
                }
            }
            // With a null config the property array is left null.
            featureType.setProperty(result);
        } catch (ThreadDeath bomb) {
            // ThreadDeath is rethrown unwrapped so a thread stop is not turned into an
            // instantiation error.
            throw bomb; // NOSONAR - nothing to do here
        } catch (Throwable bomb) {
            throw new WSDMHandlerInstantiationException(bomb);
        }
        return featureType;
    }
}
