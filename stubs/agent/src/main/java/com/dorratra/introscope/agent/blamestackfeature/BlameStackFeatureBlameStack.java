/* Stand-in for the APM agent's feature-carrying blame stack (host class): a thread's component frames; its features hear of each push and pop. */
package com.dorratra.introscope.agent.blamestackfeature;

import java.util.ArrayList;
import java.util.List;

public class BlameStackFeatureBlameStack
{
    private final List<BlameStackFeatureStackEntry> fEntries = new ArrayList<BlameStackFeatureStackEntry>();
    private final List<IBlameStackFeature> fFeatures = new ArrayList<IBlameStackFeature>();

    public void addFeature(IBlameStackFeature feature)
    {
        fFeatures.add(feature);
    }

    public void push(String component)
    {
        BlameStackFeatureStackEntry entry = new BlameStackFeatureStackEntry(component);
        for (IBlameStackFeature feature : fFeatures)
        {
            feature.onBeforePush(entry);
        }
        fEntries.add(entry);
    }

    /** Pops the top frame; when the stack becomes empty the transaction is over and the features are torn down. */
    public void pop()
    {
        if (fEntries.isEmpty())
        {
            return;
        }
        BlameStackFeatureStackEntry popped = fEntries.remove(fEntries.size() - 1);
        BlameStackFeatureStackEntry top = fEntries.isEmpty() ? null : fEntries.get(fEntries.size() - 1);
        for (IBlameStackFeature feature : fFeatures)
        {
            feature.onAfterPop(popped, top);
        }
        if (top == null)
        {
            for (IBlameStackFeature feature : fFeatures)
            {
                feature.tearDown();
            }
        }
    }

    public boolean isEmpty()
    {
        return fEntries.isEmpty();
    }

    private static final List<java.util.Map<String, String>> sSentSnapshots = new java.util.concurrent.CopyOnWriteArrayList<java.util.Map<String, String>>();

    public boolean IBlameStack_isEmpty()
    {
        return isEmpty();
    }

    /** The components on the stack, bottom first. */
    public List<String> getComponents()
    {
        List<String> components = new ArrayList<String>();
        for (BlameStackFeatureStackEntry entry : fEntries)
        {
            components.add(entry.getComponent());
        }
        return components;
    }

    /** Sends a snapshot rooted at the entry with the given root parameters: kept so a run can print it. */
    public void makeAndSendSnapshot(BlameStackFeatureStackEntry root, java.util.Map rootParams)
    {
        java.util.Map<String, String> snapshot = new java.util.LinkedHashMap<String, String>();
        snapshot.put("Component", root.getComponent());
        for (Object key : rootParams.keySet())
        {
            snapshot.put(String.valueOf(key), String.valueOf(rootParams.get(key)));
        }
        sSentSnapshots.add(snapshot);
    }

    /** The snapshots sent so far, oldest first. */
    public static List<java.util.Map<String, String>> getSentSnapshots()
    {
        return new ArrayList<java.util.Map<String, String>>(sSentSnapshots);
    }
}
