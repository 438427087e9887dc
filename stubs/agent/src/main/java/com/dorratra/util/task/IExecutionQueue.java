/* Stand-in for the APM agent's IExecutionQueue (host interface): a queue that runs the items added to it. */
package com.dorratra.util.task;

public interface IExecutionQueue
{
    void IExecutionQueue_addExecutableItem(IExecutableItem item);
}
