/* Stand-in for the APM agent's IStackType (host interface): marks which blame stack a map component belongs to. */
package com.dorratra.introscope.agent.blame;

public interface IStackType
{
}
