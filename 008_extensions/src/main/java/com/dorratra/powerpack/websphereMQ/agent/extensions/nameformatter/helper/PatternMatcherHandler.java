/*
 * Keeps a set of temporary destination name patterns that follow a hot configuration property and
 * answers whether a name matches any of them. The constructor registers the property with the
 * agent's configuration manager. Each set call rebuilds the pattern set through
 * initializeNamingPatterns, and matches reads it from any thread.
 */
package com.dorratra.powerpack.websphereMQ.agent.extensions.nameformatter.helper;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.util.feedback.IModuleFeedbackChannel;
import com.dorratra.util.feedback.Module;
import com.dorratra.util.properties.hot.ConfigurationProperty;

import java.util.StringTokenizer;

/**
 * Matches names against the temporary destination name patterns
 * configured in the agent property jms.temporaryDestination.names.
 */
public class PatternMatcherHandler {

	private final IModuleFeedbackChannel feedback;

	private static final Module module = new Module("PatternMatcherHandler");

	public static final String JMS_DYN_DEST_PATTERN_KEY = "jms.temporaryDestination.names";
	
	/**
	 * A complete new container is swapped in on each reload, so readers see either the old set or
	 * the new one, never a half-built list.
	 */
	private volatile RuleContainer patternsRuleContainer;

	public PatternMatcherHandler(final IAgent agent) {
		feedback = agent.IAgent_getModuleFeedback();
		
		agent.IAgent_getConfigurationManager().add(
				new TempQueueNamingPatternProperty(agent), true);
	}

	public void initializeNamingPatterns(String patterns) {
		try {
			RuleContainer container = new RuleContainer();

			// A null or empty value yields an empty container, so matches then returns false.
			if (patterns != null && patterns.length() > 0) {
				StringTokenizer strtok = new StringTokenizer(patterns, ",",
						false);
				while (strtok.hasMoreTokens()) {
					String pattern = strtok.nextToken().trim();
					
					// StringTokenizer drops empty tokens such as those in "a,,b". Only tokens made
					// of spaces, as in "a, ,b", reach the warning, and the remaining patterns are
					// still added.
					if(pattern != null && pattern.length() > 0) {
						container.add(pattern);
					} else {
						feedback.warn("Mis-configured agent properties: " + JMS_DYN_DEST_PATTERN_KEY
										+ " has value " + patterns
										+ " .(it must be non-null and non-empty)");
					}
				}
			}
			// If parsing throws, this assignment is skipped and the previous patterns stay in
			// force.
			patternsRuleContainer = container;
		} catch (Exception e) {
			try {
				feedback.error(module, "Could not initialize temporary destination name patterns");
				feedback.verbose(e);
			} catch (java.lang.ThreadDeath td) {
				throw td;
			} catch (Throwable ignored) {
			}
		}
	}
	
	public boolean matches(String name) {
		// The container is null until the first successful initialization, so every name fails to
		// match until then.
		if(patternsRuleContainer != null) {
			return patternsRuleContainer.matches(name);
		}
		return false;
	}

	final class TempQueueNamingPatternProperty extends ConfigurationProperty {
		private TempQueueNamingPatternProperty(final IAgent agent) {
			// The property defaults to an empty string, which means no patterns are configured.
			super(JMS_DYN_DEST_PATTERN_KEY, "", agent.IAgent_getModuleFeedback(), module,
					agent.IAgent_getStringLocalizer());
		}

		public void set(Object property) {
			initializeNamingPatterns((String) property);
		}
	}

}
