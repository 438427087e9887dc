/* Stand-in for the APM agent's IInvocationDataParameterCallback (host interface): adds a call's trace parameters when the trace asks for them. */
package com.dorratra.introscope.agent.trace;

import java.util.Map;

public interface IInvocationDataParameterCallback
{
	void IInvocationDataParameterCallback_addParameters(InvocationData data, Map extraParamsMap);
}
