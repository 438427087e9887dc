/* Stand-in for the APM agent's WilyDirectoryResourceFinder (host class): a file in the agent directory below the working directory. */
package com.dorratra.util.finder;

import java.io.File;

import com.dorratra.util.resource.FileResource;
import com.dorratra.util.resource.IResource;

public class WilyDirectoryResourceFinder implements IResourceFinder
{
	private final String fDirectory;
	private final String fFileName;
	private final String fDescription;

	public WilyDirectoryResourceFinder(String directory, String fileName, String description)
	{
		fDirectory = directory;
		fFileName = fileName;
		fDescription = description;
	}

	public IResource IResourceFinder_findResource(IResourceFinderFeedback feedback)
	{
		File file = new File(fDirectory, fFileName);
		if (!file.isFile())
		{
			feedback.IResourceFinderFeedback_feedbackStatus(fDescription + ": no file " + file.getAbsolutePath());
			return null;
		}
		feedback.IResourceFinderFeedback_feedbackSuccess(fDescription + ": found " + file.getAbsolutePath());
		return new FileResource(file);
	}
}
