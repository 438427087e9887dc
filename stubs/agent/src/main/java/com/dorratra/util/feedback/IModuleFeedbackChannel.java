package com.dorratra.util.feedback;

/* Stand-in for the APM agent's IModuleFeedbackChannel (host class): the agent's log channel. The level, Module and
   Throwable variants default to the plain calls, so an implementation needs only those. */
public interface IModuleFeedbackChannel
{
	boolean isDebugEnabled();
	boolean isTraceEnabled();
	void error(String feedback);
	void info(String feedback);
	void verbose(String feedback);
	void verbose(Throwable t);
	void debug(String feedback);
	void debug(Throwable t);
	void trace(String feedback);

	default boolean isVerboseEnabled() { return isDebugEnabled(); }
	default boolean isErrorEnabled(Module module) { return true; }
	default boolean isWarningEnabled(Module module) { return true; }
	default boolean isInfoEnabled(Module module) { return true; }
	default boolean isVerboseEnabled(Module module) { return isVerboseEnabled(); }
	default boolean isDebugEnabled(Module module) { return isDebugEnabled(); }
	default boolean isTraceEnabled(Module module) { return isTraceEnabled(); }
	default boolean isLogEnabled(SeverityLevel severityLevel, Module module) { return true; }
	default void error(String feedback, Throwable t) { error(feedback + ": " + t); }
	default void warn(String feedback) { info("WARN " + feedback); }
	default void warn(String feedback, Throwable t) { warn(feedback + ": " + t); }
	default void info(String feedback, Throwable t) { info(feedback + ": " + t); }
	default void verbose(String feedback, Throwable t) { verbose(feedback + ": " + t); }
	default void debug(String feedback, Throwable t) { debug(feedback + ": " + t); }
	default void log(SeverityLevel level, String feedback) { info("[" + level + "] " + feedback); }
	default void log(SeverityLevel level, String feedback, Throwable t) { log(level, feedback + ": " + t); }
	default void error(Throwable t) { error(String.valueOf(t)); }
	default void error(Module module, String feedback) { error("[" + module + "] " + feedback); }
	default void error(Module module, String feedback, Throwable t) { error("[" + module + "] " + feedback, t); }
	default void warn(Module module, String feedback) { warn("[" + module + "] " + feedback); }
	default void warn(Module module, String feedback, Throwable t) { warn("[" + module + "] " + feedback, t); }
	default void info(Module module, String feedback) { info("[" + module + "] " + feedback); }
	default void info(Module module, String feedback, Throwable t) { info("[" + module + "] " + feedback, t); }
	default void verbose(Module module, String feedback) { verbose("[" + module + "] " + feedback); }
	default void verbose(Module module, String feedback, Throwable t) { verbose("[" + module + "] " + feedback, t); }
	default void debug(Module module, String feedback) { debug("[" + module + "] " + feedback); }
	default void debug(Module module, String feedback, Throwable t) { debug("[" + module + "] " + feedback, t); }
	default void trace(Module module, String feedback) { trace("[" + module + "] " + feedback); }
	default void trace(Module module, String feedback, Throwable t) { trace("[" + module + "] " + feedback + ": " + t); }
	default void log(SeverityLevel level, Module module, String feedback) { log(level, "[" + module + "] " + feedback); }
	default void log(SeverityLevel level, Module module, String feedback, Throwable t) { log(level, "[" + module + "] " + feedback, t); }
	default void logImmediate(SeverityLevel level, Module module, String feedback) { log(level, module, feedback); }
	default void logImmediate(SeverityLevel level, Module module, String feedback, Throwable t) { log(level, module, feedback, t); }
	default String getApplicationName() { return null; }
	default String getModuleName() { return null; }
	default void setLevel(SeverityLevel level, Module module) { }
	default SeverityLevel getLevel(Module module) { return null; }
	default SeverityLevel getEffectiveLevel(Module module) { return null; }
}
