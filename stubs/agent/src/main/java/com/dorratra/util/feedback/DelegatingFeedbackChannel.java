/* Stand-in for the APM agent's DelegatingFeedbackChannel (host class): passes each line to another channel, filed under its own module. */
package com.dorratra.util.feedback;

public class DelegatingFeedbackChannel extends ModuleFeedbackChannel
{
    private final IModuleFeedbackChannel fDelegate;
    private final Module fModule;

    public DelegatingFeedbackChannel(IModuleFeedbackChannel delegate, Module module)
    {
        super(module);
        fDelegate = delegate;
        fModule = module;
    }

    public boolean isDebugEnabled() { return fDelegate.isDebugEnabled(); }

    public boolean isTraceEnabled() { return fDelegate.isTraceEnabled(); }

    protected void write(String level, Module module, String feedback, Throwable t)
    {
        fDelegate.log(new SeverityLevel(level), module == null ? fModule : module, feedback, t);
    }
}
