/* Stand-in for the APM agent's CompoundResourceFinder (host class): asks its finders in order, first found wins. */
package com.dorratra.util.finder;

import java.util.ArrayList;
import java.util.List;

import com.dorratra.util.resource.IResource;

public class CompoundResourceFinder implements IResourceFinder
{
	private final List<IResourceFinder> fFinders = new ArrayList<IResourceFinder>();

	public void addResourceFinder(IResourceFinder finder)
	{
		fFinders.add(finder);
	}

	public IResource IResourceFinder_findResource(IResourceFinderFeedback feedback)
	{
		for (IResourceFinder finder : fFinders)
		{
			IResource resource = finder.IResourceFinder_findResource(feedback);
			if (resource != null)
			{
				return resource;
			}
		}
		return null;
	}
}
