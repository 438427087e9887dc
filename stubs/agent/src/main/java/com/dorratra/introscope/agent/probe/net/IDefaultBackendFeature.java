/* Stand-in for the APM agent's IDefaultBackendFeature (host interface): the network backend a thread touched in its current blame frame. */
package com.dorratra.introscope.agent.probe.net;

public interface IDefaultBackendFeature
{
    boolean backendWasTouchedInMostRecentBlameFrame();

    String getHost();

    int getPort();
}
