/*
 * Buffers log messages in memory and later writes them to a java.util.logging logger under a file
 * lock. The level methods only enqueue; nothing reaches the logger until doLogAllWithFileLock
 * drains the queue. logAll runs that drain on a separate thread. After a drain that got the lock,
 * all of the logger's own handlers are removed.
 */
package com.dorratra.introscope.agent.launch.core;

import java.lang.management.ManagementFactory;
import java.nio.channels.FileLock;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.logging.Handler;
import java.util.logging.Level;

public class BootstrapAgentAsyncLogger {

    private final java.util.logging.Logger logger;
    /**
     * The queue holds at most 500 messages; add throws IllegalStateException once it is full and
     * not yet drained.
     */
    private BlockingQueue<LogMessage> messageQ = new ArrayBlockingQueue<LogMessage>(500);
    private final IFileLocker fileLocker;

    /**
     * @param logger
     */
    public BootstrapAgentAsyncLogger(java.util.logging.Logger logger,IFileLocker fileLocker) {
        this.logger = logger;
        this.fileLocker = fileLocker;
    }

    /**
     * @param message
     */
    public void info(String message) {
        messageQ.add(new LogMessage(Level.INFO, message));
    }

    /**
     * @param message
     */
    public void severe(String message) {
        messageQ.add(new LogMessage(Level.SEVERE, message));
    }

    /**
     * @param message
     */
    public void warning(String message) {
        messageQ.add(new LogMessage(Level.WARNING, message));
    }

    /**
     * @param level
     * @param message
     */
    public void log(Level level, String message) {
        messageQ.add(new LogMessage(level, message));
    }

    public java.util.logging.Logger getLogger() {
        return logger;
    }

    /**
     * Writes all queued messages while holding the file lock, then releases the lock and removes the handlers.
     */
    public void doLogAllWithFileLock() {
        String processId = ManagementFactory.getRuntimeMXBean().getName();

        FileLock lock = null;

        // Without a locker the method returns early, so queued messages stay in memory and are
        // never written.
        if(fileLocker == null){
            return;
        }
        lock = fileLocker.tryUntilAcquiredOrMaxRetries(10, 50);

        // If no lock is obtained, the queue is left as it is and the handlers stay attached.
        if (lock != null) {
            try {
                while (!messageQ.isEmpty()) {
                    LogMessage message = messageQ.remove();
                    System.out.println("Going to write " + message.getMessage());
                    logger.log(message.getLevel(), message.getMessage());
                }
            } finally {
                if (lock != null) {
                    fileLocker.releaseLock(lock);
                    System.out.println("Lock released by process " + processId);

                    // Once the handlers are detached, later drains still log through this logger,
                    // but none of its own handlers receive the messages.
                    removeAllHandlers();
                }
            }
        }
    }

    private void removeAllHandlers() {
        Handler[] handlers = logger.getHandlers();
        for(int i=0; i<handlers.length; i++){
            logger.removeHandler(handlers[i]);
        }
    }

    public void logAll() {
        // A new executor is created on every call and shut down after the task is submitted;
        // its thread ends once the task completes.
        ExecutorService pool = Executors.newSingleThreadExecutor();
        // logAll returns at once; the drain, including waiting for the lock, happens on the pool's
        // single thread.
        pool.submit(new Runnable() {
            public void run() {
                doLogAllWithFileLock();
            }});
        pool.shutdown();
    }
}
