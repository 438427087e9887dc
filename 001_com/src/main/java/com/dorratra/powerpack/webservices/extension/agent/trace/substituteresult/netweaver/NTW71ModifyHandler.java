/*
 * Adds the provider protocol name "WSDMProviderProtocol" to the end of a protocol-order array
 * unless it is already there. substituteResult receives the original result as a String array,
 * logs each entry and the class loader's class name at error level, then returns either a new,
 * longer array or the original one. The input array is never modified.
 */
package com.dorratra.powerpack.webservices.extension.agent.trace.substituteresult.netweaver;

import com.dorratra.powerpack.webservices.WSMUtils;

public class NTW71ModifyHandler {
    /**
     * The protocol name appended by appendWSDMHandler and searched for by checkForDuplicates.
     */
    public static final String WSDMPROTOCOL = "WSDMProviderProtocol";

    public static String[] substituteResult(Object tracedObject, Object origResult) {
        // The original result must be a String array; any other type throws ClassCastException
        // here.
        String[] protocolList = (String[]) origResult;
        for (int i = 0; i < protocolList.length; i++) {
        	WSMUtils.getLogger().error("Jordan: Protocol-" + protocolList[i]);
		}

        WSMUtils.getLogger().error("Jordan:" + NTW71ModifyHandler.class.getClassLoader().getClass().getName());

        WSMUtils.refreshLogLevels();

        String[] newProtocolList = protocolList;
        try {
            String message = Thread.currentThread() + " Getting global handler";
            WSMUtils.getLogger().debug(message);

            newProtocolList = appendWSDMHandler(protocolList);
        } catch (ThreadDeath bomb) {
            // If the thread is being stopped, the original protocol list is returned unchanged.
            return protocolList;
        }
        return newProtocolList;
    }

    // append the WSDM handler to the end of the list
    private static String[] appendWSDMHandler(String[] protocolOrder) {
        // Returns a new array with WSDMPROTOCOL appended, or the input itself when the name is
        // already present or an exception occurs.
        WSMUtils.getLogger().debug("Server Protocol appendWSMDHandler..");
        String message = Thread.currentThread() + " [::appendWSDMHandler]  Appending WSDM handler to ProviderProtocol order, size=provider protocol order " + protocolOrder.length;
        WSMUtils.getLogger().trace(WSMUtils.getModule(), message);

        String[] modifiedProtocolOrder = null;
        String[] actualProtocolOrder = protocolOrder;

        try {
            // The length test always holds for a non-null array; only the duplicate and null
            // checks decide.
            if (!checkForDuplicates(actualProtocolOrder) && actualProtocolOrder != null && actualProtocolOrder.length >= 0) {
                int nSize = actualProtocolOrder.length;
                // For example {"A", "B"} becomes {"A", "B", "WSDMProviderProtocol"}, while
                // {"wsdmproviderprotocol"} is returned as is because matching ignores case.
                modifiedProtocolOrder = new String[nSize + 1];
                if (nSize > 0)
                    System.arraycopy(actualProtocolOrder, 0, modifiedProtocolOrder, 0, nSize);    // copy original handlers

                modifiedProtocolOrder[nSize] = WSDMPROTOCOL;

                printFeatures(modifiedProtocolOrder);
            }
        } catch (Exception e) {
            return actualProtocolOrder;
        }
        // keep the original order when the WSDM protocol is already present
        return modifiedProtocolOrder != null ? modifiedProtocolOrder : actualProtocolOrder;
    }

    private static void printFeatures(String[] modifiedFeatures) {
        // Logs each protocol only when debug is enabled, and logs null slots instead of
        // dereferencing them.
        if (WSMUtils.getLogger().isDebugEnabled()) {
            WSMUtils.getLogger().debug("Start Printing server side feature");
            String debugProtocol;
            for (int i = 0; i < modifiedFeatures.length; i++) {
                debugProtocol = modifiedFeatures[i];
                if (debugProtocol != null) {
                    WSMUtils.getLogger().debug("Protocol:" + debugProtocol);
                } else {
                    WSMUtils.getLogger().debug("Debug Protocol is NULL");
                }
            }
            WSMUtils.getLogger().debug("End Start Printing server side feature");
        }
    }

    /**
     * Returns true when any non-null entry equals WSDMPROTOCOL ignoring case; a null or empty
     * array gives false.
     */
    public static boolean checkForDuplicates(String[] protocolOrder) {
        String protocolName;
        boolean isWSDMProtocolFound = false;
        if (protocolOrder != null && protocolOrder.length != 0) {
            for (int i = 0; i < protocolOrder.length; i++) {
            	protocolName = protocolOrder[i];
                if (protocolName != null && protocolName.equalsIgnoreCase(WSDMPROTOCOL)) {
                    isWSDMProtocolFound = true;
                    break;
                }
            }
        }
        return isWSDMProtocolFound;
    }

}
