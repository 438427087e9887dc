/*
 * Loads agent settings from a properties file named in the startup parameter map and copies them
 * into that map with lower-cased keys. getArgsFromPropertyFile takes the path from
 * "agent.policy.file.location" and reads it through getProperties, which logs any read failure and
 * returns whatever was loaded, possibly nothing. The release version key is handled separately: a
 * JVM system property of the same name overrides the file's value, and it is still applied when
 * the file lacks that key. getPropertiesForBSA builds a path under a given directory and reuses
 * getProperties.
 */
package com.dorratra.introscope.agent.launch.util;

import com.dorratra.introscope.agent.launch.core.BootstrapAgentLogger;
import com.dorratra.introscope.agent.launch.core.Logger;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;

public class PolicyFileReader implements BootstrapAgentConstants
{
  private static final Logger LOGGER = BootstrapAgentLogger.getLogger();

  /**
   * Reads the properties inside the policy file.
   */
  public static void getArgsFromPropertyFile(Map<String, String> params) throws IOException
  {
    // A missing location key gives null here, which skips the file open and leaves the
    // properties empty.
    String policyFileLocation = params.get("agent.policy.file.location");

    Properties properties = (null == policyFileLocation) ? new Properties() : getProperties(policyFileLocation);

    boolean versionFound = false;
    for (Enumeration keys = properties.keys(); keys.hasMoreElements();)
    {
      String key = (String)keys.nextElement();
      // Keys match ignoring case, so "Introscope.Agent.Release.Version" in the file also counts,
      // and the map gets the lower-cased key.
      if ("introscope.agent.release.version".equals(key.toLowerCase()))
      {
        versionFound = true;
        String version = System.getProperty("introscope.agent.release.version");
        if (null != version)
        {
          LOGGER.fine("release version from the System property: " + version);
        }
        else
        {
          // The file's value is used only when no system property is set.
          version = properties.getProperty(key);
          LOGGER.fine("release version from policy file: " + version);
        }
        if (null != version)
        {
          LOGGER.info("introscope.agent.release.version" + " is set to '" + version + "'");
          params.put(key.toLowerCase(), version);
        }
      }
      else
      {
        // Keys that differ only in case collapse to one map entry, and whichever the enumeration
        // yields last wins.
        params.put(key.toLowerCase(), properties.getProperty(key));
      }
    }
    // Without a version key in the file, the system property alone decides; if that is also unset,
    // the map is left without a version.
    if (!versionFound)
    {
      String version = System.getProperty("introscope.agent.release.version");
      if (null != version)
      {
        LOGGER.fine("release version from the System property: " + version);
        params.put("introscope.agent.release.version".toLowerCase(), version);
      }
    }
  }

  /**
   * 
   * For execution as part of BSA Launch, uses the hard-coded "<BSA_INSTALL_DIR>/agent.policy" to get the properties
   * file for agent.
   */
  public static Properties getPropertiesForBSA(String bsaInstallDir)
  {
    return getProperties(bsaInstallDir + FILE_SEPARATOR + "agent.policy");
  }

  /**
   * Reads the properties file of agent from the policy file location and return the properties.
   */
  public static Properties getProperties(String policyFilePath)
  {
    Properties properties = new Properties();
    InputStream is = null;
    try
    {
      is = new FileInputStream(policyFilePath);
      // A missing or unreadable file raises an IOException that is caught below, so callers get an
      // empty or partly filled Properties object rather than an exception.
      properties.load(is);
    }
    catch (IOException e)
    {
      LOGGER.log(Level.SEVERE, e.getMessage(), e);
    }
    finally
    {
      if (is != null)
      {
        try
        {
          // Closing is attempted even after a failed load, since the stream may already be open.
          is.close();
        }
        catch (IOException e)
        {
          LOGGER.log(Level.SEVERE, e.getMessage(), e);
        }
      }
    }
    return properties;
  }
}
