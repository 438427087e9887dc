package com.dorratra.introscope.agent.trace.cas;

/* Stand-in for the APM agent's ISharedElement (host interface): the kind of gatherer a shared repository uses. */
public interface ISharedElement
{
	IRepositoryUpdater getUpdater();
}
