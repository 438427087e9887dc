/* Stand-in for the APM agent's BoundaryOnlyTransactionData (host class): a dependency-map node (resource, parameters, sub nodes) or a bundle of such nodes. */
package com.dorratra.introscope.spec.server.transactiontrace;

import com.dorratra.introscope.spec.server.beans.event.IEventDataNode;

import java.util.HashMap;
import java.util.Map;

public class BoundaryOnlyTransactionData implements IEventDataNode
{
    private final String fResource;
    private final Map fParameters;
    private final BoundaryOnlyTransactionData[] fSubNodes;

    public BoundaryOnlyTransactionData(String resource, HashMap parameters, BoundaryOnlyTransactionData[] subNodes)
    {
        fResource = resource;
        fParameters = parameters == null ? new HashMap() : parameters;
        fSubNodes = subNodes == null ? new BoundaryOnlyTransactionData[0] : subNodes;
    }

    /** A bundle: the given nodes under one unnamed node with the bundle's parameters. */
    public BoundaryOnlyTransactionData(BoundaryOnlyTransactionData[] subNodes, HashMap parameters)
    {
        this(null, parameters, subNodes);
    }

    public String getResource() { return fResource; }

    public Map getParameters() { return fParameters; }

    public String getParameterValue(String name)
    {
        Object value = fParameters.get(name);
        return value == null ? null : value.toString();
    }

    public int getSubNodeCount() { return fSubNodes.length; }

    public IEventDataNode getSubNode(int index) { return fSubNodes[index]; }

    public String toString()
    {
        StringBuilder text = new StringBuilder();
        text.append(fResource == null ? "bundle" : fResource).append(fParameters);
        if (fSubNodes.length > 0)
        {
            text.append(" -> ").append(java.util.Arrays.asList(fSubNodes));
        }
        return text.toString();
    }
}
