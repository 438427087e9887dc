/*
 * Instance wrapper over the agent logger: each call fetches the logger from WSMUtils again, and
 * the info check names the WSMUtils module while the debug check takes no module.
 */
package com.dorratra.powerpack.webservices.handlers;

import com.dorratra.powerpack.webservices.WSMUtils;

/**
 * Logger of the SOAP handlers: writes to the agent's log through WSMUtils.
 */
public class WsdmLogger
{
  public boolean isDebugLogging()
  {
    return WSMUtils.getLogger().isDebugEnabled();
  }

  public boolean isInfoLogging()
  {
    return WSMUtils.getLogger().isInfoEnabled(WSMUtils.getModule());
  }

  public void debug(String message)
  {
    WSMUtils.getLogger().debug(message);
  }

  public void info(String message)
  {
    WSMUtils.getLogger().info(message);
  }

  public void error(String message)
  {
    WSMUtils.getLogger().error(message);
  }
}
