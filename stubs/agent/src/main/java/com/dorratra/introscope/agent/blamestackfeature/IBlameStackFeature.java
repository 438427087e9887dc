/* Stand-in for the APM agent's IBlameStackFeature (host interface): told of each push and pop of a thread's blame stack. */
package com.dorratra.introscope.agent.blamestackfeature;

public interface IBlameStackFeature
{
    void onBeforePush(BlameStackFeatureStackEntry entry);

    /** newTopEntry is null when the stack became empty. */
    void onAfterPop(BlameStackFeatureStackEntry poppedEntry, BlameStackFeatureStackEntry newTopEntry);

    /** The transaction ended (the stack became empty). */
    void tearDown();
}
