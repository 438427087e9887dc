/*
 * Decides whether WebSphere PMI monitoring may start, and leaves the actual loading to the
 * reflection-delegating base class with the service name, delegate class name and class loader
 * given in the constructor. The load check runs only when the agent property
 * "introscope.agent.pmi.enable" is true. It then requires that WebSphere's PmiRegistry class has a
 * static isDisabled() method that returns false. Any failure during the check is reported and
 * leaves the answer false, and load exceptions raised later by the base class go through the same
 * report.
 */
package com.dorratra.powerpack.websphereMQ.agent.JCAConnectionPool.pmi;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.powerpack.websphereMQ.agent.JCAConnectionPool.websphere.AWebAppSupportReflectionDelegatingService;
import com.dorratra.util.properties.IndexedProperties;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;

/*
 * Loads the PMI service only when PMI is enabled in the agent properties and available in WebSphere.
 */
public final class MQPMIDelegatingService extends AWebAppSupportReflectionDelegatingService 
{
	public static final String kAgentPMIServiceName = "PMI";

	public MQPMIDelegatingService()
	{
		super(kAgentPMIServiceName,
				  "com.dorratra.powerpack.websphereMQ.agent.JCAConnectionPool.pmi.MQPMIService",
				  MQPMIDelegatingService.class.getClassLoader());
	}
	
	protected boolean doShouldAttemptDelegateLoad(final IAgent agent)
	{
		final String kPMIRegistryClassName="com.ibm.ws.pmi.server.PmiRegistry";
		final String kIsDisabledMethodName="isDisabled";
		final Class[] kIsDisabledMethodParameterTypes=new Class[0];
		
		boolean result=false;
		final IndexedProperties props=agent.IAgent_getIndexedProperties();
		// When the property is false, the method returns false without logging or reporting
		// anything.
		final boolean pmiOn = props.getBooleanProperty("introscope.agent.pmi.enable");
		if (pmiOn) 
		{
			try 
			{
				agent.IAgent_getModuleFeedback().info(agent.IAgent_getStringLocalizer().IStringLocalizer_getLocalizedString("Agent_PMI_Activating_PMI_Message"));
				// Reflect the com.ibm.ws.pmi.server.PmiRegistry class.
				Class pmiRegistryClass = null;
				// Outside WebSphere this throws ClassNotFoundException, which the catch below
				// turns into a false result.
				pmiRegistryClass = Class.forName(kPMIRegistryClassName);
				// Get the isDisabled() method
				Method isDisabled = pmiRegistryClass.getDeclaredMethod(kIsDisabledMethodName, kIsDisabledMethodParameterTypes);
				// Determine if the method is not static.
				if (!Modifier.isStatic(isDisabled.getModifiers())) 
				{
					// A non-static isDisabled() cannot be invoked with a null target, so it is
					// treated as PMI not being present.
					final Throwable problem = new NoSuchMethodError(kPMIRegistryClassName+'.'+kIsDisabledMethodName);
					agent.IAgent_safeReportError(agent.IAgent_getStringLocalizer().IStringLocalizer_getLocalizedString("Agent_PMI_PMI_Is_Not_Present_Message"), problem);
					throw problem;
				}
				// We are here, so the isDisable() method is static. Invoke the method.
				final Object disabledResult = isDisabled.invoke((Object)null);
				// If PMI reports itself as disabled...
				if (Boolean.valueOf(disabledResult.toString()).booleanValue()) 
				{
					final String message = agent.IAgent_getStringLocalizer().IStringLocalizer_getLocalizedString("Agent_PMI_PMI_Is_Disabled_Message");
					final Throwable problem = new Exception(message);
					agent.IAgent_safeReportError(message, problem);
					// Throwing jumps to the catch, so this message is reported here and the
					// general failure message is reported again by reportFailure.
					throw problem;
				}
				// All is well, return 'true'.
				result=true;
			} 
			catch (Throwable t) 
			{
				// Catching Throwable covers the deliberate throws above as well as reflection
				// errors, so result stays false on every failure path.
				reportFailure(agent, t);
			}
		}

		return result;
	}

	/**
	 * Called by the base class when registering the delegate service throws.
	 */
	protected void doHandleDelegateLoadException(final IAgent agent, final Throwable t)
	{
		reportFailure(agent, t);
	}
	
	private void reportFailure(final IAgent agent, final Throwable t)
	{
		agent.IAgent_safeReportError(agent.IAgent_getStringLocalizer().IStringLocalizer_getLocalizedString("Agent_PMI_Failed_To_Activate_PMI_Message"), t);
	}

}
