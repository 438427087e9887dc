/* Stand-in for the APM agent's ErrorFeature (host class): counts errors under the call's probe, keeps error snapshots and the error texts the current transactions were decorated with, in memory. */
package com.dorratra.introscope.agent.feature;

import java.util.ArrayList;
import java.util.List;

import com.dorratra.introscope.agent.AgentShim;
import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.trace.InvocationData;

public class ErrorFeature
{
	private static final List<String> sSnapshots = new ArrayList<String>();
	private static final List<String> sDecorations = new ArrayList<String>();

	public static void incrementErrorMetric(InvocationData data)
	{
		try
		{
			String probe = data.getProbeInformation().getProbeIdentification().getProbeClassName() + "|"
					+ data.getProbeInformation().getProbeIdentification().getProbeMethodName();
			AgentShim.getAgent().IAgent_getDataAccumulatorFactory().getLongIntervalCounterDataAccumulator(probe + ":Errors Per Interval")
					.ILongIntervalCounterDataAccumulator_addSingleIncident();
		}
		catch (Exception e)
		{
			// no agent or a metric of another type: nothing is counted
		}
	}

	public static synchronized void constructAndSendErrorSnapshotToServer(InvocationData data, String error, IAgent agent)
	{
		sSnapshots.add(error);
	}

	public static synchronized void decorateTransactionsWithError(InvocationData data, String error)
	{
		sDecorations.add(error);
	}

	/** Whether an error (a throwable or a message) counts for the current transaction: it does when there is one. */
	public static boolean evalErrorQualificationForCurrTxn(IAgent agent, Throwable error, String message)
	{
		return error != null || message != null;
	}

	public static synchronized List<String> getErrorSnapshots()
	{
		return new ArrayList<String>(sSnapshots);
	}

	public static synchronized List<String> getErrorDecorations()
	{
		return new ArrayList<String>(sDecorations);
	}
}
