/* Stand-in for the APM agent's errors Log (host class): the log channel of the agent's error features. */
package com.dorratra.introscope.agent.errors;

import com.dorratra.util.feedback.IModuleFeedbackChannel;
import com.dorratra.util.feedback.Module;
import com.dorratra.util.feedback.ModuleFeedbackChannel;

public final class Log
{
    public static final IModuleFeedbackChannel out = new ModuleFeedbackChannel(new Module("Errors"));

    private Log() {}
}
