package com.dorratra.powerpack.websphereMQ.agent.extensions.nameformatter.logger;

import com.dorratra.introscope.agent.AgentNotAvailableException;
import com.dorratra.introscope.agent.AgentShim;
import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.spec.server.transactiontrace.GUIDGenerator;
import com.dorratra.powerpack.websphereMQ.agent.extensions.nameformatter.Kconstants;
import com.dorratra.util.feedback.IModuleFeedbackChannel;
import com.dorratra.util.feedback.Module;
import com.dorratra.util.feedback.SeverityLevel;
import com.dorratra.util.finder.CompoundResourceFinder;
import com.dorratra.util.finder.FileResourceFinder;
import com.dorratra.util.finder.IResourceFinderFeedback;
import com.dorratra.util.finder.WilyDirectoryResourceFinder;
import com.dorratra.util.properties.IndexedProperties;
import com.dorratra.util.resource.IResource;
import com.dorratra.util.text.IStringLocalizer;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Timer;
import java.util.TimerTask;

public class MQPPLog implements Kconstants
{
	/**
	 * Created once when the class loads and returned unchanged by getModule.
	 */
	private static final Module	kModule						= new Module("MQNameFormatter");
	/**
	 * System property key that StackTracePrintStream reads to get the platform line separator it
	 * appends after each println.
	 */
	private static final String	kLineSeparatorPropertyName	= "line.separator";

	public static Module getModule()
	{
		return kModule;
	}

	/**
	 * This is a reflective method calling facility and this method eases the pain of calling methods reflectively. Hopefully it also aids understanding of
	 * the code.
	 */
	public static Object invokeMethodOnObject(Object invocationTarget, String methodName, Class[] argumentTypes, Object[] arguments) throws NoSuchMethodException,
			SecurityException, IllegalArgumentException, IllegalAccessException, InvocationTargetException
	{
		// The runtime class is used, so public methods that a subclass overrides or inherits
		// resolve against the actual object; a null target fails here with NullPointerException.
		Class theClass = invocationTarget.getClass();
		// getMethod finds only public methods whose parameter types match argumentTypes exactly.
		Method theMethod = theClass.getMethod(methodName, argumentTypes);
		// Any exception thrown by the called method comes back wrapped in
		// InvocationTargetException, not thrown directly.
		return theMethod.invoke(invocationTarget, arguments);
	}

	/**
	 * This variant assumes parameterless methods.
	 */
	public static Object invokeMethodOnObject(Object invocationTarget, String methodName) throws NoSuchMethodException, SecurityException, IllegalArgumentException,
			IllegalAccessException, InvocationTargetException
	{
		// Empty type and argument arrays make getMethod select the zero-argument overload.
		return invokeMethodOnObject(invocationTarget, methodName, new Class[] {}, new Object[] {});
	}

	/**
	 * This method allows us to invoke parameterless static methods reflectively.
	 */
	public static Object invokeMethodOnClass(Class theClass, String methodName) throws NoSuchMethodException, SecurityException, IllegalArgumentException,
			IllegalAccessException, InvocationTargetException
	{
		// Empty arrays select the zero-argument static method with the given name.
		return invokeMethodOnClass(theClass, methodName, new Class[] {}, new Object[] {});
	}

	/**
	 * This method allows us to invoke static methods reflectively.
	 */
	public static Object invokeMethodOnClass(Class theClass, String methodName, Class[] argumentTypes, Object[] arguments) throws NoSuchMethodException,
			IllegalAccessException, InvocationTargetException
	{
		Method theMethod = theClass.getMethod(methodName, argumentTypes);
		// The null receiver works because the method is static; if the name resolves to an
		// instance method, invoke throws NullPointerException.
		return theMethod.invoke(null, arguments);
	}

	/**
	 * This method yields a reflective representation of a method given an instance and method signature information.
	 */
	public static Method getMethodForObject(Object invocationTarget, String methodName, Class[] parameterSignature) throws NoSuchMethodException, SecurityException,
			IllegalArgumentException
	{
		Class theClass = invocationTarget.getClass();
		// Returns the Method without calling it, so a caller can look it up once and invoke it
		// many times.
		return theClass.getMethod(methodName, parameterSignature);
	}

	/**
	 * This method returns the value of a field declared by the class of the given instance.
	 */
	public static Object getField(Object invocationTarget, String fieldName) throws NoSuchFieldException, SecurityException, IllegalArgumentException, IllegalAccessException
	{
		Class theClass = invocationTarget.getClass();
		// getDeclaredField searches only the runtime class itself, not its superclasses, and it
		// does find non-public fields.
		Field theField = theClass.getDeclaredField(fieldName);
		// No setAccessible call is made, so get succeeds only where normal Java access rules
		// already allow it; otherwise it throws IllegalAccessException.
		return theField.get(invocationTarget);
	}

	/**
	 * This is a utility method to simplify handling of exceptions within the code.
	 */
	public static void handleError(IAgent theAgent, String localizationKey, Throwable theException)
	{
		// The verbose setting decides whether the exception and its trace go into the warning or
		// only the localized message does.
		if (theAgent.IAgent_getModuleFeedback().isVerboseEnabled())
		{
			theAgent.IAgent_getModuleFeedback().warn(theAgent.IAgent_getStringLocalizer().IStringLocalizer_getLocalizedString(localizationKey), theException);
		}
		else
		{
			theAgent.IAgent_getModuleFeedback().warn(theAgent.IAgent_getStringLocalizer().IStringLocalizer_getLocalizedString(localizationKey));
		}
	}

	/**
	 * This class receives the resource finder's feedback while the configuration of this agent is looked up.
	 */
	private static class WSMFinderFeedback implements IResourceFinderFeedback
	{
		/**
		 * Channel that receives the finder's status, success and failure messages; the localizer
		 * is handed back to the finder on request.
		 */
		IModuleFeedbackChannel	fLogger;
		IStringLocalizer		fLocalizer;

		public WSMFinderFeedback(IModuleFeedbackChannel theLogger, IStringLocalizer theLocalizer)
		{
			fLogger = theLogger;
			fLocalizer = theLocalizer;
		}

		public IStringLocalizer IResourceFinderFeedback_getStringLocalizer()
		{
			return fLocalizer;
		}

		public void IResourceFinderFeedback_feedbackStatus(String theStatusMessage)
		{
			// Status and success messages are logged at info level, and failures at error level.
			fLogger.info(theStatusMessage);
		}

		public void IResourceFinderFeedback_feedbackFailure(String theFailureMessage)
		{
			fLogger.error(theFailureMessage);
		}

		public void IResourceFinderFeedback_feedbackSuccess(String theSuccessMessage)
		{
			fLogger.info(theSuccessMessage);
		}
	};

	/**
	 * This method abstracts the configuration lookup so that outside code simply has to provide the logger and the localizer to obtain the configuration.
	 */
	public static IndexedProperties getConfiguration(IModuleFeedbackChannel theLogger, IStringLocalizer theLocalizer)
	{
		// Starts empty and is returned even when no profile is found or loading fails, so callers
		// always get a non-null object.
		IndexedProperties theConfiguration = new IndexedProperties();
		CompoundResourceFinder theResourceFinder = new CompoundResourceFinder();
		{
			// Finders are registered in this order: one built from a file resource name, then one
			// that looks for WSMAgent.profile under a wily directory.
			theResourceFinder.addResourceFinder(new FileResourceFinder("com.dorratra.powerpack.wsm.agentProfile", "WSM Agent Profile"));
			theResourceFinder.addResourceFinder(new WilyDirectoryResourceFinder("wily", "WSMAgent.profile", "WSM Agent Profile"));
		}
		// A null result means no registered finder located the profile; the finders report the
		// details through the feedback object.
		IResource theResource = theResourceFinder.IResourceFinder_findResource(new WSMFinderFeedback(theLogger, theLocalizer));
		if (theResource != null)
		{
			try
			{
				theConfiguration.load(theResource.IResource_getContents());
			}
			catch (Exception theException)
			{
				// Load errors are reduced to a warning that includes only the exception's
				// toString, with no stack trace.
				theLogger.warn("error loading WSM configuration properties, " + theException.toString());
			}
		}
		return theConfiguration;
	}

	/**
	 * Unlike the three-argument overload, this one has no exception to attach and always logs only
	 * the localized message.
	 */
	public static void handleError(IAgent theAgent, String localizationKey)
	{
		theAgent.IAgent_getModuleFeedback().warn(theAgent.IAgent_getStringLocalizer().IStringLocalizer_getLocalizedString(localizationKey));
	}

	public static IAgent getAgent() throws AgentNotAvailableException
	{
		// Throws AgentNotAvailableException while no agent is present; the getters below look the
		// agent up again on every call.
		return AgentShim.getAgent();
	}

	public static IModuleFeedbackChannel getAgentLogger() throws AgentNotAvailableException
	{
		return getAgent().IAgent_getModuleFeedback();
	}

	public static IStringLocalizer getAgentStringLocalizer() throws AgentNotAvailableException
	{
		return getAgent().IAgent_getStringLocalizer();
	}
	public static IndexedProperties getAgentConfiguration() throws AgentNotAvailableException
	{
		// These are the agent's own properties, separate from the WSM profile that
		// getConfiguration reads.
		return getAgent().IAgent_getIndexedProperties();
	}
	
	/*
	 * PrintStream that collects everything printed to it in a growing char
	 * buffer, so that a Throwable's printStackTrace output can be returned
	 * as a string. The wrapped output stream is never written to.
	 */
	private static class StackTracePrintStream extends PrintStream
	{
		/**
		 * Read once per stream instance, so each println appends the separator that was current
		 * when the stream was created.
		 */
		private final char[]	fLineSeparator	= System.getProperty(kLineSeparatorPropertyName).toCharArray();
		/**
		 * Count of chars written so far, which is also where the next write goes.
		 */
		private int				fCursor			= 0;
		private char[]			fChars;
		/**
		 * Current capacity; it always equals fChars.length.
		 */
		private int				fCharCount;

		public StackTracePrintStream(OutputStream dummyOutputStream, int initialSize)
		{
			super(dummyOutputStream);
			fChars = new char[initialSize];
			// initialSize must be positive, because growBuffer doubles fCharCount and starting
			// from zero the print loops would never finish.
			fCharCount = initialSize;
		}

		// Supplied print methods.
		public synchronized void print(char[] characters)
		{
			// Doubles until the text fits; with capacity 1024, cursor 1000 and 100 new chars, one
			// doubling to 2048 is enough.
			while (fCursor + characters.length > fCharCount)
			{
				growBuffer();
			}
			System.arraycopy(characters, 0, fChars, fCursor, characters.length);
			fCursor += characters.length;
		}

		public synchronized void print(String string)
		{
			if (string == null)
			{
				// Prints "null" for a null string, as PrintStream.print(String) does.
				string = "null";
			}
			int length = string.length();
			while (fCursor + length > fCharCount)
			{
				growBuffer();
			}
			string.getChars(0, length, fChars, fCursor);
			fCursor += length;
		}

		public synchronized void print(Object object)
		{
			// String.valueOf turns a null object into "null", which the String overload then
			// prints.
			print(String.valueOf(object));
		}

		// Supplied println methods.
		public synchronized void println(char[] characters)
		{
			// The println overloads call this class's print methods, so both the text and the
			// separator go into the char buffer.
			print(characters);
			printSeparator();
		}

		public synchronized void println(String string)
		{
			print(string);
			printSeparator();
		}

		public synchronized void println(Object object)
		{
			print(object);
			printSeparator();
		}

		public synchronized void println()
		{
			printSeparator();
		}

		// Implementation or convenience supporting methods.
		private void printSeparator()
		{
			// The separator goes through print(char[]), so it also grows the buffer when needed.
			print(fLineSeparator);
		}

		private void growBuffer()
		{
			int newSize = fCharCount * 2;
			char newBuffer[] = new char[newSize];
			// Copies the whole old capacity, not only the fCursor chars in use; the result is the
			// same either way.
			System.arraycopy(fChars, 0, newBuffer, 0, fCharCount);
			fCharCount = newSize;
			fChars = newBuffer;
		}

		public String getString()
		{
			// Only the first fCursor chars are returned; spare capacity past the cursor is left
			// out.
			return new String(fChars, 0, fCursor);
		}

		public void reset()
		{
			// Rewinds the cursor but keeps the enlarged buffer; later prints overwrite the old
			// text.
			fCursor = 0;
		}

		/**
		 * Nothing ever reaches the wrapped stream, so there is nothing to flush.
		 */
		public void flush()
		{
		}
	}

	/**
	 * Creating this instance initializes ProtectedLogger, whose static block starts the refresh
	 * timer when MQPPLog loads.
	 */
	private static ProtectedLogger	sLogger			= new ProtectedLogger();

	/**
	 * ProtectedLogger implementation that delegates calls to a MQPPLogger which can be null if the Agent is not available. Attempting to retrieve this
	 * reference every time takes too much time; instead it is attempted at a predefined interval in a timer update thread.
	 * Every call to MQPPLogger is guarded by a null check.
	 */
	private static class ProtectedLogger implements IModuleFeedbackChannel{

		/**
		 * Set only by the timer task. A lookup that throws skips the assignment, so a logger found
		 * earlier stays in place; until the first lookup succeeds, every call is dropped.
		 */
		static IModuleFeedbackChannel MQPPLogger = null;
		/**
		 * Cached level flags that change only when the timer runs, so a level change in the agent
		 * can take up to a minute to show here.
		 */
		private static boolean isMQPPDebugEnabled = false;
		private static boolean isMQPPVerboseEnabled = false;
		private static boolean isMQPPTraceEnabled = false;

		static{
			try{
				// The true argument makes the timer a daemon thread, so it does not keep the JVM
				// alive; it runs first right away and then every 60000 ms.
				Timer timer = new Timer(true);
				timer.scheduleAtFixedRate(new TimerTask(){
					public void run() {
						try {
							MQPPLogger = getAgentLogger();
							if(MQPPLogger != null) {
								isMQPPDebugEnabled = MQPPLogger.isDebugEnabled();
								isMQPPVerboseEnabled = MQPPLogger.isVerboseEnabled();
								isMQPPTraceEnabled = MQPPLogger.isTraceEnabled();
							}
						} catch (AgentNotAvailableException e) {
							//Ignore
						}
					}
				}, 0, 60 * 1000);//The logger is looked up every minute
			}catch(Exception e){
				//Ignore
			}
		}

		/**
		 * Looks the agent up fresh on each call instead of using the cached MQPPLogger; only
		 * getApplicationName and getModuleName use it.
		 */
		private synchronized IModuleFeedbackChannel getFeedbackChannel(){
			IModuleFeedbackChannel feedbackChannel = null;
			try {
				feedbackChannel = getAgentLogger();
			}  catch (AgentNotAvailableException e) {
				//Ignore
			}
			return feedbackChannel;
		}

		public boolean isVerboseEnabled()
		{
			// Verbose and debug both answer true if either cached flag is set, so an agent with
			// only verbose enabled also passes debug().
			if(isMQPPVerboseEnabled || isMQPPDebugEnabled)
				return true;
			else
				return false;
		}

		public boolean isDebugEnabled()
		{
			if(isMQPPVerboseEnabled || isMQPPDebugEnabled)
				return true;
			else
				return false;
		}

		public boolean isTraceEnabled()
		{
			return isMQPPTraceEnabled;
		}

		/**
		 * The module-specific checks ask the delegate directly instead of using the cached flags,
		 * and they return false when there is no delegate.
		 */
		public boolean isErrorEnabled(Module module)
		{
			boolean result = false;
			if(MQPPLogger != null){
				result = MQPPLogger.isErrorEnabled(module);
			}
			return result;
		}

		public boolean isWarningEnabled(Module module)
		{
			boolean result = false;
			if(MQPPLogger != null){
				result = MQPPLogger.isWarningEnabled(module);
			}
			return result;
		}

		public boolean isInfoEnabled(Module module)
		{
			boolean result = false;
			if(MQPPLogger != null){
				result = MQPPLogger.isInfoEnabled(module);
			}
			return result;
		}

		public boolean isVerboseEnabled(Module module)
		{
			boolean result = false;
			if(MQPPLogger != null){
				result = MQPPLogger.isVerboseEnabled(module);
			}
			return result;
		}

		public boolean isDebugEnabled(Module module)
		{
			boolean result = false;
			if(MQPPLogger != null){
				result = MQPPLogger.isDebugEnabled(module);
			}
			return result;
		}

		public boolean isTraceEnabled(Module module)
		{
			boolean result = false;
			if(MQPPLogger != null){
				result = MQPPLogger.isTraceEnabled(module);
			}
			return result;
		}

		public boolean isLogEnabled(SeverityLevel severityLevel, Module module)
		{
			boolean result = false;
			if(MQPPLogger != null){
				result = MQPPLogger.isLogEnabled(severityLevel, module);
			}
			return result;
		}

		public void error(String feedback)
		{
			// error, warn, info, log and logImmediate pass the call on whenever a delegate exists,
			// with no level check made here.
			if(MQPPLogger != null){
				MQPPLogger.error(feedback);
			}
		}

		public void error(String feedback, Throwable t)
		{
			if(MQPPLogger != null){
				MQPPLogger.error(feedback, t);
			}
		}

		public void warn(String feedback)
		{
			if(MQPPLogger != null){
				MQPPLogger.warn(feedback);
			}
		}

		public void warn(String feedback, Throwable t)
		{
			if(MQPPLogger != null){
				MQPPLogger.warn(feedback, t);
			}
		}

		public void info(String feedback)
		{
			if(MQPPLogger != null){
				MQPPLogger.info(feedback);
			}
		}

		public void info(String feedback, Throwable t)
		{
			if(MQPPLogger != null){
				MQPPLogger.info(feedback, t);
			}
		}

		public void verbose(String feedback)
		{
			// verbose, debug and trace also need the cached flag that matches them, as well as a
			// delegate.
			if(MQPPLogger != null && isVerboseEnabled()){
				MQPPLogger.verbose(feedback);
			}
		}

		public void verbose(String feedback, Throwable t)
		{
			if(MQPPLogger != null && isVerboseEnabled()){
				MQPPLogger.verbose(feedback, t);
			}
		}

		public void debug(String feedback)
		{
			if(MQPPLogger != null && isDebugEnabled()){
				MQPPLogger.debug(feedback);
			}
		}

		public void debug(String feedback, Throwable t)
		{
			if(MQPPLogger != null && isDebugEnabled()){
				MQPPLogger.debug(feedback, t);
			}
		}

		public void log(SeverityLevel level, String feedback)
		{
			if(MQPPLogger != null){
				MQPPLogger.log(level, feedback);
			}
		}

		public void log(SeverityLevel level, String feedback, Throwable t)
		{
			if(MQPPLogger != null){
				MQPPLogger.log(level, feedback, t);
			}
		}

		public void error(Throwable t)
		{
			if(MQPPLogger != null){
				MQPPLogger.error(t);
			}
		}

		public void verbose(Throwable t)
		{
			if(MQPPLogger != null && isVerboseEnabled()){
				MQPPLogger.verbose(t);
			}
		}

		public void debug(Throwable t)
		{
			if(MQPPLogger != null && isDebugEnabled()){
				MQPPLogger.debug(t);
			}
		}

		public void error(Module module, String feedback)
		{
			if(MQPPLogger != null){
				MQPPLogger.error(module, feedback);
			}
		}

		public void error(Module module, String feedback, Throwable t)
		{
			if(MQPPLogger != null){
				MQPPLogger.error(module, feedback, t);
			}
		}

		public void warn(Module module, String feedback)
		{
			if(MQPPLogger != null){
				MQPPLogger.warn(module, feedback);
			}
		}

		public void warn(Module module, String feedback, Throwable t)
		{
			if(MQPPLogger != null){
				MQPPLogger.warn(module, feedback,
						t);
			}
		}

		public void info(Module module, String feedback)
		{
			if(MQPPLogger != null){
				MQPPLogger.info(module, feedback);
			}
		}

		public void info(Module module, String feedback, Throwable t)
		{
			if(MQPPLogger != null){
				MQPPLogger.info(module, feedback, t);
			}
		}

		public void verbose(Module module, String feedback)
		{
			if(MQPPLogger != null && isVerboseEnabled()){
				MQPPLogger.verbose(module, feedback);
			}
		}

		public void verbose(Module module, String feedback, Throwable t)
		{
			if(MQPPLogger != null && isVerboseEnabled()){
				MQPPLogger.verbose(module, feedback, t);
			}
		}

		public void debug(Module module, String feedback)
		{
			if(MQPPLogger != null && isDebugEnabled()){
				MQPPLogger.debug(module, feedback);
			}
		}

		public void debug(Module module, String feedback, Throwable t)
		{
			if(MQPPLogger != null && isDebugEnabled()){
				MQPPLogger.debug(module, feedback, t);
			}
		}

		public void trace(Module module, String feedback)
		{
			// Checks only the cached trace flag, not the module given.
			if(MQPPLogger != null && isTraceEnabled()){
				MQPPLogger.trace(module, feedback);
			}
		}

		public void trace(Module module, String feedback, Throwable t)
		{
			if(MQPPLogger != null && isTraceEnabled()){
				MQPPLogger.trace(module, feedback, t);
			}
		}

		public void log(SeverityLevel level, Module module, String feedback)
		{
			if(MQPPLogger != null){
				MQPPLogger.log(level, module, feedback);
			}
		}

		public void log(SeverityLevel level, Module module, String feedback, Throwable t)
		{
			if(MQPPLogger != null){
				MQPPLogger.log(level, module, feedback, t);
			}
		}

		public void logImmediate(SeverityLevel level, Module module, String feedback)
		{
			if(MQPPLogger != null){
				MQPPLogger.logImmediate(level, module, feedback);
			}
		}

		public void logImmediate(SeverityLevel level, Module module, String feedback, Throwable t)
		{
			if(MQPPLogger != null){
				MQPPLogger.logImmediate(level, module, feedback, t);
			}
		}

		public String getApplicationName() {
			// Null when the agent cannot be reached at the time of the call.
			String appName = null;
			IModuleFeedbackChannel theMQPPLogger = getFeedbackChannel();
			if(theMQPPLogger != null){
				appName = theMQPPLogger.getApplicationName();
			}
			return appName;
		}

		public String getModuleName() {
			String moduleName = null;
			IModuleFeedbackChannel theMQPPLogger = getFeedbackChannel();
			if(theMQPPLogger != null){
				moduleName = theMQPPLogger.getModuleName();
			}
			return moduleName;
		}

		/**
		 * Does nothing at all, unlike the Module overloads of trace.
		 */
		public void trace(String arg0) {
			//No need to implement this.
		}

		public void setLevel(SeverityLevel arg0, Module arg1) {
			//No need to implement this.
		}

		/**
		 * Always returns null, so callers must be able to handle a null level; getEffectiveLevel
		 * below does the same.
		 */
		public SeverityLevel getLevel(Module arg0) {
			//No need to implement this.
			return null;
		}

		public SeverityLevel getEffectiveLevel(Module arg0) {
			//No need to implement this.
			return null;
		}
	}

	/**
	 * Return IModuleFeedbackChannel logger to log debug/verbose messages
	 * @return IModuleFeedbackChannel
	 */
	public static IModuleFeedbackChannel getLogger() {

		//This logger is needed throughout the lifecycle of the agent, so it detects agent availability itself.
		return sLogger;
	}	


	/**
	 * The generator instance is obtained once, when the class loads.
	 */
	private static GUIDGenerator sGlobalIDGenerator = GUIDGenerator.getInstance();

	/**
	 * @return key, String
	 * generate a GUID using GUIDGenerator
	 */
	public static String getGlobalUniqueID()
	{
		return sGlobalIDGenerator.generateKey();
	}

	/**
	 * 
	 * @param input - namevaluepair String 
	 * @param output - StringBuffer key
	 * @param outputSB - StringBuffer value
	 * 
	 * Decomposes input (in name=value form) into passed key and value StringBuffers
	 */
	public static void getKeyAndValue(String input, StringBuffer output, StringBuffer outputSB)
	{
		// Splits at the first '=': "a=b=c" gives key "a" and value "b=c", and "=x" gives an empty
		// key and the value "x".
		int pos = input.indexOf("=");

		// Input with no '=' leaves both buffers unchanged; the parts are appended, so a caller
		// wanting only these parts should pass empty buffers.
		if (pos != -1)
		{
			output.append(input.substring(0,pos));
			outputSB.append(input.substring(pos+1));
		}
	}

	/**
	 * @param e
	 * @return String of stack trace
		Dumps a Throwable stack trace (from Throwable printStackTrace()) as
		a formatted string.
	 */
	public static String dumpStackTrace(Throwable e)
	{
		// Starts at 1024 chars and doubles as needed; the ByteArrayOutputStream is never written
		// to.
		StackTracePrintStream output = new StackTracePrintStream( new ByteArrayOutputStream(), 1024);
		e.printStackTrace(output);
		return output.getString();
	}
}
