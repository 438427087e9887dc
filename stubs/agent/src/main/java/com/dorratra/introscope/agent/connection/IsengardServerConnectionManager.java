/* Stand-in for the APM agent's IsengardServerConnectionManager (host class): the agent's connection to its server, in memory; connect() plays the network. */
package com.dorratra.introscope.agent.connection;

import com.dorratra.util.feedback.IModuleFeedbackChannel;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class IsengardServerConnectionManager
{
    private final ConnectedServer fServer;
    private final List<IServerConnectionNotification> fNotifications = new CopyOnWriteArrayList<IServerConnectionNotification>();

    public IsengardServerConnectionManager(IModuleFeedbackChannel feedback)
    {
        fServer = new ConnectedServer(feedback);
    }

    public ConnectedServer getConnectedServer()
    {
        return fServer;
    }

    /** Adds the observer; when the connection is already up it is told so at once. */
    public void addConnectionObserver(IServerConnectionNotification notification)
    {
        fNotifications.add(notification);
        if (fServer.isConnected())
        {
            notification.connectionUp();
        }
    }

    private final List<com.dorratra.introscope.agent.enterprise.IServerConnectionObserver> fObservers =
            new CopyOnWriteArrayList<com.dorratra.introscope.agent.enterprise.IServerConnectionObserver>();

    /** Adds an observer of the server's agent controls (transaction trace filters). */
    public void addConnectionObserver(com.dorratra.introscope.agent.enterprise.IServerConnectionObserver observer)
    {
        fObservers.add(observer);
    }

    /** The server starts a transaction trace session. */
    public void addTransactionTraceFilter(com.dorratra.introscope.spec.server.transactiontrace.ITransactionTraceFilter filter)
    {
        for (com.dorratra.introscope.agent.enterprise.IServerConnectionObserver observer : fObservers)
        {
            observer.agentControlAddTTFilter(filter);
        }
    }

    /** The server ends a transaction trace session. */
    public void removeTransactionTraceFilter(com.dorratra.introscope.spec.server.transactiontrace.ITransactionTraceFilter filter)
    {
        for (com.dorratra.introscope.agent.enterprise.IServerConnectionObserver observer : fObservers)
        {
            observer.agentControlRemoveTTFilter(filter);
        }
    }

    public void connect()
    {
        fServer.setConnected(true);
        for (IServerConnectionNotification notification : fNotifications)
        {
            notification.connectionUp();
        }
    }
}
