/* Stand-in for the APM agent's ISharedElement (host interface): the kind of gatherer a shared repository uses. */
package com.dorratra.introscope.agent.trace.cas;

public interface ISharedElement
{
}
