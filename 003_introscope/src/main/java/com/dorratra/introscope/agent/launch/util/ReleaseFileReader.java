package com.dorratra.introscope.agent.launch.util;

import java.io.FileInputStream;
import java.io.IOException;
import java.util.Map;

/**
 * Sets the release version from a plain text RELEASE file.
 */
public class ReleaseFileReader implements BootstrapAgentConstants
{

  /**
   * <p>
   * Reads the release number of agent from RELEASE file and update the parameters map.
   * </p>
   * <p>
   * If the release file is not available at the location specified by
   * "agent.release.file.location", then the param is left unchanged.
   * </p>
   */
  public static void setAgentVersionToUse(Map<String, String> params)
  {

    String releaseFileLocation = params.get("agent.release.file.location");
    if (releaseFileLocation == null) {
      return;
    }

    FileInputStream releaseFile = null;
    try {
      releaseFile = new FileInputStream(releaseFileLocation);
      // Only the first read fills the buffer, so at most 255 bytes are used and a longer file is
      // cut short; the text is taken as-is, including any trailing newline.
      byte[] data = new byte[255];
      int bytesRead = releaseFile.read(data);
      // An empty file gives -1 and leaves any earlier version in the map unchanged.
      if (bytesRead > 0) {
        // Bytes are decoded with the platform default charset.
        String version = new String(data, 0, bytesRead);
        params.put("introscope.agent.release.version", version);
      }
    } catch (IOException e) {
      //do nothing, leave the version unset
    } finally {
      if (releaseFile != null)
        try {
          releaseFile.close();
        } catch (IOException e) {
          //NOP
        }
    }

  }
}
