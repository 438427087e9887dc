/* Stand-in for the APM agent's ExtensionAdministrator (host class): knows the agent's profile and its extension directory. */
package com.dorratra.introscope.agent.extension;

import com.dorratra.util.io.ExtendedFile;
import com.dorratra.util.resource.IResource;

public class ExtensionAdministrator
{
    private final IResource fProfileResource;
    private final ExtendedFile fExtensionDirectory;

    public ExtensionAdministrator(IResource profileResource, ExtendedFile extensionDirectory)
    {
        fProfileResource = profileResource;
        fExtensionDirectory = extensionDirectory;
    }

    public IResource getProfileResource()
    {
        return fProfileResource;
    }

    public ExtendedFile getAgentExtensionDirectory()
    {
        return fExtensionDirectory;
    }
}
