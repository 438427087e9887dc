/* Stand-in for the APM agent's IResourceFinder (host class): looks up a resource, telling the feedback what it tried. */
package com.dorratra.util.finder;

import com.dorratra.util.resource.IResource;

public interface IResourceFinder
{
	IResource IResourceFinder_findResource(IResourceFinderFeedback feedback);
}
