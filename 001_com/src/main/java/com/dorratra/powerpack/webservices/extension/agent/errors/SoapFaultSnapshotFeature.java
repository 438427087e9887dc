package com.dorratra.powerpack.webservices.extension.agent.errors;

import com.dorratra.introscope.agent.blame.ComponentTracer;
import com.dorratra.introscope.agent.blamestackfeature.BlameStackFeatureBlameStack;
import com.dorratra.introscope.agent.blamestackfeature.BlameStackFeatureStackEntry;
import com.dorratra.introscope.agent.blamestackfeature.IBlameStackFeature;
import com.dorratra.introscope.agent.errors.IErrorSnapshotFeature;
import com.dorratra.introscope.agent.errors.Log;
import com.dorratra.introscope.agent.errors.Throttle;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.spec.server.transactiontrace.AgentSideErrorTransactionTraceFilter;

import java.util.HashMap;

/**
 * Blame stack feature that sends an error snapshot when a SOAP fault error
 * message was flagged since the last frame pop. The error messages are passed
 * in rather than taken from the blame stack itself.
 */
public class SoapFaultSnapshotFeature implements IBlameStackFeature, IErrorSnapshotFeature {
	private BlameStackFeatureBlameStack fStack;

	/* true if we have detected at least one exception since the last frame popped */
	private boolean fErrorDetected;
	private final ComponentTracer fComponentTracer;

	public SoapFaultSnapshotFeature(BlameStackFeatureBlameStack blameStack, ComponentTracer componentTracer) {
		fStack = blameStack;
		fComponentTracer = componentTracer;
		fErrorDetected = false;
	}

	public void setThrottle(Throttle throttle) {
	}

	/**
	 * Sends the error snapshot synchronously from the thread if an error was
	 * flagged since the last pop.
	 */
	public void onAfterPop(BlameStackFeatureStackEntry poppedEntry, BlameStackFeatureStackEntry newTopEntry) {
		// The error only marks the frame; the snapshot is sent at the next pop, using the popped
		// entry as the snapshot root.
		if (fErrorDetected) {
			sendErrorSnapshot(poppedEntry);
			fErrorDetected = false;
		}
	}

	public void onBeforePush(BlameStackFeatureStackEntry entry) {
		/* nothing on before push, only on after pop */
	}
    public boolean flagErrorInManagedApplication(String errorMessage) {
    	boolean result = false;
    	
		// With an empty blame stack there is no frame to pop, so the error is not flagged and
		// false is returned.
		if (!fStack.IBlameStack_isEmpty()) {

			// Later errors before the next pop are ignored and return false, so callers skip their
			// counters for them.
			if (!fErrorDetected) {
				if (Log.out.isDebugEnabled()) {
					Log.out.debug("Will send soap snapshot:" + errorMessage);
				}
				/* only detect 1 error between pops */
				fErrorDetected = true;
				// Marks the current transaction trace as containing an error.
				AgentSideErrorTransactionTraceFilter.AnyErrorFlag.set(Boolean.TRUE);
				annotateFrameWithError(errorMessage);
				result = true; //we sent a snapshot
			}
		}
		return result;
    }

	/**
	 * This will actually create and send the error snapshot
	 *
	 * @param poppedEntry
	 *            the BlameStackFeatureStackEntry that we need to capture
	 */
	private void sendErrorSnapshot(BlameStackFeatureStackEntry poppedEntry) {
		HashMap rootParams = new HashMap();
		rootParams.put("Trace Type", "ErrorSnapshot");
		rootParams.put("Trace SubType", "SoapFaultSnapshot");
		fStack.makeAndSendSnapshot(poppedEntry, rootParams);
	}

	public void annotateFrameWithError(String message) {
		// The message is passed through InvocationData.limitSize before being attached as an extra
		// parameter.
		String limitedString = InvocationData.limitSize(message);
		fComponentTracer.addExtraParameter("Extra Error Message", limitedString);
	}

	//API of IBlameStackFeature
	/**
	 * We will not handle boundary since we are interested in the complete stack trace
	 */
	public void setFrontBoundary(String component) {
	}

	/**
	 * We will not handle boundary since we are interested in the complete stack trace
	 */
	public void setEndBoundary(String component) {
	}

	/**
	 * Nothing to reset.
	 */
	public void reset() {
	}

	/**
	 * Called right before this feature goes away or detaches from the BlameStack.
	 * Nothing to release.
	 */
	public void tearDown() {
	}

}
