/* Stand-in for WebSphere's AdminService (host class): the process name and the notification listeners registered for server MBeans. */
package com.ibm.websphere.management;

import java.util.ArrayList;
import java.util.List;

import javax.management.Notification;
import javax.management.NotificationFilter;
import javax.management.NotificationListener;
import javax.management.ObjectName;

public class AdminService {

    private final String processName;

    private final List<Object[]> listeners = new ArrayList<Object[]>();

    public AdminService(String processName) {
        this.processName = processName;
    }

    public String getProcessName() {
        return processName;
    }

    public synchronized void addNotificationListenerExtended(ObjectName name, NotificationListener listener,
            NotificationFilter filter, Object handback) {
        listeners.add(new Object[] { name, listener, filter, handback });
    }

    /** Delivers a notification from an MBean to each listener whose name pattern and filter accept it. */
    public void sendNotification(ObjectName source, Notification notification) {
        List<Object[]> current;
        synchronized (this) {
            current = new ArrayList<Object[]>(listeners);
        }
        for (Object[] entry : current) {
            NotificationFilter filter = (NotificationFilter) entry[2];
            if (((ObjectName) entry[0]).apply(source) && (filter == null || filter.isNotificationEnabled(notification))) {
                ((NotificationListener) entry[1]).handleNotification(notification, entry[3]);
            }
        }
    }
}
