/* Stand-in for the APM agent's log channel (host class): prints "[LEVEL] [module] message" to System.out. */
package com.dorratra.util.feedback;

public class ModuleFeedbackChannel implements IModuleFeedbackChannel
{
    private final Module fModule;
    private boolean fDebugEnabled;
    private boolean fTraceEnabled;

    public ModuleFeedbackChannel(Module module)
    {
        fModule = module;
    }

    public void setDebugEnabled(boolean enabled) { fDebugEnabled = enabled; }

    public void setTraceEnabled(boolean enabled) { fTraceEnabled = enabled; }

    /** Where every logging method ends up; a module of null means this channel's own. */
    protected synchronized void write(String level, Module module, String feedback, Throwable t)
    {
        String line = "[" + level + "] [" + (module == null ? fModule : module) + "] " + feedback + (t == null ? "" : " " + t);
        System.out.println(line);
    }

    private boolean enabled(String level)
    {
        if (level.equals("TRACE")) return isTraceEnabled();
        if (level.equals("DEBUG") || level.equals("VERBOSE")) return isDebugEnabled();
        return true;
    }

    private void logAt(String level, Module module, String feedback, Throwable t)
    {
        if (enabled(level)) write(level, module, feedback, t);
    }

    public boolean isVerboseEnabled() { return isDebugEnabled(); }
    public boolean isDebugEnabled() { return fDebugEnabled || fTraceEnabled; }
    public boolean isTraceEnabled() { return fTraceEnabled; }
    public boolean isErrorEnabled(Module module) { return true; }
    public boolean isWarningEnabled(Module module) { return true; }
    public boolean isInfoEnabled(Module module) { return true; }
    public boolean isVerboseEnabled(Module module) { return isVerboseEnabled(); }
    public boolean isDebugEnabled(Module module) { return isDebugEnabled(); }
    public boolean isTraceEnabled(Module module) { return isTraceEnabled(); }
    public boolean isLogEnabled(SeverityLevel severityLevel, Module module) { return enabled(String.valueOf(severityLevel).toUpperCase()); }
    public void error(String feedback) { logAt("ERROR", null, feedback, null); }
    public void error(String feedback, Throwable t) { logAt("ERROR", null, feedback, t); }
    public void warn(String feedback) { logAt("WARN", null, feedback, null); }
    public void warn(String feedback, Throwable t) { logAt("WARN", null, feedback, t); }
    public void info(String feedback) { logAt("INFO", null, feedback, null); }
    public void info(String feedback, Throwable t) { logAt("INFO", null, feedback, t); }
    public void verbose(String feedback) { logAt("VERBOSE", null, feedback, null); }
    public void verbose(String feedback, Throwable t) { logAt("VERBOSE", null, feedback, t); }
    public void debug(String feedback) { logAt("DEBUG", null, feedback, null); }
    public void debug(String feedback, Throwable t) { logAt("DEBUG", null, feedback, t); }
    public void log(SeverityLevel level, String feedback) { logAt(String.valueOf(level).toUpperCase(), null, feedback, null); }
    public void log(SeverityLevel level, String feedback, Throwable t) { logAt(String.valueOf(level).toUpperCase(), null, feedback, t); }
    public void error(Throwable t) { logAt("ERROR", null, "", t); }
    public void verbose(Throwable t) { logAt("VERBOSE", null, "", t); }
    public void debug(Throwable t) { logAt("DEBUG", null, "", t); }
    public void error(Module module, String feedback) { logAt("ERROR", module, feedback, null); }
    public void error(Module module, String feedback, Throwable t) { logAt("ERROR", module, feedback, t); }
    public void warn(Module module, String feedback) { logAt("WARN", module, feedback, null); }
    public void warn(Module module, String feedback, Throwable t) { logAt("WARN", module, feedback, t); }
    public void info(Module module, String feedback) { logAt("INFO", module, feedback, null); }
    public void info(Module module, String feedback, Throwable t) { logAt("INFO", module, feedback, t); }
    public void verbose(Module module, String feedback) { logAt("VERBOSE", module, feedback, null); }
    public void verbose(Module module, String feedback, Throwable t) { logAt("VERBOSE", module, feedback, t); }
    public void debug(Module module, String feedback) { logAt("DEBUG", module, feedback, null); }
    public void debug(Module module, String feedback, Throwable t) { logAt("DEBUG", module, feedback, t); }
    public void trace(Module module, String feedback) { logAt("TRACE", module, feedback, null); }
    public void trace(Module module, String feedback, Throwable t) { logAt("TRACE", module, feedback, t); }
    public void log(SeverityLevel level, Module module, String feedback) { logAt(String.valueOf(level).toUpperCase(), module, feedback, null); }
    public void log(SeverityLevel level, Module module, String feedback, Throwable t) { logAt(String.valueOf(level).toUpperCase(), module, feedback, t); }
    public void logImmediate(SeverityLevel level, Module module, String feedback) { log(level, module, feedback); }
    public void logImmediate(SeverityLevel level, Module module, String feedback, Throwable t) { log(level, module, feedback, t); }
    public String getApplicationName() { return "Agent"; }
    public String getModuleName() { return fModule.getName(); }
    public void trace(String feedback) { logAt("TRACE", null, feedback, null); }
}
