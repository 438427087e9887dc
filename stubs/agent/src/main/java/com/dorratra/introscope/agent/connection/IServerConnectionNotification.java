/* Stand-in for the APM agent's IServerConnectionNotification (host interface): told when the connection to the server goes up. */
package com.dorratra.introscope.agent.connection;

public interface IServerConnectionNotification
{
    void connectionUp();
}
