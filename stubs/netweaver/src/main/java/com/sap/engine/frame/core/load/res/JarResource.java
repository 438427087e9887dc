/* Stand-in for NetWeaver's class-loading JarResource (host class): a jar file, by path, as a loader resource. */
package com.sap.engine.frame.core.load.res;

import java.io.File;
import java.net.MalformedURLException;

public class JarResource extends Resource {
    public JarResource(String path) throws MalformedURLException {
        super(new File(path).toURI().toURL());
    }
}
