/* Stand-in for the APM agent's IResource (host class): a configuration resource such as the agent profile. */
package com.dorratra.util.resource;

import java.io.IOException;
import java.io.InputStream;

public interface IResource
{
	InputStream IResource_getContents() throws IOException;

	boolean IResource_isFileResource();

	String IResource_getLocation();
}
