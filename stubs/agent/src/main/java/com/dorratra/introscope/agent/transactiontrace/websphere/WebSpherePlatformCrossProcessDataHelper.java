/* Stand-in for the APM agent's WebSpherePlatformCrossProcessDataHelper (host class): the helper that carries cross-process trace data on WebSphere; it keeps its log channel only. */
package com.dorratra.introscope.agent.transactiontrace.websphere;

import com.dorratra.util.feedback.IModuleFeedbackChannel;

public class WebSpherePlatformCrossProcessDataHelper
{
    private final IModuleFeedbackChannel fFeedback;

    public WebSpherePlatformCrossProcessDataHelper(IModuleFeedbackChannel feedback)
    {
        fFeedback = feedback;
    }
}
