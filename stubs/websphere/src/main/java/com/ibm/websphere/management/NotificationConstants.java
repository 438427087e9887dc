/* Stand-in for WebSphere's NotificationConstants (host class): the J2EE state notification types. */
package com.ibm.websphere.management;

public class NotificationConstants {

    public static final String TYPE_J2EE_STATE_RUNNING = "j2ee.state.running";
}
