package com.dorratra.introscope.agent.launch.util;

import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Splits the -javaagent options "key1=value1,key2=value2" into {key, value} pairs.
 */
public class AgentArgumentSplitter {

    /**
     * @return the pairs, or null when there are no arguments. An entry without '=' or without a key
     * is reported on <code>out</code> and skipped.
     */
    public static String[][] splitArguments(String args, PrintStream out) {
        if (args == null || args.trim().length() == 0) {
            return null;
        }
        List<String[]> pairs = new ArrayList<String[]>();
        // Every comma splits, so a value can never hold a comma; it may hold '=', since only the
        // first one separates key from value.
        String[] entries = args.split(",");
        for (int i = 0; i < entries.length; i++) {
            String entry = entries[i].trim();
            // Empty entries, as in "a=b,,c=d" or after a trailing comma, are dropped without a
            // message.
            if (entry.length() == 0) {
                continue;
            }
            int index = entry.indexOf('=');
            // -1 means no '=' at all; 0 means an empty key, as in "=z".
            if (index <= 0) {
                out.println("Ignoring agent argument '" + entry + "': expected key=value");
                continue;
            }
            pairs.add(new String[]{entry.substring(0, index).trim(), entry.substring(index + 1).trim()});
        }
        // Also null when every entry was skipped, the same as no arguments.
        return pairs.isEmpty() ? null : pairs.toArray(new String[pairs.size()][]);
    }
}
