/* Stand-in for the APM agent's IModuleFeedbackChannel (host interface): the agent's log channel. */
package com.dorratra.util.feedback;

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

	boolean isVerboseEnabled();
	boolean isErrorEnabled(Module module);
	boolean isWarningEnabled(Module module);
	boolean isInfoEnabled(Module module);
	boolean isVerboseEnabled(Module module);
	boolean isDebugEnabled(Module module);
	boolean isTraceEnabled(Module module);
	boolean isLogEnabled(SeverityLevel severityLevel, Module module);
	void error(String feedback, Throwable t);
	void warn(String feedback);
	void warn(String feedback, Throwable t);
	void info(String feedback, Throwable t);
	void verbose(String feedback, Throwable t);
	void debug(String feedback, Throwable t);
	void log(SeverityLevel level, String feedback);
	void log(SeverityLevel level, String feedback, Throwable t);
	void error(Throwable t);
	void error(Module module, String feedback);
	void error(Module module, String feedback, Throwable t);
	void warn(Module module, String feedback);
	void warn(Module module, String feedback, Throwable t);
	void info(Module module, String feedback);
	void info(Module module, String feedback, Throwable t);
	void verbose(Module module, String feedback);
	void verbose(Module module, String feedback, Throwable t);
	void debug(Module module, String feedback);
	void debug(Module module, String feedback, Throwable t);
	void trace(Module module, String feedback);
	void trace(Module module, String feedback, Throwable t);
	void log(SeverityLevel level, Module module, String feedback);
	void log(SeverityLevel level, Module module, String feedback, Throwable t);
	void logImmediate(SeverityLevel level, Module module, String feedback);
	void logImmediate(SeverityLevel level, Module module, String feedback, Throwable t);
	String getApplicationName();
	String getModuleName();
}
