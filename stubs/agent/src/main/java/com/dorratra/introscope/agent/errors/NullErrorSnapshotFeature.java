/* Stand-in for the APM agent's NullErrorSnapshotFeature (host class): the feature of a thread without a blame stack; reports nothing. */
package com.dorratra.introscope.agent.errors;

public final class NullErrorSnapshotFeature implements IErrorSnapshotFeature
{
    public static final NullErrorSnapshotFeature INSTANCE = new NullErrorSnapshotFeature();

    private NullErrorSnapshotFeature() {}

    public boolean flagErrorInManagedApplication(String errorMessage)
    {
        return false;
    }
}
