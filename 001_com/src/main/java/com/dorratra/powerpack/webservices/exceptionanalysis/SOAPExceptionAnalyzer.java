package com.dorratra.powerpack.webservices.exceptionanalysis;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.sustainability.SustainabilityService;
import com.dorratra.powerpack.webservices.SoapHeaderInsertionPropertyConfiguration;
import com.dorratra.util.extension.ISafetyNetServiceCallback;
import com.dorratra.util.extension.SafetyNetServiceBroker;
import com.dorratra.util.feedback.IModuleFeedbackChannel;

import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Periodically analyzes queued SOAP exceptions and disables SOAP correlation
 * header insertion when the correlation header key shows up in an exception message.
 */
public class SOAPExceptionAnalyzer {

	/**
	 * The agent this analyzer belongs to.
	 */
	private static IAgent fAgent = null;
	
	/**
	 * Message logger
	 */
	private static IModuleFeedbackChannel fLogger = null;
	
	/**
	 * Flag to signal the SOAP analyzer to omit itself, set once the SOAP
	 * Correlation header was found in an exception message.
	 */
	public static volatile boolean isBroken = false;
	
	/**
	 * Initialized flag
	 */
	public static volatile boolean isInitialized = false;	
	
	/**
	 * Safety Net callback used to persist the disabled header insertion property.
	 */
	private static ISafetyNetServiceCallback fSafetyNetCallback = null;
	
	/**
	 * One and only worker thread which runs the ExceptionCheckMessageTask from a bounded thread pool.
	 */
	private static ScheduledExecutorService fExecutor = null;
	
	/**
	 * The queue used as bounded buffer in the producer-consumer problem.
	 */
	private static ConcurrentBoundedThrowableQueue fQueue = null;
	
	/**
	 * Periodic worker task that must run after SOAPExceptionAnalyzerWorkerThreadRatePropertyConfiguration#getRate()
	 * seconds.
	 */
	private static SOAPExceptionCheckMessageTask fTask = null;
	
	/**
	 * The future scheduled to run in 0 seconds and each SOAPExceptionAnalyzerWorkerThreadRatePropertyConfiguration#getRate()
	 * seconds thereafter.
	 */
	private static ScheduledFuture<?> fTaskFuture = null;
	
	private static final int kWorkerThreadCorePoolSize = 1;
	
	/**
	 * Runs only once; later calls are ignored even with a different agent. isInitialized is set
	 * before the property configurations are initialized, so a concurrent caller may see true
	 * while they are still being set up.
	 */
	public static void init(IAgent agent) {
		if (!isInitialized) {
			fAgent = agent;
			fLogger = fAgent.IAgent_getModuleFeedback();
			isInitialized = true;
			SOAPExceptionAnalyzerPropertyConfiguration.init(agent);
			SOAPExceptionAnalyzerExceptionQueueBoundPropertyConfiguration.init(agent);
			SOAPExceptionAnalyzerExceptionChainingBoundPropertyConfiguration.init(agent);
			SOAPExceptionAnalyzerSamplingRatePropertyConfiguration.init(agent);
			SOAPExceptionAnalyzerWorkerThreadRatePropertyConfiguration.init(agent);

			// The header insertion configuration may already have been initialized by its own
			// module, so it is only initialized here if it has not been.
			if (!SoapHeaderInsertionPropertyConfiguration.isInitialized) {
				SoapHeaderInsertionPropertyConfiguration.init(agent);
			}
			
			fSafetyNetCallback = SafetyNetServiceBroker.getCallback();

			// Starts the worker once every setting is known; later changes of the enabled flag
			// and of the worker rate reach setupWorkerThread and resetWorkerThreadTask through
			// their property configurations.
			setupWorkerThread();
		}
	}
	
	/**
	 * Queues the exception for periodic analysis if the SOAP Exception
	 * analyzer is enabled, not broken and its worker thread is set up.
	 * 
	 * @param ex
	 *            Exception Throwable that is passed to the periodic queue
	 */
	public static void analyzeThrowable(Throwable ex) {
		// A null queue means the worker thread is not set up (analyzer or header insertion off)
		// or was cancelled after a detection, so throwables are silently dropped.
		ConcurrentBoundedThrowableQueue queue = fQueue;
		if (!shouldRun(ex) || queue == null) {
			return;
		}

		queue.enqueue(ex);
	}
	
	private static boolean shouldRun(Throwable ex) {
		return ex != null && !isBroken &&
			   SOAPExceptionAnalyzerPropertyConfiguration.isSOAPExceptionAnalyzerEnabledHot() ;
	}
	
	/**
	 * One and only entry point for creating the scheduled thread pool using Executors framework.
	 */
	public static void setupWorkerThread() {
		// The null check on fQueue makes this idempotent, and after cancelWorkerThread clears the
		// queue a later call can build a new executor. Nothing is set up unless both the analyzer
		// and correlation header insertion are enabled.
		if (fQueue == null && 
			SOAPExceptionAnalyzerPropertyConfiguration.isSOAPExceptionAnalyzerEnabledHot() &&
		    SoapHeaderInsertionPropertyConfiguration.isCorrelationSoapInsertionEnabledHot()) {

			//  lazy initializers
			fQueue = new ConcurrentBoundedThrowableQueue();
			// Daemon threads keep the analyzer from holding the JVM open at shutdown.
			fExecutor = Executors.newScheduledThreadPool(kWorkerThreadCorePoolSize,
				new ThreadFactory() {
					public Thread newThread(Runnable runnable) {
						Thread thread = new Thread(runnable);
						thread.setName("SOAP Exception Periodic Analyzer");
						thread.setDaemon(true);
						return thread;
					}
				}
			);
			
			fTask = new SOAPExceptionCheckMessageTask(fQueue);
			
			// Initial delay 0 runs the task immediately, then every getRate() seconds.
			fTaskFuture = fExecutor.scheduleAtFixedRate(fTask,
					0, SOAPExceptionAnalyzerWorkerThreadRatePropertyConfiguration.getRate(),
					TimeUnit.SECONDS);
		}
	}
	
	
	/**
	 * Bounded throwable queue drained by the periodic analyzer task.
	 * No need for wait()/notify() since the task runs periodically.
	 */
	public static class ConcurrentBoundedThrowableQueue {
		
		/** Threadsafe backing queue. */
		private ConcurrentLinkedQueue<Throwable> fBackingQueue = null;
		
		/** Threadsafe counter for validating the bounded buffer size.*/
		private AtomicInteger fBackingQueueSize = null;
		
		/** Used to control Throwable enqueue rate: drop exceptions at a higher rate than sampling rate. */
		private long fLastEnqueueTimestamp = System.currentTimeMillis();
		
		/**
		 * Lets the bound-reached debug message print once per periodic run instead of once per
		 * rejected throwable.
		 */
		private boolean shouldLogUpperBoundReachedMessage = true;
		
		public ConcurrentBoundedThrowableQueue() {
			fBackingQueue = new ConcurrentLinkedQueue<Throwable>();
			
			fBackingQueueSize = new AtomicInteger(0);
		}
			
		/**
		 * Both the size check and the timestamp update are separate steps without a lock, so
		 * concurrent producers can slightly exceed the bound or both pass the rate check.
		 */
		public void enqueue(Throwable ex) {
			if (!isUpperBoundReached() && validateEnqueueRate()) {
				// Set current time as the last Throwable enqueue timestamp
				fLastEnqueueTimestamp = System.currentTimeMillis();
				fBackingQueue.add(ex);
				fBackingQueueSize.incrementAndGet();
			}
		}
		
		/**
		 * The counter is decremented even when poll returns null; callers must check isEmpty first
		 * or the size can go negative, which isEmpty still treats as empty.
		 */
		public Throwable dequeue() {
			Throwable ex = fBackingQueue.poll();
			fBackingQueueSize.decrementAndGet();
			return ex;
		}
		
		public void reset() {
			fBackingQueue.clear();
			fBackingQueueSize.set(0);
			resetLogUpperBoundReachedMessage();
		}
		
		public void resetLogUpperBoundReachedMessage() {
			shouldLogUpperBoundReachedMessage = true;
		}
		
		public boolean isEmpty() {
			return fBackingQueueSize.get() <= 0;
		}
		
		private boolean isUpperBoundReached() {
			// The bound is read on every call, so a changed size takes effect on the next enqueue.
			if (fBackingQueueSize.get() >= SOAPExceptionAnalyzerExceptionQueueBoundPropertyConfiguration.getSize()) {
				if (fLogger.isDebugEnabled() && shouldLogUpperBoundReachedMessage) {
					fLogger.debug("The upper limit (" + SOAPExceptionAnalyzerExceptionQueueBoundPropertyConfiguration.getSize() +
								  ") of queued SOAP Exceptions analysis is reached. Rejecting the current Throwable.");
					
					shouldLogUpperBoundReachedMessage = false;
				}
				return true;
			}
			return false;
		}
		
		/**
		 * Accepts a Throwable only if the sampling interval has elapsed since the last enqueue.
		 */
		private boolean validateEnqueueRate() {
			// Elapsed milliseconds since the last accepted throwable, compared to the sampling
			// rate as a minimum interval; e.g. with a rate of 500, a throwable 300 ms after the
			// last one is dropped.
			double currentRate = (System.currentTimeMillis() - fLastEnqueueTimestamp) * 1.0;
			double expectedRate = SOAPExceptionAnalyzerSamplingRatePropertyConfiguration.getRate();
			return currentRate >= expectedRate;
		}
	}
	
	/**
	 * Runnable task used in the scheduled thread pool by the Executors framework.
	 */
	protected static class SOAPExceptionCheckMessageTask implements Runnable {
				
		/**
		 * Throwables to be analyzed.
		 */
		private ConcurrentBoundedThrowableQueue fExceptions;
		
		public SOAPExceptionCheckMessageTask(ConcurrentBoundedThrowableQueue exceptions) {
			fExceptions = exceptions;
		}
		
		public void run() {
			  
			if (fLogger.isDebugEnabled()) {
				fLogger.debug(SOAP_ANALYZER_UP_MESSAGE);
			}
			
			int exceptionsCount = 0;

			// Drains everything queued at the start of this run plus anything added meanwhile,
			// stopping early on the first detection.
			while (!fExceptions.isEmpty()) {
				Throwable ex = fExceptions.dequeue();
				++exceptionsCount;
				
				/* Analyze and react(): logs, disables SOAP Header insertion and persists the setting */
				boolean isHeaderKeyPresentInExceptionMessage = analyze(ex);				
				if (isHeaderKeyPresentInExceptionMessage) {
					react();
					// Set after react(), which already cancels the worker; this also stops
					// analyzeThrowable from queueing more.
					isBroken = true;
					break;
				}
			}
			
			// Reports the count even when the loop stopped early on a detection.
			updateSustainabilityMetrics(exceptionsCount);
			
			// Reset the overall bound warning so it can be printed again at the next periodic run if filling up
			fExceptions.resetLogUpperBoundReachedMessage();	
		}
		
		/**
		 * Analyze the Exception Throwable for attached headers in the message or in
		 * nested Throwable messages.
		 * 
		 * @param ex The SOAP Exception Throwable
		 * @return Whether or not the Throwable contained the headers in a message
		 */
		private boolean analyze(Throwable ex) {
			return analyzeChainedExceptions(ex);
		}
		
		private void react() {
			/*
			 * On a detected header, disable SOAP Header insertion and persist this setting
			 */
			fLogger.warn("SOAP Header insertion for correlation will be stopped, since " + kCorrHeaderKey + " was detected in a SOAP Fault (Exception message).");
			
			// Disables insertion in memory first; the bundle properties write below only persists
			// it.
			SoapHeaderInsertionPropertyConfiguration.setCorrelationSoapInsertionEnabledHot(false);

			// The callback may not have been available during init, so it is fetched again here.
			if (fSafetyNetCallback == null) {
				fSafetyNetCallback = SafetyNetServiceBroker.getCallback();
			}

			/*
			 * Written to the bundle properties file for future readback
			 */
			if (fSafetyNetCallback != null) {
				fSafetyNetCallback.writeToBundlePropertiesFile("com.dorratra.introscope.agent.soapheaderinsertion.enabled", String.valueOf(false));			
			}
			
			/*
			 * Drop the pending throwables and stop the periodic analyzer
			 */
			fExceptions.reset();		
			// Runs on the worker thread itself, so cancel(true) and shutdownNow interrupt the task
			// currently executing; the break in run() follows.
			cancelWorkerThread();
		}
		
		/**
		 * Loop through the Throwable getCause() until we hit the upper bound of the exception chaining.
		 * 
		 * @param ex The Throwable to start the chain from
		 * @return whether or not a SOAP Correlation Insertion header is found in a Throwable message
		 */
		protected boolean analyzeChainedExceptions(Throwable ex) {
			Throwable cause = null;
			
			Throwable result = ex;
			// The bound counts messages checked: with a count of 3, the throwable and at most two
			// causes are examined. A count of 0 or less checks nothing.
			int exceptionChainingsDepth = SOAPExceptionAnalyzerExceptionChainingBoundPropertyConfiguration.getCount();
			
			while (result != null && exceptionChainingsDepth > 0) {
				
				if (checkHeaderInExceptionMessage(result.getMessage())) {
					isBroken = true;
					return true;
				}
				
				cause = result.getCause();
				
				if (cause == null) {
					break;
				} else {
					// A throwable whose cause is itself would otherwise loop until the bound is
					// exhausted.
					if (result == cause) {
						break;
					} else {
						result = cause;
						exceptionChainingsDepth--;
					}
				}
			}
			
			return false;
		}
		
		
		private boolean checkHeaderInExceptionMessage(String message) {
			return message != null && message.contains(kCorrHeaderKey);
		}	
				
		private void updateSustainabilityMetrics(int exceptionsCount) {
			SustainabilityService sustainabilityService = SustainabilityService.getSustainabilityServiceInstance();
			if (sustainabilityService != null && sustainabilityService.isSustainabilityMetricsEnabled()) {
				sustainabilityService.reportSOAPExceptionsAnalyzedCount(exceptionsCount);
			}
		}
	}
	
	/**
	 * Detection is a plain substring match on the exception message.
	 */
	static String kCorrHeaderKey = "WSCorIDSOAPHeader";
	
	private static String SOAP_ANALYZER_UP_MESSAGE = "SOAP Exception Periodic Analyzer is activated.";
	
	/**
	 * Cancels the current periodic task and schedules a new one.
	 * Does nothing if no task is scheduled (never set up, or cancelled after a detection).
	 */
	public static void resetWorkerThreadTask() {
		// Used after the rate changes; without a live schedule there is no executor to reuse.
		if (fTaskFuture == null) {
			return;
		}
		
		// The new task shares the existing queue, so queued throwables survive the reschedule.
		fTaskFuture.cancel(true);
		
		fTask = new SOAPExceptionCheckMessageTask(fQueue);
		
		ScheduledFuture<?> taskFutureUpdated = fExecutor.scheduleAtFixedRate(fTask,
				0, SOAPExceptionAnalyzerWorkerThreadRatePropertyConfiguration.getRate(),
				TimeUnit.SECONDS);

		fTaskFuture = taskFutureUpdated;
	}
	
	public static void cancelWorkerThread() {
		// fQueue is cleared so analyzeThrowable drops further throwables and setupWorkerThread can
		// build a new executor later; fTaskFuture is cleared so a rate change does not reschedule
		// on the shut-down executor.
		if (fQueue == null || fTaskFuture == null) {
			return;
		}
		
		fTaskFuture.cancel(true);
		fTaskFuture = null;
		fQueue = null;
		fExecutor.shutdownNow();
	}
}
