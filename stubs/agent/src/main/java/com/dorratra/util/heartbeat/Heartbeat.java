/* Stand-in for the APM agent's heartbeat (host class): runs each registered behaviour on its period on daemon threads. */
package com.dorratra.util.heartbeat;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

public class Heartbeat
{
    private final ScheduledExecutorService fExecutor;
    private final List<String> fBehaviorNames = new ArrayList<String>();
    private final Map<String, ITimestampedRunnable> fBehaviors = new ConcurrentHashMap<String, ITimestampedRunnable>();

    public Heartbeat(final String name)
    {
        fExecutor = Executors.newScheduledThreadPool(2, new ThreadFactory()
        {
            public Thread newThread(Runnable runnable)
            {
                Thread thread = new Thread(runnable, name);
                thread.setDaemon(true);
                return thread;
            }
        });
    }

    /** Runs the behaviour every periodInMillis; the first run comes at once when runImmediately, else after one period. */
    public IRegisteredBehavior addBehavior(final ITimestampedRunnable behavior, String name, boolean isDaemon, long periodInMillis,
            boolean runImmediately)
    {
        synchronized (fBehaviorNames)
        {
            fBehaviorNames.add(name);
        }
        fBehaviors.put(name, behavior);
        final ScheduledFuture<?> future = fExecutor.scheduleAtFixedRate(new Runnable()
        {
            public void run()
            {
                try
                {
                    behavior.ITimestampedRunnable_execute(System.currentTimeMillis());
                }
                catch (RuntimeException e)
                {
                    e.printStackTrace();
                }
            }
        }, runImmediately ? 0 : periodInMillis, periodInMillis, TimeUnit.MILLISECONDS);
        return new IRegisteredBehavior()
        {
            public void close()
            {
                future.cancel(false);
            }
        };
    }

    /** As the five-argument form; the priority is not used by this stand-in. */
    public IRegisteredBehavior addBehavior(ITimestampedRunnable behavior, String name, boolean isDaemon, long periodInMillis,
            boolean runImmediately, int priority)
    {
        return addBehavior(behavior, name, isDaemon, periodInMillis, runImmediately);
    }

    /** The names of every behaviour added so far, in order. */
    public List<String> getBehaviorNames()
    {
        synchronized (fBehaviorNames)
        {
            return new ArrayList<String>(fBehaviorNames);
        }
    }

    /** The behaviour last added under the name, null if none. */
    public ITimestampedRunnable getBehavior(String name)
    {
        return fBehaviors.get(name);
    }
}
