/*
 * Sets up a temporary agent home from classpath resources, builds an agent from its profile,
 * connects it, and synchronously registers the overhead manager and the agent property service. It
 * then looks up the property service through the connection's post office, as a remote client
 * would, asks it to set the overhead level to Low, and polls until the overhead mode changes. Both
 * the lookup and the mode change are polled, because they show up some time after the calls that
 * cause them. Finally it prints the profile line, the mode, every property the low mode forces,
 * and the events sent.
 */
package com.dorratra.examples;

import com.ca.apm.agentmgr.agent.RegisterAgentPropertyService;
import com.ca.apm.agentmgr.common.IAgentPropertyService;
import com.dorratra.introscope.agent.ACommonAgent;
import com.dorratra.introscope.agent.connection.IsengardServerConnectionManager;
import com.dorratra.introscope.agent.extension.ExtensionAdministrator;
import com.dorratra.introscope.agent.overhead.manager.OverheadManager;
import com.dorratra.introscope.agent.transformer.dynamic.AInstrumentationHelper;
import com.dorratra.introscope.agent.transformer.dynamic.OverheadAdministrator;
import com.dorratra.introscope.agent.transformer.dynamic.OverheadMode;
import com.dorratra.isengard.postoffice.PostOffice;
import com.dorratra.util.io.ExtendedFile;
import com.dorratra.util.resource.FileResource;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

/**
 * Plays the agent for parts 005 and 002: lays out an agent home (profile and features.json), makes
 * the agent from its profile, connects it, starts the overhead manager and the remote agent
 * configuration service as the agent does, then changes the overhead level through the registered
 * property service as a workstation would, and prints what happened.
 */
public class AgentServicesExample
{
    private static final String kLevel = "introscope.agent.overhead.level";

    public static void main(String[] args) throws Exception
    {
        // A fresh directory on every run means copy never meets an existing file, which Files.copy
        // without a replace option would refuse.
        File home = Files.createTempDirectory("agent-home").toFile();
        File config = new File(home, "core/config");
        // copy writes into this directory without creating it, so it has to exist first.
        config.mkdirs();
        File profile = copy("IntroscopeAgent.profile", config);
        copy("features.json", config);
        System.out.println("agent home " + home);

        AInstrumentationHelper.setAgentStart(true, false);
        ACommonAgent agent = new ACommonAgent(new FileResource(profile));
        IsengardServerConnectionManager connection = new IsengardServerConnectionManager(agent.IAgent_getModuleFeedback());
        agent.setIsengardServerConnection(connection);
        connection.connect();

        Map<String, Object> parameters = new HashMap<String, Object>();
        // The overhead manager receives an extension administrator built over the same profile and
        // the home's core/ext directory.
        parameters.put("ExtensionAdministrator", new ExtensionAdministrator(new FileResource(profile), new ExtendedFile(new File(home, "core/ext").getPath())));
        ClassLoader loader = AgentServicesExample.class.getClassLoader();
        // Because registration is synchronous, getService just below can already find the manager.
        agent.IAgent_getServiceAdministrator().registerServiceSync(agent, "OverheadManager", OverheadManager.class.getName(), loader, parameters);
        agent.IAgent_getServiceAdministrator().registerServiceSync(agent, "AgentPropertyService", RegisterAgentPropertyService.class.getName(), loader, new HashMap());
        OverheadManager manager = (OverheadManager) agent.IAgent_getServiceAdministrator().getService("OverheadManager");

        System.out.println("--- started, " + kLevel + "=" + agent.IAgent_getIndexedProperties().getProperty(kLevel));
        System.out.println("overhead mode: " + manager.getCurrentOverheadMode());
        System.out.println("tracer groups: " + manager.getTracerGroupMap());
        System.out.println("feature properties: " + manager.getPropertyMap());

        // a workstation calls the property service that the agent registered on the connection
        PostOffice postOffice = connection.getConnectedServer().getPostOffice();
        // The service is published under the host, process and agent names joined with "|"; for
        // example, "h1", "proc" and "agent" give "h1|proc|agent".
        String serviceName = String.join("|", agent.IAgent_getHostProcessAgentTriplet());
        IAgentPropertyService service = null;
        // Retries up to 100 times at 100 ms intervals, about ten seconds, until the post office
        // returns the service.
        for (int i = 0; i < 100 && service == null; i++)
        {
            Thread.sleep(100);
            service = (IAgentPropertyService) postOffice.getService(IAgentPropertyService.class, serviceName);
        }
        System.out.println("--- property service registered as " + serviceName + ": " + (service != null));
        System.out.println("remote getProperty(" + kLevel + ") = " + service.getProperty(kLevel));
        // The change is made remotely; its effect on the mode is observed by the loop below rather
        // than by this call.
        service.changeProperty(kLevel, "Low");

        // Waits up to about ten seconds for the mode to reach LOW_WITH_ONLY_FRONTEND_BACKEND, then
        // prints the resulting state whether or not it got there.
        for (int i = 0; i < 100 && OverheadAdministrator.getOverheadMode() != OverheadMode.LOW_WITH_ONLY_FRONTEND_BACKEND; i++)
        {
            Thread.sleep(100);
        }
        System.out.println("--- after remote changeProperty(" + kLevel + ", Low)");
        // The profile is read as ISO-8859-1, the encoding of Java properties files, to show
        // whether the new level was written back to the file.
        for (String line : Files.readAllLines(profile.toPath(), StandardCharsets.ISO_8859_1))
        {
            if (line.startsWith(kLevel))
            {
                System.out.println("profile file: " + line);
            }
        }
        System.out.println("overhead mode: " + manager.getCurrentOverheadMode());
        // Prints each property that the low mode may change, with the value it now has in the
        // agent's properties.
        for (String key : manager.getLowModeChangeableProperties().keySet())
        {
            System.out.println("forced: " + key + "=" + agent.IAgent_getIndexedProperties().getProperty(key));
        }
        System.out.println("events sent to the workstation: " + postOffice.getEvents());
    }

    private static File copy(String name, File directory) throws Exception
    {
        File file = new File(directory, name);
        // Each name must exist under /agent-home/core/config on the classpath, or
        // getResourceAsStream returns null.
        try (InputStream in = AgentServicesExample.class.getResourceAsStream("/agent-home/core/config/" + name))
        {
            Files.copy(in, file.toPath());
        }
        return file;
    }
}
