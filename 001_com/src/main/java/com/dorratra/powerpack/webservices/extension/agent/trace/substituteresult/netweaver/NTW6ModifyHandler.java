/*
 * Registers a server protocol factory and builds a server-side feature from handler configuration
 * "1", then appends that feature to the end of a FeatureInfo array. Both steps run once in
 * FeatureHolder's static block, triggered by the first getWsdmFeature call. modifyFeaturesList is
 * the entry point: it passes the shared feature to appendWSDMHandler, which adds it only when no
 * entry already carries the protocol ID "WSDMProtocol". The caller's array is never modified; a
 * new array is returned when something is added.
 */
package com.dorratra.powerpack.webservices.extension.agent.trace.substituteresult.netweaver;

import com.sap.engine.services.webservices.runtime.component.ProtocolFactoryRegistry;
import com.sap.engine.services.webservices.runtime.definition.ConfigImpl;
import com.sap.engine.services.webservices.runtime.definition.FeatureInfo;
import com.sap.engine.services.webservices.runtime.definition.PropertyDescriptorInterfaceImpl;
import com.sap.engine.services.webservices.server.WSContainer;
import com.dorratra.powerpack.webservices.WSMUtils;
import com.dorratra.powerpack.webservices.extension.agent.WSDMHandlerInstantiationException;
import com.dorratra.powerpack.webservices.handlers.netweaver.server.WSDMProtocolFactory;

import java.util.Enumeration;
import java.util.Hashtable;

public class NTW6ModifyHandler {
    /**
     * Lazy Initialization of feature
     */
    private static class FeatureHolder {
        /**
         * Set once during class initialization; null when getWSDMHandler fails, in which case
         * modifyFeaturesList returns its input unchanged.
         */
        public static FeatureInfo wsdmFeature = null;

        static {
            // register the WSDM protocol factory
            try {
                ProtocolFactoryRegistry protocolFactoryRegistry = WSContainer.getProtocolFactoryRegistry();
                // The factory is registered under "WSDMProtocol", the same ID that getWSDMHandler
                // sets on the feature and checkForDuplicates searches for. A registration failure
                // is printed and the feature is still built.
                protocolFactoryRegistry.registerProtocolFactory("WSDMProtocol",
                        new WSDMProtocolFactory(WSContainer.getServiceContext()));
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            try {
                // Configuration "1" selects the server-side settings; the client class uses "2".
                wsdmFeature = getWSDMHandler(WSMUtils.getWSDMHandlerConfig("1"));
            } catch (WSDMHandlerInstantiationException e) {
                onError(e);
            }
        }

        private static void onError(Exception e) {
            String message = Thread.currentThread() + " Caught unexpected exception while modifying client handlers " + e;
            WSMUtils.getLogger().error(message);
        }
    }

    public static FeatureInfo getWsdmFeature() {
        // The first call runs FeatureHolder's static block, so registration and feature building
        // happen once per loaded class.
        return FeatureHolder.wsdmFeature;
    }

    /**
     * Returns the array with the shared feature appended, or the input itself when no feature
     * exists, it is already present, or the thread is being stopped.
     */
    public static FeatureInfo[] modifyFeaturesList(FeatureInfo[] globalFeatures) {
        WSMUtils.refreshLogLevels();

        FeatureInfo[] newGlobalFeatures = globalFeatures;
        try {
            String message = Thread.currentThread() + " Getting global handler";
            WSMUtils.getLogger().debug(message);

            FeatureInfo wsdmFeature = getWsdmFeature();

            if (wsdmFeature != null) {
                newGlobalFeatures = appendWSDMHandler(globalFeatures, wsdmFeature);
            }
        } catch (ThreadDeath bomb) {
            return globalFeatures;
        }
        return newGlobalFeatures;
    }

    // append the WSDM handler to the end of the list
    private static FeatureInfo[] appendWSDMHandler(FeatureInfo[] globalFeatures, FeatureInfo wsdmFeature) {
        WSMUtils.getLogger().debug("Server Protocol appendWSMDHandler..");
        String message = Thread.currentThread() + " [::appendWSDMHandler]  Appending WSDM handler to Global Features chain, size=actual global features " + globalFeatures.length;
        WSMUtils.getLogger().trace(WSMUtils.getModule(), message);

        FeatureInfo[] modifiedFeatures = null;
        FeatureInfo[] actualFeatures = globalFeatures;

        try {
            // Appends only when no entry already has protocol ID "WSDMProtocol" and the array is
            // not null; the length test always holds for a non-null array.
            if (!checkForDuplicates(actualFeatures) && actualFeatures != null && actualFeatures.length >= 0) {
                int nSize = actualFeatures.length;
                // A fresh array one longer keeps the input untouched: [A, B] becomes [A, B, W].
                modifiedFeatures = new FeatureInfo[nSize + 1];
                if (nSize > 0)
                    System.arraycopy(actualFeatures, 0, modifiedFeatures, 0, nSize);    // copy original handlers

                modifiedFeatures[nSize] = wsdmFeature;

                printFeatures(modifiedFeatures);
            }
        } catch (Exception e) {
            // For example, a null element makes checkForDuplicates throw, and the original array
            // is returned.
            return actualFeatures;
        }
        // keep the original list when the WSDM handler is already present
        return modifiedFeatures != null ? modifiedFeatures : actualFeatures;
    }

    private static void printFeatures(FeatureInfo[] modifiedFeatures) {
        // Walks the array only when debug is enabled, and logs null slots instead of dereferencing
        // them.
        if (WSMUtils.getLogger().isDebugEnabled()) {
            WSMUtils.getLogger().debug("Start Printing server side feature");
            FeatureInfo debugFeature;
            for (int i = 0; i < modifiedFeatures.length; i++) {
                debugFeature = modifiedFeatures[i];
                if (debugFeature != null) {
                    WSMUtils.getLogger().debug("Protocol:" + debugFeature.getProtocolID());
                    WSMUtils.getLogger().debug("FeatureName:" + debugFeature.getFeatureName());
                } else {
                    WSMUtils.getLogger().debug("Debug Featureis NULL");
                }
            }
            WSMUtils.getLogger().debug("End Start Printing server side feature");
        }
    }

    /**
     * Builds the server feature with a fixed name and protocol ID, and attaches the config as a
     * ConfigImpl whose values are property descriptors. Any failure except ThreadDeath, including
     * a null config, is wrapped in WSDMHandlerInstantiationException.
     */
    public static FeatureInfo getWSDMHandler(Hashtable config) throws WSDMHandlerInstantiationException {

        FeatureInfo wsdmFeature = null;
        ConfigImpl cfg = null;
        try {
            wsdmFeature = new FeatureInfo();
            wsdmFeature.setName("http://www.vendor.example/wsdmfeature");
            wsdmFeature.setProtocol("WSDMProtocol");

            // Values must be wrapped as property descriptors before ConfigImpl receives them; the
            // caller's Hashtable is not changed.
            config = NTW6ModifyHandler.updateConfigValueTypes(config);
            cfg = new ConfigImpl();
            cfg.addProperties(config);

            wsdmFeature.setConfiguration(cfg);
        } catch (ThreadDeath bomb) {
            throw bomb; // NOSONAR - nothing to do here
        } catch (Throwable bomb) {
            throw new WSDMHandlerInstantiationException(bomb);
        }

        return wsdmFeature;
    }

    /**
     * Reports whether any entry's protocol ID equals "WSDMProtocol", ignoring case; a null or
     * empty array gives false, entries with a null ID are skipped, and a null element throws
     * NullPointerException.
     */
    public static boolean checkForDuplicates(FeatureInfo[] featureInfo) {
        String protocolName;
        boolean isWSDMProtocolFound = false;
        if (featureInfo != null && featureInfo.length != 0) {
            for (int i = 0; i < featureInfo.length; i++) {
                protocolName = featureInfo[i].getProtocolID();
                if (protocolName != null && protocolName.equalsIgnoreCase("WSDMProtocol")) {
                    isWSDMProtocolFound = true;
                    break;
                }
            }
        }
        return isWSDMProtocolFound;
    }

    /**
     * Copies the config into a new Hashtable, mapping each key to a
     * PropertyDescriptorInterfaceImpl built from that key and its value; a non-String key or value
     * throws ClassCastException, and a null config throws NullPointerException.
     */
    private static Hashtable updateConfigValueTypes(Hashtable config) {
        Hashtable updatedConfig = new Hashtable();

        String key = null;
        // initialize the enumeration
        Enumeration keys = config.keys();
        // iterate through Hashtable
        while (keys.hasMoreElements()) {
            key = (String) keys.nextElement();
            updatedConfig.put(key, new PropertyDescriptorInterfaceImpl(key, (String) config.get(key)));
        }

        return updatedConfig;
    }
}
