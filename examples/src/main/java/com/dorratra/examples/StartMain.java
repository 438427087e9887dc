package com.dorratra.examples;

/**
 * A small application for the start command: run it with -javaagent pointing at the agent home's Agent.jar.
 */
public class StartMain {

    public static void main(String[] args) {
        // Both properties are null when the agent has not set them, and the concatenation then
        // prints "null".
        System.out.println("Application main running; core agent jar: " + System.getProperty("introscope.core.agent.jar.path")
                + ", versions available: " + System.getProperty("introscope.agent.bootstrap.versions.available"));
    }
}
