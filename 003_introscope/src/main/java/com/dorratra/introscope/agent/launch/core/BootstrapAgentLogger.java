/*
 * Writes timestamped log lines to a bootstrap agent log file in the logs folder, and once that
 * file reaches 1 MB it is rotated to a single backup. getLogger builds one shared instance on
 * first use and falls back to the console logger when construction throws. Every level method goes
 * through checkMaxAndWrite, which rotates first if needed and then appends. Rotation and each
 * append take an exclusive lock on a ".lock" file in the same folder through the static
 * FileLocker, so processes sharing the folder do not interleave writes or rotate under one
 * another.
 */
package com.dorratra.introscope.agent.launch.core;

import com.dorratra.introscope.agent.launch.util.BootstrapAgentUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.nio.channels.FileLock;
import java.util.logging.Level;

public class BootstrapAgentLogger implements Logger {

    private String primaryFileName; // BootstrapAgent.log
    private String secondaryFileName; // BootstrapAgent.1.log

    /**
     * Set to the primary file path in the constructor. The size check and every append use it, and
     * rotation always recreates the primary file under the same name.
     */
    private String currentFileNameToWrite;

    /**
     * Static and overwritten by each construction, so it refers to the lock file of the most
     * recently created logger.
     */
    private static FileLocker fileLocker;

    private static Logger logger = null;

    private static final Logger CONSOLE_LOGGER = new ConsoleLogger();

    private static final long kMaxLogFileSizeInMB = 1; // 1 MB

    /**
     * The primary log file is created, or checked for write access, before the lock file. If that
     * fails, the IOException escapes and getLogger falls back to the console logger.
     */
    private BootstrapAgentLogger(String logsDir) throws IOException {
        if (logsDir == null)
            throw new NullPointerException("logsDir input for BootstrapAgentLogger is NULL.");

        primaryFileName = logsDir + File.separator + BootstrapAgentUtil.BOOTSTRAP_AGENT_LOG_FILE_NAME;
        createNewFile(primaryFileName);
        currentFileNameToWrite = primaryFileName;
        secondaryFileName = logsDir + File.separator + BootstrapAgentUtil.BOOTSTRAP_AGENT__SECONDARY_LOG_FILE_NAME;
        fileLocker = new FileLocker(logsDir + File.separator + ".lock");
    }

    /**
     * The file logger is never retried: once the console logger is stored, later calls return it.
     */
    public static Logger getLogger() {
        if (logger == null) {
            try {
                logger = new BootstrapAgentLogger(BootstrapAgentUtil.getBootstrapAgentLogsFolderPath());
            } catch (ThreadDeath e) {
                e.printStackTrace(System.err);
                logger = CONSOLE_LOGGER; // As fallback
            } catch (Throwable th) {
                CONSOLE_LOGGER.severe("Failed to initialze BootstrapAgent logger"); // As fallback
                logger = CONSOLE_LOGGER;
            }
        }
        return logger;
    }

    private void logUsingLock(String msg) {
        String content = BootstrapAgentUtil.prepareLoggingMsg(msg);
        // Makes up to six tryLock attempts with 100 ms sleeps between them. If none succeeds, the
        // message is dropped without any output.
        FileLock lock = fileLocker.tryUntilAcquiredOrMaxRetries(100, 5);
        PrintWriter currentWriter = null;
        if (lock != null) {
            try {
                // The file is reopened in append mode for each message, so a rotation done by
                // another process between messages is picked up by the next write.
                currentWriter = new PrintWriter(new OutputStreamWriter(new FileOutputStream(currentFileNameToWrite, true), "UTF-8"));
                currentWriter.write(content);
                currentWriter.flush();
            } catch (Exception e) {
                e.printStackTrace(System.err);
            } finally {
                // close opened writer
                if (currentWriter != null) {
                    currentWriter.close();
                }
                // The writer is closed before the lock is released, so its bytes reach the file
                // while other processes are still excluded.
                fileLocker.releaseLock(lock);
            }
        }
    }

    private void doOnMaxReach() {
        FileLock lock = null;
        try {
            lock = fileLocker.tryUntilAcquiredOrMaxRetries(100, 5);
            if (lock == null) {
                CONSOLE_LOGGER.severe("Unable to rename log file because of unsuccessful file lock attempt.");
                return;
            }
            // 1. Delete oldest file (.1) if exists. Cleanup
            File sFile = new File(secondaryFileName);
            // The backup is deleted first because File.renameTo can fail on some platforms when
            // the target already exists. Any failed step returns early and leaves the primary file
            // in place to keep growing.
            if (sFile.exists() && !sFile.delete()) {
                CONSOLE_LOGGER.severe("Failed to delete secondary file " + sFile);
                return;
            }
            // 2. Rename current file
            boolean renamed = new File(primaryFileName).renameTo(sFile);
            if (!renamed) {
                CONSOLE_LOGGER.severe("Unable to rename log file");
                return;
            }
            // 3. Create new file
            createNewFile(primaryFileName);
        } catch (IOException e) {
            CONSOLE_LOGGER.severe("Unable to create log file");
        } finally {
            // releaseLock ignores null, so reaching this after a failed lock attempt is harmless.
            fileLocker.releaseLock(lock);
        }
    }

    /**
     * Constructing a PrintWriter on the path truncates the file to zero length, creating it if
     * absent. Printing the empty string adds nothing. A missing parent folder only prints a stack
     * trace.
     */
    public static void clearContent(String filePath) {
        PrintWriter writer = null;
        try {
            writer = new PrintWriter(filePath);
            writer.print(""); // Clear the content
        } catch (FileNotFoundException e) {
            e.printStackTrace(System.err);
        } finally {
            if (writer != null) {
                writer.close();
            }
        }
    }

    @Override
    public void info(String msg) {
        // Unlike the other level methods, info swallows every Throwable, ThreadDeath included,
        // after printing its stack trace to standard error.
        try {
            checkMaxAndWrite(msg);
        } catch (ThreadDeath th) {
            th.printStackTrace();
        } catch (Throwable th) {
            th.printStackTrace();
        }
    }

    @Override
    public void fine(String msg) {
        checkMaxAndWrite(msg);
    }

    @Override
    public void finer(String msg) {
        checkMaxAndWrite(msg);
    }

    @Override
    public void severe(String msg) {
        checkMaxAndWrite(msg);
    }

    @Override
    public void warning(String msg) {
        checkMaxAndWrite(msg);
    }

    /**
     * The Level and Throwable are ignored; only the message text is written.
     */
    @Override
    public void log(Level severe, String msg, Throwable t) {
        checkMaxAndWrite(msg);
    }

    @Override
    public void log(Level severe, String s, ThreadDeath td) {
        checkMaxAndWrite(s);
    }

    public void tearDown() {
    }

    private boolean checkMaxAndWrite(String msg) {
        if (logger == CONSOLE_LOGGER) {
            CONSOLE_LOGGER.severe(msg);
        } else {
            // File.length returns 0 for a missing file, so a deleted log counts as empty.
            long usedSpace = new File(currentFileNameToWrite).length(); // bytes

            // Integer division happens before the conversion to double, so the value is a whole
            // number of megabytes. 1,048,575 bytes gives 0 and no rotation; 1,048,576 bytes gives
            // 1 and rotates.
            double sizeInMB = (usedSpace / (1024L * 1024L)); // in MB's
            if (sizeInMB >= kMaxLogFileSizeInMB)
                doOnMaxReach();
            logUsingLock(msg);
        }
        // Always returns true, so callers get no signal of a dropped message.
        return true;
    }

    /**
     * An existing file must be writable, otherwise an IOException carrying only the path is
     * thrown. A missing file is created and given group access; File.createNewFile does not create
     * missing parent folders.
     */
    private File createNewFile(String path) throws IOException {
        File file = new File(path);
        if (file.exists()) {
            if (!file.canWrite()) {
                String message = "Bootstrap Agent Logger does not have write permission for file: " + path;
                CONSOLE_LOGGER.severe(message);
                throw new IOException(path);
            }
        } else { // file does not exists
            try {
                file.createNewFile();
                BootstrapAgentUtil.fixGroupPermissionsForSharedAccess(file);
            } catch (IOException e) {
                CONSOLE_LOGGER.severe("Failed to create file: " + path + ". Please check file permissions.");
                throw e;
            }
        }
        return file;
    }
}
