/* Stand-in for the APM agent's ExtendedFile (host class): a file path with the agent's file helpers. */
package com.dorratra.util.io;

import java.io.File;

public class ExtendedFile extends File
{
    /** Whether the path names a file from the root rather than from the working directory (a null path does not). */
    public static boolean isAbsolutePath(String path)
    {
        return path != null && new File(path).isAbsolute();
    }

    public ExtendedFile(String path)
    {
        super(path);
    }

    public File getFile()
    {
        return this;
    }
}
