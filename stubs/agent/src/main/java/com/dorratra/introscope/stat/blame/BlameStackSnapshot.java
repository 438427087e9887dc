/* Stand-in for the APM agent's BlameStackSnapshot (host class): a copy of a blame stack's components. */
package com.dorratra.introscope.stat.blame;

public class BlameStackSnapshot
{
    public static final BlameStackSnapshot kEmptyBlameStackSnapshot = new BlameStackSnapshot(new String[0]);

    private final String[] fComponents;

    public BlameStackSnapshot(String[] components)
    {
        fComponents = components;
    }

    public String[] getComponents()
    {
        return fComponents.clone();
    }
}
