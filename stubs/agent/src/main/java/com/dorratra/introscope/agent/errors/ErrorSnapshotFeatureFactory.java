/* Stand-in for the APM agent's ErrorSnapshotFeatureFactory (host class): takes the errors flagged on a thread and keeps them (message and thread) so a run can print them. */
package com.dorratra.introscope.agent.errors;

import java.util.ArrayList;
import java.util.List;

public final class ErrorSnapshotFeatureFactory
{
    private static final List<String> sFlaggedErrors = new ArrayList<String>();

    private ErrorSnapshotFeatureFactory() {}

    /** Flags an error of the managed application on the current thread; true when it was taken. */
    public static boolean flagErrorInManagedApplication(String errorMessage)
    {
        if (errorMessage == null)
        {
            return false;
        }
        synchronized (sFlaggedErrors)
        {
            sFlaggedErrors.add(errorMessage);
        }
        Log.out.debug("error flagged on " + Thread.currentThread().getName() + ": " + errorMessage);
        return true;
    }

    /** The errors flagged so far, oldest first. */
    public static List<String> getFlaggedErrors()
    {
        synchronized (sFlaggedErrors)
        {
            return new ArrayList<String>(sFlaggedErrors);
        }
    }
}
