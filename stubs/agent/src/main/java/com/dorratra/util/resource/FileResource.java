/* Stand-in for the APM agent's file resource (host class): an IResource read from a file. */
package com.dorratra.util.resource;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

public class FileResource implements IResource
{
	private final File fFile;

	public FileResource(File file)
	{
		fFile = file;
	}

	public InputStream IResource_getContents() throws IOException
	{
		return new FileInputStream(fFile);
	}

	public boolean IResource_isFileResource()
	{
		return true;
	}

	public String IResource_getLocation()
	{
		return fFile.getAbsolutePath();
	}
}
