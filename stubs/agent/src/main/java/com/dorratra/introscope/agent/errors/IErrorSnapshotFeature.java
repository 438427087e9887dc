/* Stand-in for the APM agent's IErrorSnapshotFeature (host interface): a blame-stack feature that turns a flagged error into an error snapshot. */
package com.dorratra.introscope.agent.errors;

public interface IErrorSnapshotFeature
{
    /** Flags an error of the current transaction; true when it will be reported. */
    boolean flagErrorInManagedApplication(String errorMessage);
}
