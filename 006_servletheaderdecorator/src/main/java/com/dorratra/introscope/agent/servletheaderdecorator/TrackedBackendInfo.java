/*
 * Holds a backend's host and port and orders them, so a TreeSet keeps each pair once and iterates
 * by host, then port.
 */
package com.dorratra.introscope.agent.servletheaderdecorator;

public class TrackedBackendInfo implements Comparable
{
    private String m_stHost;
    private int m_iPort;

    public TrackedBackendInfo(String host, int port)
    {
        m_stHost = host;
        m_iPort = port;
    }

    public boolean equals(Object obj)
    {
        TrackedBackendInfo castObj = (TrackedBackendInfo) obj;

        return (m_stHost.equals(castObj.m_stHost) &&
                m_iPort == castObj.m_iPort);
    }

    /**
     * Compares hosts as strings first, then ports numerically. For example, db:80 sorts before
     * db:5432, and both sort before web:80.
     */
    public int compareTo(Object obj)
    {
        TrackedBackendInfo castObj = (TrackedBackendInfo) obj;

        int result = m_stHost.compareTo(castObj.m_stHost);
        if (result != 0)
            return result;

        // m_stHost and host are equal.

        if (m_iPort == castObj.m_iPort)
            return 0;
        else if (m_iPort < castObj.m_iPort)
            return -1;
        else
            return 1;
    }

    public int getPort()
    {
        return m_iPort;
    }

    public String getHost()
    {
        return m_stHost;
    }
    
}
