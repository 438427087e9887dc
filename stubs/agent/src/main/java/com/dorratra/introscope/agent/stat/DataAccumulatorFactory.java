/* Stand-in for the APM agent's DataAccumulatorFactory (host class): hands out accumulators by metric name; their values go to the agent's metric recording. */
package com.dorratra.introscope.agent.stat;

import java.util.HashMap;
import java.util.Map;

import com.dorratra.introscope.agent.recording.MetricRecordingAdministrator;
import com.dorratra.introscope.spec.metric.ESEException;

public class DataAccumulatorFactory
{
	private final MetricRecordingAdministrator fRecording;
	private final Map<String, IDataAccumulator> fAccumulators = new HashMap<String, IDataAccumulator>();

	public DataAccumulatorFactory(MetricRecordingAdministrator recording)
	{
		fRecording = recording;
	}

	private class LongIntervalCounter implements ILongIntervalCounterDataAccumulator
	{
		private final String fName;
		private long fCount;

		LongIntervalCounter(String name)
		{
			fName = name;
		}

		public synchronized void ILongIntervalCounterDataAccumulator_addSingleIncident()
		{
			fCount++;
			fRecording.recordMetric(fName, Long.valueOf(fCount));
		}

		public synchronized void forceMetricToExist(com.dorratra.introscope.stat.blame.BlameStackSnapshot snapshot)
		{
			fRecording.recordMetric(fName, Long.valueOf(fCount));
		}
	}

	/** The counter under the metric name, made on first use (and anew over another type). */
	public synchronized ILongIntervalCounterDataAccumulator safeGetLongIntervalCounterDataAccumulator(String metricName)
	{
		IDataAccumulator accumulator = fAccumulators.get(metricName);
		if (!(accumulator instanceof ILongIntervalCounterDataAccumulator))
		{
			accumulator = new LongIntervalCounter(metricName);
			fAccumulators.put(metricName, accumulator);
		}
		return (ILongIntervalCounterDataAccumulator) accumulator;
	}

	/** The metric of the given name (the type, e.g. 1025 int duration or 8194 long interval counter, is the caller's). */
	public com.dorratra.introscope.spec.metric.AgentMetric safeGetMetricOfType(String metricName, int type, String invalidNameMessage)
	{
		return new com.dorratra.introscope.spec.metric.AgentMetric(metricName);
	}

	/** The int average under the metric name: its data points go to the average accumulator of that name. */
	public IIntegerAverageDataAccumulator safeGetIntegerAverageDataAccumulator(String metricName)
	{
		final ValueDataAccumulator average = safeGetValueDataAccumulator(metricName, true);
		return new IIntegerAverageDataAccumulator()
		{
			public void IIntegerAggregatingDataAccumulator_recordDataPoint(int value)
			{
				average.ILongAggregatingDataAccumulator_recordDataPoint(value);
			}
		};
	}

	/** The current-value or average accumulator under the metric name, made on first use (and anew over another type). */
	private synchronized ValueDataAccumulator safeGetValueDataAccumulator(String metricName, boolean isAverage)
	{
		IDataAccumulator accumulator = fAccumulators.get(metricName);
		if (!(accumulator instanceof ValueDataAccumulator))
		{
			accumulator = new ValueDataAccumulator(metricName, isAverage, fRecording);
			fAccumulators.put(metricName, accumulator);
		}
		return (ValueDataAccumulator) accumulator;
	}

	public IIntegerFluctuatingCounterDataAccumulator safeGetIntegerFluctuatingCounterDataAccumulator(String metricName)
	{
		return safeGetValueDataAccumulator(metricName, false);
	}

	public ILongFluctuatingCounterDataAccumulator safeGetLongFluctuatingCounterDataAccumulator(String metricName)
	{
		return safeGetValueDataAccumulator(metricName, false);
	}

	public ILongAverageDataAccumulator safeGetLongAverageDataAccumulator(String metricName)
	{
		return safeGetValueDataAccumulator(metricName, true);
	}

	public synchronized void removeMetric(String metricName)
	{
		fAccumulators.remove(metricName);
		fRecording.removeMetric(metricName);
	}

	public synchronized ILongIntervalCounterDataAccumulator getLongIntervalCounterDataAccumulator(String metricName) throws ESEException
	{
		IDataAccumulator accumulator = fAccumulators.get(metricName);
		if (accumulator == null)
		{
			accumulator = new LongIntervalCounter(metricName);
			fAccumulators.put(metricName, accumulator);
		}
		if (!(accumulator instanceof ILongIntervalCounterDataAccumulator))
		{
			throw new ESEException("metric " + metricName + " has another type");
		}
		return (ILongIntervalCounterDataAccumulator) accumulator;
	}
}
