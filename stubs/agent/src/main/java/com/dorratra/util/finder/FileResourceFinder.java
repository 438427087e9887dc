/* Stand-in for the APM agent's FileResourceFinder (host class): the file named by a system property. */
package com.dorratra.util.finder;

import java.io.File;

import com.dorratra.util.resource.FileResource;
import com.dorratra.util.resource.IResource;

public class FileResourceFinder implements IResourceFinder
{
	private final String fPropertyName;
	private final String fDescription;

	public FileResourceFinder(String propertyName, String description)
	{
		fPropertyName = propertyName;
		fDescription = description;
	}

	public IResource IResourceFinder_findResource(IResourceFinderFeedback feedback)
	{
		String path = System.getProperty(fPropertyName);
		if (path == null)
		{
			feedback.IResourceFinderFeedback_feedbackStatus(fDescription + ": system property " + fPropertyName + " not set");
			return null;
		}
		File file = new File(path);
		if (!file.isFile())
		{
			feedback.IResourceFinderFeedback_feedbackFailure(fDescription + ": no file " + file.getAbsolutePath());
			return null;
		}
		feedback.IResourceFinderFeedback_feedbackSuccess(fDescription + ": found " + file.getAbsolutePath());
		return new FileResource(file);
	}
}
