/*
 * Sorts agent artifacts so that the newest version comes first, comparing them segment by segment.
 */
package com.dorratra.introscope.agent.launch.util;

import java.util.Comparator;

/**
 * Orders agent artifacts newest version first, comparing the dotted segments as numbers:
 * 10.10.0 comes before 10.9.1, and 10.7.0.1 before 10.7.0.
 */
public class AgentArtifactComparator implements Comparator<AgentArtifact> {

    public int compare(AgentArtifact a1, AgentArtifact a2) {
        String[] s1 = a1.getVersion().split("\\.");
        String[] s2 = a2.getVersion().split("\\.");
        for (int i = 0; i < Math.max(s1.length, s2.length); i++) {
            // When a1 runs out of segments first, it sorts after a2, so 10.7.0 follows 10.7.0.1.
            if (i >= s1.length) {
                return 1;
            }
            if (i >= s2.length) {
                return -1;
            }
            int c;
            if (BootstrapAgentUtil.isValidNumber(s1[i]) && BootstrapAgentUtil.isValidNumber(s2[i])) {
                // The arguments are swapped to give a descending order: a1=10 against a2=9 returns
                // a negative value, so 10 sorts first.
                c = Integer.compare(Integer.parseInt(s2[i]), Integer.parseInt(s1[i]));
            } else {
                // A segment that is not a number on either side is compared as a string, also in
                // reverse order.
                c = s2[i].compareTo(s1[i]);
            }
            if (c != 0) {
                return c;
            }
        }
        return 0;
    }
}
