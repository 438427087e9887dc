package com.dorratra.introscope.agent.overhead.manager;

/**
 * One feature of features.json: its name, priority and cost for the overhead budget, whether a
 * change of state takes effect without a restart (dynamic), and the actions that turn it on or off.
 * The turned-on state is computed on every budget pass; the enabled state is the one in effect.
 */
public class FeatureControl {

	private final String name;
	private final int priority;
	private final int cost;
	private final boolean dynamic;
	/**
	 * Null when features.json gives the feature no actions; getActions returns this same array.
	 */
	private final FeatureControlAction[] actions;
	/**
	 * volatile, so a change made on one thread is seen by readers on others; the two flags are not
	 * set together atomically.
	 */
	private volatile boolean enabled = false;
	private volatile boolean turnedOn = false;

	public FeatureControl(String name, int priority, int cost, boolean dynamic, FeatureControlAction[] actions) {
		this.name = name;
		this.priority = priority;
		this.cost = cost;
		this.dynamic = dynamic;
		this.actions = actions;
	}

	public String getName() {
		return name;
	}

	public int getPriority() {
		return priority;
	}

	public int getCost() {
		return cost;
	}

	public boolean isDynamic() {
		return dynamic;
	}

	public FeatureControlAction[] getActions() {
		return actions;
	}

	public boolean isEnabled() {
		return enabled;
	}

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	public boolean isTurnedOn() {
		return turnedOn;
	}

	/**
	 * Sets the turned-on state only; enabled changes only through setEnabled.
	 */
	public void setState(boolean turnedOn) {
		this.turnedOn = turnedOn;
	}
}
