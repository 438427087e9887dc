/* Stand-in for the APM agent's TransformerAdministrator (host class): holds the dynamic transformer; this one only counts directive reloads, it instruments nothing. */
package com.dorratra.introscope.agent.transformer;

import com.dorratra.introscope.agent.transformer.dynamic.IDynamicInstrumentationTransformer;

import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

public class TransformerAdministrator
{
    private final AtomicInteger fReloads = new AtomicInteger();
    private final IDynamicInstrumentationTransformer fTransformer = new IDynamicInstrumentationTransformer()
    {
        public void reloadDirectives(List directiveFiles)
        {
            fReloads.incrementAndGet();
        }
    };

    public IDynamicInstrumentationTransformer getDynamicInstrumentationTransformer()
    {
        return fTransformer;
    }
}
