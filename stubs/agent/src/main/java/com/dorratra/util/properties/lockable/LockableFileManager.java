/* Stand-in for the APM agent's LockableFileManager (host class): writes property changes into the profile file under a file lock, retrying to get the lock. */
package com.dorratra.util.properties.lockable;

import com.dorratra.util.properties.hot.PositiveIntegerConfigurationProperty;
import com.dorratra.util.properties.hot.PositiveLongConfigurationProperty;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.io.StringReader;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.channels.OverlappingFileLockException;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

public class LockableFileManager
{
    private final File fFile;
    private volatile PositiveLongConfigurationProperty fRetryInterval;
    private volatile PositiveIntegerConfigurationProperty fNumberRetries;

    public LockableFileManager(File file)
    {
        fFile = file;
    }

    public void setLockRetryIntervalProperty(PositiveLongConfigurationProperty property)
    {
        fRetryInterval = property;
    }

    public void setNumberLockRetriesProperty(PositiveIntegerConfigurationProperty property)
    {
        fNumberRetries = property;
    }

    /**
     * Sets each key's value in the file: a "key=value" line of that key is rewritten in place, a key not in the file is
     * added at its end; other lines stay as they are.
     */
    public void writeProperties(Map<String, String> changes) throws IOException, InterruptedException
    {
        RandomAccessFile file = new RandomAccessFile(fFile, "rw");
        try
        {
            FileChannel channel = file.getChannel();
            FileLock lock = acquireLock(channel);
            try
            {
                byte[] bytes = new byte[(int) channel.size()];
                channel.read(ByteBuffer.wrap(bytes), 0);
                String text = rewrite(new String(bytes, StandardCharsets.ISO_8859_1), changes);
                channel.truncate(0);
                channel.write(ByteBuffer.wrap(text.getBytes(StandardCharsets.ISO_8859_1)), 0);
            }
            finally
            {
                lock.release();
            }
        }
        finally
        {
            file.close();
        }
    }

    private FileLock acquireLock(FileChannel channel) throws IOException, InterruptedException
    {
        int retries = fNumberRetries == null ? 100 : fNumberRetries.getIntValue();
        long interval = fRetryInterval == null ? 100 : fRetryInterval.getLongValue();
        for (int attempt = 0;; attempt++)
        {
            FileLock lock = null;
            try
            {
                lock = channel.tryLock();
            }
            catch (OverlappingFileLockException e)
            {
                // held in this JVM: retry
            }
            if (lock != null)
            {
                return lock;
            }
            if (attempt >= retries)
            {
                throw new IOException("Could not lock " + fFile + " after " + retries + " retries");
            }
            Thread.sleep(interval);
        }
    }

    private static String rewrite(String text, Map<String, String> changes) throws IOException
    {
        Map<String, String> remaining = new HashMap<String, String>(changes);
        StringBuilder out = new StringBuilder();
        BufferedReader reader = new BufferedReader(new StringReader(text));
        for (String line = reader.readLine(); line != null; line = reader.readLine())
        {
            String trimmed = line.trim();
            int separator = trimmed.indexOf('=');
            if (!trimmed.startsWith("#") && !trimmed.startsWith("!") && separator > 0)
            {
                String key = trimmed.substring(0, separator).trim();
                if (remaining.containsKey(key))
                {
                    line = key + "=" + remaining.remove(key);
                }
            }
            out.append(line).append(System.lineSeparator());
        }
        for (Map.Entry<String, String> entry : remaining.entrySet())
        {
            out.append(entry.getKey()).append('=').append(entry.getValue()).append(System.lineSeparator());
        }
        return out.toString();
    }
}
