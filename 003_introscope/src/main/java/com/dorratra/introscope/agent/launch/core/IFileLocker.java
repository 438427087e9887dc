package com.dorratra.introscope.agent.launch.core;

import java.nio.channels.FileLock;

/**
 * Takes and releases the lock that processes sharing a logs folder use to keep their writes apart.
 */
public interface IFileLocker {

    FileLock acquireLock();

    FileLock tryAcquire();

    FileLock tryAcquire(long timeOut);

    FileLock tryUntilAcquiredOrMaxRetries(long sleep, int retries);

    /**
     * Give back a lock that one of the acquire methods above returned.
     */
    void releaseLock(FileLock lock);
}
