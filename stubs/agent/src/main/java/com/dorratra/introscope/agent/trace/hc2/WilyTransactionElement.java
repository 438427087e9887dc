/* Stand-in for the APM agent's WilyTransactionElement (host class): a blame point of a transaction and the metrics added to it, kept in memory. */
package com.dorratra.introscope.agent.trace.hc2;

import java.util.ArrayList;
import java.util.List;

import com.dorratra.introscope.agent.trace.cas.IBlameTransactionElement;
import com.dorratra.introscope.agent.trace.cas.IRepository;
import com.dorratra.introscope.spec.metric.AgentMetric;

public class WilyTransactionElement implements IBlameTransactionElement
{
	private final String fComponentName;
	private final IBlameTransactionElement fPrevious;
	private final IRepository fTimer = new Repository();
	private final IRepository fPerInterval = new Repository();
	private final IRepository fStalls = new Repository();
	private final IRepository fErrors = new Repository();
	private final List<IRepository> fConcurrentInvocations = new ArrayList<IRepository>();

	public WilyTransactionElement(String componentName, IBlameTransactionElement previous)
	{
		fComponentName = componentName;
		fPrevious = previous;
	}

	public String getComponentName()
	{
		return fComponentName;
	}

	public IBlameTransactionElement getPreviousBlamePoint()
	{
		return fPrevious;
	}

	public void addMetric(AgentMetric[] metrics, IRepository repository)
	{
		repository.add(metrics);
	}

	public void addConcurrentInvocation(IRepository repository)
	{
		fConcurrentInvocations.add(repository);
	}

	public IRepository getTimerRepository()
	{
		return fTimer;
	}

	public IRepository getPerIntervalRepository()
	{
		return fPerInterval;
	}

	public IRepository getStallsRepository()
	{
		return fStalls;
	}

	public IRepository getErrorsRepository()
	{
		return fErrors;
	}

	/** Names of every metric added to this element, concurrent invocation counters included. */
	public List<String> getMetricNames()
	{
		List<String> names = new ArrayList<String>();
		List<IRepository> repositories = new ArrayList<IRepository>();
		repositories.add(fTimer);
		repositories.add(fPerInterval);
		repositories.add(fStalls);
		repositories.add(fErrors);
		repositories.addAll(fConcurrentInvocations);
		for (IRepository repository : repositories)
		{
			for (AgentMetric metric : repository.getMetrics())
			{
				names.add(metric.getName());
			}
		}
		return names;
	}
}
