/* Stand-in for the APM agent's IExecutableItem (host interface): a piece of work put on an execution queue. */
package com.dorratra.util.task;

public interface IExecutableItem
{
    boolean IExecutableItem_shouldStillExecute();

    void IExecutableItem_execute();

    void IExecutableItem_executionAborted();
}
