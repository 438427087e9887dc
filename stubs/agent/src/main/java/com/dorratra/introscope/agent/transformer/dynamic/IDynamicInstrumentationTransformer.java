/* Stand-in for the APM agent's IDynamicInstrumentationTransformer (host interface): reloads the instrumentation directives. */
package com.dorratra.introscope.agent.transformer.dynamic;

import java.util.List;

public interface IDynamicInstrumentationTransformer
{
    void reloadDirectives(List directiveFiles);
}
