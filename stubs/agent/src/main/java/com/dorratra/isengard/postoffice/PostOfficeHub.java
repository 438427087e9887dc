/* Stand-in for the APM agent's PostOfficeHub (host class): keeps the class loaders registered for message classes, by name. */
package com.dorratra.isengard.postoffice;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class PostOfficeHub
{
    private final Map<String, ClassLoader> fClassLoaders = new ConcurrentHashMap<String, ClassLoader>();

    public void registerClassLoader(ClassLoader loader, String name)
    {
        fClassLoaders.put(name, loader);
    }
}
