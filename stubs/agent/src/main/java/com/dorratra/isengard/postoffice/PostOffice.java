/* Stand-in for the APM agent's PostOffice (host class): the message services registered on the connection, by interface and name, with the clients allowed to call them; and the events sent. */
package com.dorratra.isengard.postoffice;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class PostOffice
{
    private final PostOfficeHub fHub = new PostOfficeHub();
    private final Map<String, Object> fServices = new ConcurrentHashMap<String, Object>();
    private final List<Object> fEvents = new CopyOnWriteArrayList<Object>();

    public PostOfficeHub getPostOfficeHub()
    {
        return fHub;
    }

    public void registerService(Class serviceInterface, String name, Object service, String[] clients)
    {
        fServices.put(serviceInterface.getName() + ":" + name, service);
    }

    public void unregisterService(Class serviceInterface, String name)
    {
        fServices.remove(serviceInterface.getName() + ":" + name);
    }

    /** The service registered under the interface and name, as a client would reach it; null if none. */
    public Object getService(Class serviceInterface, String name)
    {
        return fServices.get(serviceInterface.getName() + ":" + name);
    }

    public void sendEvent(Object event)
    {
        fEvents.add(event);
    }

    public List<Object> getEvents()
    {
        return fEvents;
    }
}
