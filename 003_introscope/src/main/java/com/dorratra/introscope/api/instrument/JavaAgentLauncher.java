/*
 * Prepares the JVM and then reflectively hands control to the premain or agentmain method of
 * JavaAgent. Both entry points first call prepareJvmEnv. It appends the jar named by
 * "core.agent.jar.location" to the bootstrap class loader search, and also to the system class
 * loader search when a system property asks for it. It then publishes "absolute.profile.location"
 * as the agent profile system property. That order matters because JavaAgent is looked up by name
 * only after the jar has been added. agentmain may also replace its arguments with the first line
 * of an options file.
 */
package com.dorratra.introscope.api.instrument;

import com.dorratra.introscope.agent.launch.core.BootstrapAgentLogger;
import com.dorratra.introscope.agent.launch.core.Logger;
import com.dorratra.introscope.agent.launch.util.BootstrapAgentConstants;
import com.dorratra.introscope.agent.launch.util.BootstrapAgentUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.lang.instrument.Instrumentation;
import java.lang.reflect.Method;
import java.util.Map;
import java.util.jar.JarFile;
import java.util.logging.Level;

public class JavaAgentLauncher implements BootstrapAgentConstants
{

  private static final Logger LOGGER = BootstrapAgentLogger.getLogger();

  private static void prepareJvmEnv(Map<String, String> startupParams, Instrumentation instrumentation)
  {
    String agentJarLocation = startupParams.get("core.agent.jar.location");
    updateClassloaderSerachPaths(agentJarLocation, instrumentation);
    updateProfileProperty(startupParams);
  }

  /**
   * Arguments are passed on unchanged here, unlike in agentmain.
   */
  public static void premain(String agentArgs, Instrumentation instrumentation, Map<String, String> startupParams)
  {
    prepareJvmEnv(startupParams, instrumentation);
    
    LOGGER.finer("JavaAgentLauncher going to launch Java Agent");
    
    boolean success = safeStartAgent("premain", agentArgs, startupParams, instrumentation);
    
    if (success)
      LOGGER.info("Successfully launched Java Agent");
    else
      LOGGER.severe("Failed to lauch Java Agent. Please check logs for errors.");
  }
  
  public static void agentmain(String agentArgs, Instrumentation instrumentation, Map<String, String> startupParams)
  {
    prepareJvmEnv(startupParams, instrumentation);
    
    LOGGER.finer("JavaAgentLauncher going to launch Java Agent");
    
    //CA APM: Look for and parse out the options supplied in the -agentlib:ca-apm-java-agent=options string
    String agentOptions = "ca-apm-java-agent.options";
    // When the argument text contains the options file name, the whole argument string is treated
    // as the path of that file.
    if(agentArgs.contains(agentOptions)) {
       String agentOptionsPath = agentArgs;
       // Cleared first so that an empty options file starts the agent with null arguments.
       agentArgs = null;
      try{
       BufferedReader bufferedReader = new BufferedReader(new FileReader(agentOptionsPath));
       String line = bufferedReader.readLine();
       bufferedReader.close(); 
       if(line != null) {
        agentArgs = line;
       // remove the agent profile setting from the options
       int indexBegin = agentArgs.indexOf("com.dorratra.introscope.agentProfile=");
       // Example: "a=1,com.dorratra.introscope.agentProfile=/p,b=2" becomes "a=1,b=2", and
       // "a=1,com.dorratra.introscope.agentProfile=/p" becomes "a=1,". The profile comes from the
       // system property set in prepareJvmEnv instead.
       int indexEnd = agentArgs.indexOf(',', indexBegin);
       // Without the key the options stay as they are; a key at the end leaves the text before it.
       if(indexBegin != -1)
        agentArgs = agentArgs.substring(0,indexBegin)+(indexEnd == -1 ? "" : agentArgs.substring(indexEnd+1));
       }
       
      }catch(IOException ioe){
        // A read failure returns without starting the agent, so no success or failure message is
        // logged.
        System.out.println("CA APM: Exception reading provided agentOptions. Agent Loading Terminated. Please correct agent options and redeploy UMA");
       ioe.printStackTrace();
       return;
      }
    }
    boolean success = safeStartAgent("agentmain", agentArgs, startupParams, instrumentation);
    
    if (success)
      LOGGER.info("Successfully launched Java Agent");
    else
      LOGGER.severe("Failed to lauch Java Agent. Please check logs for errors.");
  }

  private static void updateClassloaderSerachPaths(String agentJarLocation, Instrumentation instrumentation)
  {
    LOGGER.finer("JavaAgentLauncher updating classloader search paths with: " + agentJarLocation);
    String url = "file:/" + agentJarLocation;
    url = url.replace('\\', '/');

    try
    {
      JarFile jarFile = new JarFile(new File(agentJarLocation));
      BootstrapAgentUtil.appendToBootstrapClassLoaderSearch(instrumentation, jarFile);
      // Only the text "true", in any letter case, enables this; absent or any other value leaves
      // the system class loader untouched.
      if (Boolean.parseBoolean(System.getProperty("com.dorratra.agent.appendToSystemClassLoaderSearch","false")))
      {
        LOGGER.finer("Appending agent to system classloader search paths");
        BootstrapAgentUtil.appendToSystemClassLoaderSearch(instrumentation, jarFile);
      }
    }
    catch (ThreadDeath td)
    {
      LOGGER.log(Level.SEVERE, "ThreadDeath Exception occurred while launching Java Agent", td);
      // ThreadDeath is rethrown so that a thread stop is not swallowed. Other throwables are only
      // logged, and startup continues to the profile and agent launch steps.
      throw td;
    }
    catch (Throwable t)
    {
      t.printStackTrace();
      LOGGER.log(Level.SEVERE, "Exception occurred while launching Java Agent", t);
    }

  }

  private static void updateProfileProperty(Map<String, String> parameters)
  {
    String profileAbsoluteLocation = parameters.get("absolute.profile.location");

    LOGGER.info("Using agent profile " + profileAbsoluteLocation);
    // System.setProperty throws NullPointerException for a null value, so the map must contain
    // "absolute.profile.location".
    System.setProperty("com.dorratra.introscope.agentProfile", profileAbsoluteLocation);
  }

  private static boolean safeStartAgent(String method, String args, Map parameters, Instrumentation instrumentation)
  {
    // Reflectively load the key interface class now that all of the classpath entries and
    // the caller's environment should be ready.
    try
    {
      Class agentLaunchClass = Class.forName("com.dorratra.introscope.api.instrument.JavaAgent");
      // The target must be a public method taking (String, Instrumentation), and it must be static
      // because invoke is given a null receiver.
      Method m = agentLaunchClass.getMethod(method, new Class[] { String.class, Instrumentation.class });

      m.invoke(null, new Object[] { args, instrumentation });

      return true;
    }
    catch (ThreadDeath td)
    {
      LOGGER.log(Level.SEVERE, "ThreadDeath Exception occurred while launching Java Agent", td);
      throw td;
    }
    catch (Throwable t)
    {
      t.printStackTrace();
      // Exceptions thrown inside JavaAgent arrive wrapped in InvocationTargetException and end up
      // here, so callers see only a false result.
      LOGGER.log(Level.SEVERE, "Exception occurred while launching Java Agent", t);
    }

    return false;
  }

}
