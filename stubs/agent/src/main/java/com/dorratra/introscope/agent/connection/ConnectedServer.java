/* Stand-in for the APM agent's ConnectedServer (host class): the server the agent is connected to; activates the beans added to it. */
package com.dorratra.introscope.agent.connection;

import com.dorratra.isengard.container.BeanActivationException;
import com.dorratra.isengard.container.BeanDescriptor;
import com.dorratra.isengard.container.beans.AIsengardBean;
import com.dorratra.isengard.postoffice.PostOffice;
import com.dorratra.util.feedback.IModuleFeedbackChannel;

public class ConnectedServer
{
    private final PostOffice fPostOffice = new PostOffice();
    private final IModuleFeedbackChannel fFeedback;
    private volatile boolean fConnected;

    public ConnectedServer(IModuleFeedbackChannel feedback)
    {
        fFeedback = feedback;
    }

    public boolean isConnected()
    {
        return fConnected;
    }

    void setConnected(boolean connected)
    {
        fConnected = connected;
    }

    /** Makes a bean of the class, hands it the instance data and activates it. */
    public void addBean(Class beanClass, Object instanceData) throws BeanActivationException
    {
        try
        {
            AIsengardBean bean = (AIsengardBean) beanClass.newInstance();
            bean.setUp(new BeanDescriptor(instanceData), fPostOffice, fFeedback);
            bean.activate();
        }
        catch (Exception e)
        {
            throw new BeanActivationException("Cannot activate bean " + beanClass.getName() + ": " + e, e);
        }
    }

    /** Where the beans register their message services. */
    public PostOffice getPostOffice()
    {
        return fPostOffice;
    }
}
