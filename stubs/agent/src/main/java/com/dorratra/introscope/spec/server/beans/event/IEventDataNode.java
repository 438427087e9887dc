/* Stand-in for the APM agent's IEventDataNode (host interface): a node of a reported transaction: resource, parameters, sub nodes. */
package com.dorratra.introscope.spec.server.beans.event;

import java.util.Map;

public interface IEventDataNode
{
    String getResource();

    Map getParameters();

    int getSubNodeCount();

    IEventDataNode getSubNode(int index);
}
