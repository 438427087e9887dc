/*
 * Holds an exclusive OS file lock on a lock file that several processes can share, offering
 * blocking, single-try and polling ways to take it. The constructor creates the file and its
 * folders when needed and keeps the channel open for the object's lifetime. Callers hand each
 * returned FileLock back to releaseLock. FileChannel locks are held per JVM, so they coordinate
 * between processes. Within one JVM, a second attempt while a lock is held throws
 * OverlappingFileLockException, which these methods do not catch.
 */
package com.dorratra.introscope.agent.launch.core;

import com.dorratra.introscope.agent.launch.util.BootstrapAgentUtil;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;

public class FileLocker implements IFileLocker {

    private final FileChannel channel;
    private final RandomAccessFile lockFile;

    public FileLocker(String lockFilePath) throws IOException {
        File file = new File(lockFilePath);
        if (!file.getParentFile().exists()) {
            file.getParentFile().mkdirs();
        }
        // A newly created lock file gets the owner's permission bits copied to its group, so other
        // users in that group can open it.
        if (!file.exists()) {
            file.createNewFile();
            BootstrapAgentUtil.fixGroupPermissionsForSharedAccess(file);
        }
        lockFile = new RandomAccessFile(file, "rw");
        channel = lockFile.getChannel();
    }

    @Override
    public FileLock acquireLock() {
        if (channel != null) {
            try {
                FileLock lock = channel.lock();
                return lock;
            } catch (IOException e) {
                System.err.println("IOException occured while invoking " + "FileLocker.acquireLock() ");
            }
        }
        return null;
    }

    @Override
    public FileLock tryAcquire() {
        if (channel != null) {
            try {
                // tryLock returns null at once when another process holds the lock. Here null
                // means either that, or that an IOException occurred.
                FileLock lock = channel.tryLock();
                return lock;
            } catch (IOException e) {
                System.err.println("IOException occured while invoking " + "FileLocker.tryAcquire() ");
            }
        }
        return null;
    }

    @Override
    public FileLock tryAcquire(long timeOut) {
        // Makes one immediate attempt plus one retry, sleeping timeOut ms after each failure, so
        // it may wait about twice timeOut before returning null.
        return tryUntilAcquiredOrMaxRetries(timeOut, 1);
    }

    private void sleepBeforeRetry(long timeOut) {
        try {
            Thread.sleep(timeOut);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    @Override
    public FileLock tryUntilAcquiredOrMaxRetries(long sleep, int retries) {
        FileLock lock = tryAcquire();
        if (lock != null)
            return lock;
        sleepBeforeRetry(sleep);
        // retries counts extra attempts. For example, (100, 5) makes six attempts and, when all
        // fail, sleeps 100 ms after each one, about 600 ms in total.
        for (int i = 0; i < retries; i++) {
            lock = tryAcquire();
            if (lock != null)
                return lock;
            sleepBeforeRetry(sleep);
        }
        return null;
    }

    @Override
    public void releaseLock(FileLock lock) {
        if (lock != null) {
            try {
                lock.release();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
}
