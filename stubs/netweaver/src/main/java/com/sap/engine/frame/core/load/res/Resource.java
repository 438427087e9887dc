/* Stand-in for NetWeaver's class-loading Resource (host class): a place, by URL, that a loader reads classes and resources from. */
package com.sap.engine.frame.core.load.res;

import java.net.URL;

public abstract class Resource {
    private final URL url;

    protected Resource(URL url) {
        this.url = url;
    }

    public URL getURL() {
        return url;
    }
}
