/*
 * Gives the blame-stack framework one DecoratorBackendFeature per thread, the same instance the
 * header decorator later reads through getFeatureForCurrentThread.
 */
package com.dorratra.introscope.agent.servletheaderdecorator;

import com.dorratra.introscope.agent.blamestackfeature.BlameStackFeatureBlameStack;
import com.dorratra.introscope.agent.blamestackfeature.IBlameStackFeature;
import com.dorratra.introscope.agent.blamestackfeature.IBlameStackFeatureFactory;

public class DecoratorBackendFeatureFactory implements IBlameStackFeatureFactory
{
    private static ThreadLocal featureLocal = new ThreadLocal()
        {
          protected Object initialValue()
          {
            return new DecoratorBackendFeature();
          }
        };

    /**
     * The stack argument is ignored, so every stack on one thread shares one feature and its
     * backend set.
     */
    public IBlameStackFeature newFeature(BlameStackFeatureBlameStack stack)
    {
        return getFeatureForCurrentThread();
    }

    public static DecoratorBackendFeature getFeatureForCurrentThread()
    {
        return (DecoratorBackendFeature) featureLocal.get();
    }
    
}
