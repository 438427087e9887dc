package com.dorratra.introscope.agent.overhead.manager;

/**
 * Sets an agent property: the value it takes while the feature is on, and while it is off; null
 * leaves the property alone in that state.
 */
public class FeatureControlActionProperty extends FeatureControlAction {

	/**
	 * Kept as text; a JSON number or boolean has already been turned into a string.
	 */
	private final String onValue;
	private final String offValue;

	public FeatureControlActionProperty(String name, String onValue, String offValue) {
		super(name);
		this.onValue = onValue;
		this.offValue = offValue;
	}

	public String getOnValue() {
		return onValue;
	}

	public String getOffValue() {
		return offValue;
	}
}
