/* Stand-in for NetWeaver's resource class loader (host class): the base class of the runtime's loaders; a resource added to it is searched after its parent. */
package com.sap.engine.frame.core.load;

import java.net.URL;
import java.net.URLClassLoader;

import com.sap.engine.frame.core.load.res.Resource;

public abstract class ResourceClassLoader extends URLClassLoader {
    protected ResourceClassLoader(ClassLoader parent) {
        super(new URL[0], parent);
    }

    public void addResource(Resource resource) {
        addURL(resource.getURL());
    }
}
