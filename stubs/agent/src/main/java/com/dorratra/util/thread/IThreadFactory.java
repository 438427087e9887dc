/* Stand-in for the APM agent's IThreadFactory (host interface): makes the agent's named threads. */
package com.dorratra.util.thread;

public interface IThreadFactory
{
    Thread IThreadFactory_createNewThread(String name, Runnable runnable);
}
