/* Stand-in for the APM agent's AIsengardBean (host class): base of a bean living on the server connection; registers its message services in the post office. */
package com.dorratra.isengard.container.beans;

import com.dorratra.isengard.container.BeanDescriptor;
import com.dorratra.isengard.postoffice.PostOffice;
import com.dorratra.util.feedback.IModuleFeedbackChannel;

public abstract class AIsengardBean
{
    private BeanDescriptor fDescriptor;
    private PostOffice fPostOffice;
    private IModuleFeedbackChannel fFeedback;

    /** Called by the container before activate(). */
    public void setUp(BeanDescriptor descriptor, PostOffice postOffice, IModuleFeedbackChannel feedback)
    {
        fDescriptor = descriptor;
        fPostOffice = postOffice;
        fFeedback = feedback;
    }

    public void activate() throws Exception
    {
    }

    public void passivate()
    {
    }

    public BeanDescriptor getBeanDescriptor()
    {
        return fDescriptor;
    }

    public PostOffice getPostOffice()
    {
        return fPostOffice;
    }

    public IModuleFeedbackChannel getFeedbackChannel()
    {
        return fFeedback;
    }

    /** Registers this bean as the message service of the interface under the name, callable by the named clients. */
    protected void createMessageService2(Class serviceInterface, String name, String[] clients) throws Exception
    {
        fPostOffice.registerService(serviceInterface, name, this, clients);
    }

    protected void destroyMessageService(Class serviceInterface, String name) throws Exception
    {
        fPostOffice.unregisterService(serviceInterface, name);
    }
}
