/* Stand-in for the APM agent's OverheadAdministrator (host class): keeps the overhead mode and hands each new mode to its subscribers. */
package com.dorratra.introscope.agent.transformer.dynamic;

import com.dorratra.util.feedback.IModuleFeedbackChannel;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class OverheadAdministrator
{
    /** Minutes that should pass between two mode changes; kept, not enforced by this stand-in. */
    public static volatile int OVERHEAD_MODE_CHANGE_FREQUENCY_LIMIT_IN_MIN = 30;

    private static volatile OverheadMode sMode = OverheadMode.DEFAULT;
    private static final List<IOverheadListener> sSubscribers = new CopyOnWriteArrayList<IOverheadListener>();

    public static OverheadMode getOverheadMode()
    {
        return sMode;
    }

    /** Sets the mode; returns false when it was already set. With notify, each subscriber is handed the new mode. */
    public static boolean setOverheadMode(OverheadMode mode, IModuleFeedbackChannel feedback, boolean notify)
    {
        if (mode == sMode)
        {
            return false;
        }
        sMode = mode;
        feedback.info("Overhead mode is now " + mode);
        if (notify)
        {
            for (IOverheadListener subscriber : sSubscribers)
            {
                subscriber.setOverheadMode(mode);
            }
        }
        return true;
    }

    /** Adds the subscriber and hands it the current mode. */
    public static void registerOverheadControlSubscriber(IOverheadListener subscriber)
    {
        sSubscribers.add(subscriber);
        subscriber.setOverheadMode(sMode);
    }

    /** Back to the start: mode DEFAULT, no subscribers (a new agent in the same JVM). */
    public static void reset()
    {
        sMode = OverheadMode.DEFAULT;
        sSubscribers.clear();
    }
}
