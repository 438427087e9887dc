package com.dorratra.introscope.agent.overhead.manager;

/**
 * What a feature does when on or off: names a tracer group or a property; the subclass holds the
 * values for on and off.
 */
public abstract class FeatureControlAction {

	/**
	 * A tracer group name or a property key, depending on the subclass.
	 */
	private final String name;

	protected FeatureControlAction(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}
}
