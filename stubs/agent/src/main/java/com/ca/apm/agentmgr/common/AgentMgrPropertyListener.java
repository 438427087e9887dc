/* Stand-in for the agent manager's AgentMgrPropertyListener (host class): sends each property change written to the profile as an event through the post office, and logs it. */
package com.ca.apm.agentmgr.common;

import com.dorratra.isengard.postoffice.PostOffice;
import com.dorratra.util.feedback.IModuleFeedbackChannel;
import com.dorratra.util.feedback.Module;
import com.dorratra.util.properties.lockable.IPropertyChangeEventNotifier;

import java.util.HashMap;
import java.util.Map;

public class AgentMgrPropertyListener implements IPropertyChangeEventNotifier
{
    private final IModuleFeedbackChannel fFeedback;
    private final Module fModule;
    private volatile PostOffice fPostOffice;

    public AgentMgrPropertyListener(IModuleFeedbackChannel feedback, Module module, PostOffice postOffice)
    {
        fFeedback = feedback;
        fModule = module;
        fPostOffice = postOffice;
    }

    public void IPropertyChangeEventNotifier_propertiesChanged(Map changedProperties)
    {
        fFeedback.info(fModule, "Agent properties changed in the profile: " + changedProperties);
        PostOffice postOffice = fPostOffice;
        if (postOffice != null)
        {
            postOffice.sendEvent(new HashMap(changedProperties));
        }
    }

    /** No more events are sent. */
    public void teardownListener()
    {
        fPostOffice = null;
    }
}
