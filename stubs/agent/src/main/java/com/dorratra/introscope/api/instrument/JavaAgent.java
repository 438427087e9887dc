/* Stand-in for the APM agent's core entry class (host class): it does not instrument anything; it only reports that it was launched and with what. */
package com.dorratra.introscope.api.instrument;

import java.lang.instrument.Instrumentation;

public class JavaAgent {

    public static void premain(String agentArgs, Instrumentation instrumentation) {
        report("premain", agentArgs);
    }

    public static void agentmain(String agentArgs, Instrumentation instrumentation) {
        report("agentmain", agentArgs);
    }

    private static void report(String method, String agentArgs) {
        System.out.println("Core agent (stand-in) launched by " + method + " with arguments [" + agentArgs
                + "], profile " + System.getProperty("com.dorratra.introscope.agentProfile"));
    }
}
