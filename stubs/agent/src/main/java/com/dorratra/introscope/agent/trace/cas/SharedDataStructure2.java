package com.dorratra.introscope.agent.trace.cas;

import com.dorratra.introscope.agent.trace.hc2.Repository;

/* Stand-in for the APM agent's SharedDataStructure2 (host class): a repository shared by the transactions of one metric, gathering with its element's kind. */
public class SharedDataStructure2 extends Repository
{
	private final ISharedElement fElement;

	public SharedDataStructure2(ISharedElement element)
	{
		fElement = element;
	}

	public ISharedElement getSharedElement()
	{
		return fElement;
	}
}
