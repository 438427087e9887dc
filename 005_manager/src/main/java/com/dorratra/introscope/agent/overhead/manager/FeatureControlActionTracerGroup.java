package com.dorratra.introscope.agent.overhead.manager;

/**
 * Turns a tracer group on or off: the value the group takes while the feature is on, and while it
 * is off; null leaves the group alone in that state.
 */
public class FeatureControlActionTracerGroup extends FeatureControlAction {

	/**
	 * Boxed, so null can mean leave the group as it is, which a plain boolean could not hold.
	 */
	private final Boolean onValue;
	private final Boolean offValue;

	public FeatureControlActionTracerGroup(String name, Boolean onValue, Boolean offValue) {
		super(name);
		this.onValue = onValue;
		this.offValue = offValue;
	}

	public Boolean getOnValue() {
		return onValue;
	}

	public Boolean getOffValue() {
		return offValue;
	}
}
