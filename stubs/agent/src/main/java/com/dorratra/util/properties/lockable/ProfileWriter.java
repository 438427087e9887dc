/* Stand-in for the APM agent's ProfileWriter (host class): spools property changes and, on its own thread, writes them into the profile, then tells the notifier. */
package com.dorratra.util.properties.lockable;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

public class ProfileWriter implements Runnable, ILockableProfileWriter
{
    private static final Map<String, String> kStop = new HashMap<String, String>();

    private final LockableFileManager fManager;
    private final IPropertyChangeEventNotifier fNotifier;
    private final BlockingQueue<Map<String, String>> fChanges = new LinkedBlockingQueue<Map<String, String>>();

    public ProfileWriter(LockableFileManager manager, IPropertyChangeEventNotifier notifier)
    {
        fManager = manager;
        fNotifier = notifier;
    }

    public void profileChanged(Map changedProperties)
    {
        fChanges.add(new HashMap<String, String>(changedProperties));
    }

    public void shutdown()
    {
        fChanges.add(kStop);
    }

    public void run()
    {
        try
        {
            for (Map<String, String> changes = fChanges.take(); changes != kStop; changes = fChanges.take())
            {
                try
                {
                    fManager.writeProperties(changes);
                    if (fNotifier != null)
                    {
                        fNotifier.IPropertyChangeEventNotifier_propertiesChanged(changes);
                    }
                }
                catch (java.io.IOException e)
                {
                    System.err.println("Profile not written: " + e);
                }
            }
        }
        catch (InterruptedException e)
        {
            // stop spooling
        }
    }
}
