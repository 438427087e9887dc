/* Stand-in for the APM agent's IBlameStackFeatureFactory (host interface): makes the feature a new blame stack carries. */
package com.dorratra.introscope.agent.blamestackfeature;

public interface IBlameStackFeatureFactory
{
    IBlameStackFeature newFeature(BlameStackFeatureBlameStack stack);
}
