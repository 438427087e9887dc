/* Stand-in for the APM agent's SharedDataStructure2 (host class): a repository shared by the transactions of one metric. */
package com.dorratra.introscope.agent.trace.cas;

import com.dorratra.introscope.agent.trace.hc2.Repository;

public class SharedDataStructure2 extends Repository
{
	public SharedDataStructure2(ISharedElement element)
	{
	}
}
