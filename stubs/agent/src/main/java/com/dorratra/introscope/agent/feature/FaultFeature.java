/* Stand-in for the APM agent's FaultFeature (host class): blame points that carry a fault metric, the fault count of the blame point a thread is in, and the fault snapshots and transaction decorations, kept in memory. */
package com.dorratra.introscope.agent.feature;

import com.dorratra.introscope.agent.AgentShim;
import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.ProbeInformation;
import com.dorratra.introscope.agent.trace.cas.IBlameTransactionElement;
import com.dorratra.introscope.agent.trace.cas.IRepository;
import com.dorratra.introscope.agent.trace.cas.ITransactionElement;
import com.dorratra.introscope.agent.trace.hc2.BlamePointTracer;
import com.dorratra.introscope.agent.trace.hc2.WilyTransactionElement;
import com.dorratra.introscope.spec.metric.AgentMetric;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

public class FaultFeature
{
	private static final Map<IBlameTransactionElement, AgentMetric[]> sFaultMetrics = new WeakHashMap<IBlameTransactionElement, AgentMetric[]>();
	private static final List<String> sSnapshots = new ArrayList<String>();
	private static final List<String> sDecorations = new ArrayList<String>();

	/** A blame element with the given repositories' metrics and a fault metric. */
	public static WilyTransactionElement createFaultedBlameTransactionElement(Object key, String metricName, int blameStatus, boolean isBlame,
			ITransactionElement parent, IBlameTransactionElement previous, IBlameTransactionElement start, Map metrics,
			IRepository timerRepository, IRepository perIntervalRepository, IRepository concurrentRepository, IRepository errorsRepository,
			IRepository stallsRepository, ProbeInformation info, AgentMetric[] faultMetric, boolean downstreamErrors,
			boolean downstreamStalls, boolean downstreamFaults)
	{
		WilyTransactionElement element = new WilyTransactionElement(metricName, previous);
		add(element, metrics, timerRepository, element.getTimerRepository());
		add(element, metrics, perIntervalRepository, element.getPerIntervalRepository());
		add(element, metrics, errorsRepository, element.getErrorsRepository());
		add(element, metrics, stallsRepository, element.getStallsRepository());
		if (concurrentRepository != null)
		{
			element.addConcurrentInvocation(concurrentRepository);
		}
		synchronized (sFaultMetrics)
		{
			sFaultMetrics.put(element, faultMetric);
		}
		return element;
	}

	public static WilyTransactionElement createFaultedBlameTransactionElement(Object key, String metricName, int blameStatus, boolean isBlame,
			ITransactionElement parent, IBlameTransactionElement previous, IBlameTransactionElement start, Map metrics,
			IRepository timerRepository, IRepository perIntervalRepository, IRepository concurrentRepository, IRepository errorsRepository,
			IRepository stallsRepository, ProbeInformation info, AgentMetric[] faultMetric, boolean downstreamErrors,
			boolean downstreamStalls, boolean downstreamFaults, long flags)
	{
		return createFaultedBlameTransactionElement(key, metricName, blameStatus, isBlame, parent, previous, start, metrics, timerRepository,
				perIntervalRepository, concurrentRepository, errorsRepository, stallsRepository, info, faultMetric, downstreamErrors,
				downstreamStalls, downstreamFaults);
	}

	private static void add(WilyTransactionElement element, Map metrics, IRepository given, IRepository own)
	{
		if (given != null && metrics.get(given) != null)
		{
			element.addMetric((AgentMetric[]) metrics.get(given), own);
		}
	}

	/** Counts a fault under the fault metric of the blame point the thread is in (under the probe when there is none). */
	public static void incrementFaultMetric(InvocationData data)
	{
		AgentMetric[] faultMetric;
		synchronized (sFaultMetrics)
		{
			faultMetric = sFaultMetrics.get(BlamePointTracer.getCurrentBlamePoint());
		}
		String name = faultMetric != null ? faultMetric[0].getName()
				: data.getProbeInformation().getProbeIdentification().getProbeClassName() + "|"
						+ data.getProbeInformation().getProbeIdentification().getProbeMethodName() + ":Faults Per Interval";
		try
		{
			AgentShim.getAgent().IAgent_getDataAccumulatorFactory().safeGetLongIntervalCounterDataAccumulator(name).ILongIntervalCounterDataAccumulator_addSingleIncident();
		}
		catch (Exception e)
		{
			// no agent: nothing is counted
		}
	}

	public static synchronized void constructAndSendFaultSnapshotToServer(InvocationData data, String fault, IAgent agent)
	{
		sSnapshots.add(fault);
	}

	public static synchronized void decorateTransactionsWithFault(InvocationData data, String fault)
	{
		sDecorations.add(fault);
	}
}
