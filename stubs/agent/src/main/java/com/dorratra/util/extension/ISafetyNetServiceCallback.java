/* Stand-in for the APM agent's ISafetyNetServiceCallback (host interface): lets extensions persist agent properties. */
package com.dorratra.util.extension;

public interface ISafetyNetServiceCallback
{
    void writeToBundlePropertiesFile(String key, String value);
}
