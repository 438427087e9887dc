/*
 * Polls the WebSphere PMI statistics of one named module on each heartbeat tick and feeds them
 * into Introscope data accumulators. Class initialization probes for the PMIv6 statistic classes
 * and then the PMIv5 ones, and the constructor picks the matching module handler. Each poll first
 * marks every known metric name stale, then fetches the module's collection tree from PmiRegistry
 * and walks it. Data members are dispatched by wire type (v4) or statistic type (v5/v6), and each
 * one handled marks its name live. Afterwards, names not refreshed are removed from the agent and
 * from the adaptor cache. Cumulative total/count statistics go through adaptor objects that
 * remember the previous sample, so they can report per-interval averages.
 */
package com.dorratra.powerpack.websphereMQ.agent.JCAConnectionPool.pmi;

import com.ibm.websphere.management.statistics.CountStatistic;
import com.ibm.websphere.management.statistics.RangeStatistic;
import com.ibm.websphere.management.statistics.TimeStatistic;
import com.ibm.websphere.pmi.PmiDataInfo;
import com.ibm.websphere.pmi.PmiModuleConfig;
import com.ibm.websphere.pmi.stat.Statistic;
import com.ibm.websphere.pmi.stat.WSAverageStatistic;
import com.ibm.websphere.pmi.stat.WSCountStatistic;
import com.ibm.websphere.pmi.stat.WSRangeStatistic;
import com.ibm.websphere.pmi.stat.WSStatistic;
import com.ibm.ws.pmi.server.DataDescriptor;
import com.ibm.ws.pmi.server.PmiRegistry;
import com.ibm.ws.pmi.wire.WpdCollection;
import com.ibm.ws.pmi.wire.WpdData;
import com.ibm.ws.pmi.wire.WpdDouble;
import com.ibm.ws.pmi.wire.WpdInt;
import com.ibm.ws.pmi.wire.WpdLoad;
import com.ibm.ws.pmi.wire.WpdLong;
import com.ibm.ws.pmi.wire.WpdStat;
import com.dorratra.introscope.agent.AgentNotAvailableException;
import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.stat.IIntegerFluctuatingCounterDataAccumulator;
import com.dorratra.introscope.agent.stat.ILongAverageDataAccumulator;
import com.dorratra.introscope.agent.stat.ILongFluctuatingCounterDataAccumulator;
import com.dorratra.introscope.spec.metric.AgentMetric;
import com.dorratra.introscope.spec.metric.IncompatibleTypesException;
import com.dorratra.introscope.stat.blame.BlameStackSnapshot;
import com.dorratra.introscope.stat.gatherer.IGatherer;
import com.dorratra.introscope.stat.timeslice.LongTimeslicedValue;
import com.dorratra.powerpack.websphereMQ.agent.JCAConnectionPool.kConstants;
import com.dorratra.util.heartbeat.ITimestampedRunnable;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public final class MQPMIDataPoller implements ITimestampedRunnable
{
  /**
   * Computed once in the static initializer. At most one of the two flags can be true, because the
   * v5 probe gives up when v6 was already found.
   */
  private static final boolean kPmiV5AppearsToBePresent;
  private static final boolean kPmiV6AppearsToBePresent;

  static {

    // Check for PMIv6.
    {
      boolean present = false;
      // Every named class must load. Catching Throwable means a missing class or a linkage error
      // simply leaves the flag false.
      try {
        Class.forName("com.ibm.websphere.pmi.stat.WSRangeStatistic");

        Class.forName("com.ibm.websphere.pmi.stat.WSCountStatistic");

        Class.forName("com.ibm.websphere.pmi.stat.WSTimeStatistic");

        Class.forName("com.ibm.websphere.pmi.stat.WSStatistic");

        present = true;
      }
      catch (Throwable t) {
        // Not present.
      }

      kPmiV6AppearsToBePresent = present;
    }

    // Check for PMIv5.
    {
      boolean present = false;
      try {
        // PMIv5 is only considered when PMIv6 was not found.
        if (pmiV6AppearsToBePresent()) {
          // Throwing jumps straight to the catch block, leaving the v5 flag false, so the v5 and
          // v6 paths never both apply.
          throw new RuntimeException("Already found PMIv6.");
        }

        Class.forName("com.ibm.websphere.management.statistics.RangeStatistic");

        Class.forName("com.ibm.websphere.management.statistics.CountStatistic");

        Class.forName("com.ibm.websphere.management.statistics.TimeStatistic");

        Class.forName("com.ibm.websphere.pmi.stat.Statistic");

        present = true;
      }
      catch (Throwable t) {
        // Not present.
      }

      kPmiV5AppearsToBePresent = present;
    }
  }

  public static boolean pmiV5AppearsToBePresent()
  {
    return kPmiV5AppearsToBePresent;
  }

  public static boolean pmiV6AppearsToBePresent()
  {
    return kPmiV6AppearsToBePresent;
  }

  private IAgent fAgent;
  /**
   * Null when construction failed; execution then does nothing on every tick.
   */
  private PMIModule fModule;

  /**
   * The v6 handler wins over v5; the base handler understands only v4 WpdData members and reports
   * the rest as errors. A failure here, such as the NullPointerException the module constructor
   * throws when PmiRegistry has no config for the name, is reported and leaves fModule null.
   */
  public MQPMIDataPoller(IAgent agent, String modules)
  {
    PMIModule curModule = null;
    fAgent = agent;
    try {
      if (pmiV6AppearsToBePresent()) {
        curModule = new PMIv6Module(agent, modules);
      }
      else if (pmiV5AppearsToBePresent()) {
        curModule = new PMIv5Module(agent, modules);
      }
      else {
        curModule = new PMIModule(agent, modules);
      }
    }
    catch (Throwable t) {
      agent.IAgent_safeReportError("Could not initialize PMI module " +
        modules, t);
    }

    fModule = curModule;
  }

  protected final IAgent getAgent()
  {
    return fAgent;
  }

  /**
   * The timestamp argument is not used. Any Exception from a poll is reported through the agent
   * instead of being thrown to the caller.
   */
  public void ITimestampedRunnable_execute(long nowInMillis)
  {
    PMIModule curModule = fModule;
    if (curModule == null) {
      return;
    }
    try {
      curModule.pollPMIForUpdates();
    }
    catch (Exception e) {
      getAgent().IAgent_safeReportError("Could not gather data from PMI " +
        "module " + curModule.getName(), e);
    }
  }

  private static final char kSeparatorReplacementChar = '_';
  private static final String kEmptySegmentReplacementString = "_unknown_";
  /**
   * Turns any string into a single metric-name segment. Null or empty becomes "_unknown_", and '|'
   * and ':' become '_', since those characters join path segments and the metric name in the names
   * built below. For example, "a|b:c" becomes "a_b_c".
   */
  static String strip(String possibleMetricNameSegment)
  {
    if (possibleMetricNameSegment == null ||
        possibleMetricNameSegment.length() == 0) {
      return kEmptySegmentReplacementString;
    }

    String result = possibleMetricNameSegment;
    result = result.replace('|',kSeparatorReplacementChar);
    result = result.replace(':',kSeparatorReplacementChar);
    return result;
  }

  /**
   * Per-module polling state: the PMI config used to turn data ids into names, the descriptor used
   * to fetch data, the adaptor cache and the liveness table.
   */
  static class PMIModule
  {
    private final IAgent fAgent;
    private final String fModuleName;
    private final PmiModuleConfig fModuleConfig;
    private final DataDescriptor fDataDescriptor;
    /**
     * Keyed by full metric name; it can hold either adaptor type. Entries are dropped together
     * with dead metrics, so a metric that reappears starts again from a zero previous total and
     * count.
     */
    private final Hashtable fWpdStatAdaptors;
    /**
     * Maps each metric name to Boolean.TRUE if it was gathered during the current poll, or
     * Boolean.FALSE if not yet.
     */
    private final Hashtable fMetricNames;

    /**
     * Private, but reachable from the nested subclasses. Throws NullPointerException when the
     * registry knows no such module.
     */
    private PMIModule(IAgent agent, String name)
    {
      fAgent = agent;
      fModuleName = name;
      fModuleConfig = PmiRegistry.getConfig(name);
      if (fModuleConfig == null) {
        throw new NullPointerException("No such module? " + name);
      }
      fDataDescriptor = new DataDescriptor(new String[] { name });
      fWpdStatAdaptors = new Hashtable();
      fMetricNames = new Hashtable();
    }

    public String getName()
    {
      return fModuleName;
    }

    protected final IAgent getAgent()
    {
      return fAgent;
    }

    protected PmiModuleConfig getPmiModuleConfig()
    {
      return fModuleConfig;
    }

    /**
     * Only the values of existing keys are replaced, so the key set being enumerated does not
     * change.
     */
    private void clearMetrics()
    {
      for (Enumeration e = fMetricNames.keys();
           e.hasMoreElements();
           /**/)
      {
        fMetricNames.put(e.nextElement(), Boolean.FALSE);
      }
    }

    private void checkForDeadMetrics()
    {
      // Dead names are collected first and removed afterwards, because destroyMetric deletes keys
      // from the table being enumerated.
      Vector deadMetrics = new Vector();
      for (Enumeration e = fMetricNames.keys();
           e.hasMoreElements();
           /**/)
      {
        Object key = e.nextElement();
        Object val = fMetricNames.get(key);
        if (val == null || val == Boolean.FALSE) {
          deadMetrics.addElement(key);
        }
      }

      for (int i = 0; i < deadMetrics.size(); i++) {
        destroyMetric((String)deadMetrics.elementAt(i));
      }
    }

    /**
     * Local state is dropped before the agent call, so if removal from the agent fails, the
     * failure is only reported and the name is no longer tracked here.
     */
    private void destroyMetric(String name)
    {
      fMetricNames.remove(name);
      fWpdStatAdaptors.remove(name);

      try {
        getAgent().IAgent_getDataAccumulatorFactory().removeMetric(name);
      }
      catch (Exception e) {
        getAgent().IAgent_safeReportError("Could not remove PMI " +
          "metric " + name, e);
      }
    }

    /**
     * Also registers names seen for the first time.
     */
    protected void noteMetricGathered(String name)
    {
      fMetricNames.put(name, Boolean.TRUE);
    }

    /**
     * The order matters: clearing must come before the walk and the sweep after it. Without the
     * clear, vanished metrics would never be removed; sweeping earlier would remove metrics that
     * are still live.
     */
    public void pollPMIForUpdates()
    {
      clearMetrics();

      WpdCollection root = PmiRegistry.get(fDataDescriptor, true);
      recursivelyPollCollection(root, "JCA");

      checkForDeadMetrics();
    }

    /**
     * A null collection (including a null root) ends that branch. The incoming prefix is replaced
     * by the fixed path "JCA|WebSphere MQ|Connection Pool", so every metric lands under it
     * whatever the depth. Data members are read only from collections whose stripped name is
     * exactly "WebSphere MQ JMS Provider", but subcollections are always walked.
     */
    private void recursivelyPollCollection(WpdCollection c, String prefix)
    {
      if (c == null) {
        return;
      }

      String stripped = MQPMIDataPoller.strip(c.getName());
      String newPrefix = "JCA|WebSphere MQ|Connection Pool";
      prefix = newPrefix;

      {
        if (stripped.equals("WebSphere MQ JMS Provider")) {

          ArrayList members = c.dataMembers();
          if (members != null) {

            for (int m = 0; m < members.size(); m++) {

              // A try block per member, so one failing element is reported and the rest of the
              // collection is still polled.
              try {
                Object curDataObject = members.get(m);
                // WpdData always takes the v4 path. Other objects go to the v5 or v6 handler
                // according to the probe flags, and are silently skipped when neither is present.
                if (curDataObject instanceof WpdData) {
                  WpdData curData = (WpdData)curDataObject;
                  // The id is resolved through the module config. For a data name "poolSize", the
                  // metric becomes "JCA|WebSphere MQ|Connection Pool:poolSize".
                  String dataName = fModuleConfig.
                    getDataInfo(curData.getId()).
                    getName();
                  handleSingleV4DataElement(prefix + ':' +
                    MQPMIDataPoller.strip(dataName), curData);
                }
                else if (pmiV5AppearsToBePresent()) {
                  handleSingleV5DataElement(prefix, curDataObject);
                }
                else if (pmiV6AppearsToBePresent()) {
                  handleSingleV6DataElement(prefix, curDataObject);
                }
              }
              catch (Throwable t) {
                getAgent().IAgent_safeReportError("Couldn't poll data " +
                  "element in " + prefix, t);
              }
            }
          }
        }
      }

      ArrayList kids = c.subCollections();
      if (kids != null) {
        for (int k = 0; k < kids.size(); k++) {
          recursivelyPollCollection((WpdCollection)kids.get(k), prefix);
        }
      }
    }

    /**
     * The name is marked gathered before the type check, so it survives the dead-metric sweep even
     * when the metric is shut off or its type is unknown. Scalar types go to fluctuating counters,
     * and the value is skipped when the agent reports the metric shut off.
     */
    private void handleSingleV4DataElement(String introscopeMetricName,
      WpdData d)
    {
      noteMetricGathered(introscopeMetricName);

      try {
        if (d instanceof WpdInt) {
          IIntegerFluctuatingCounterDataAccumulator acc =
            getAgent().IAgent_getDataAccumulatorFactory().
              safeGetIntegerFluctuatingCounterDataAccumulator(introscopeMetricName);
          if (getAgent().IAgent_isMetricShutOff(acc.IDataAccumulator_getMetric())) {
            return;
          }
          WpdInt cast = (WpdInt)d;
          acc.IIntegerCounterDataAccumulator_setValue(cast.getIntValue());
        }
        else if (d instanceof WpdLoad) {
          ILongFluctuatingCounterDataAccumulator acc =
            getAgent().IAgent_getDataAccumulatorFactory().
              safeGetLongFluctuatingCounterDataAccumulator(introscopeMetricName);
          if (getAgent().IAgent_isMetricShutOff(acc.IDataAccumulator_getMetric())) {
            return;
          }
          WpdLoad cast = (WpdLoad)d;
          // The cast truncates the fraction, e.g. 3.9 is recorded as 3; the same applies to
          // WpdDouble below.
          acc.ILongCounterDataAccumulator_setValue((long)cast.getLastValue());
        }
        else if (d instanceof WpdDouble) {
          ILongFluctuatingCounterDataAccumulator acc =
            getAgent().IAgent_getDataAccumulatorFactory().
              safeGetLongFluctuatingCounterDataAccumulator(introscopeMetricName);
          if (getAgent().IAgent_isMetricShutOff(acc.IDataAccumulator_getMetric())) {
            return;
          }
          WpdDouble cast = (WpdDouble)d;
          acc.ILongCounterDataAccumulator_setValue((long)cast.getDoubleValue());
        }
        else if (d instanceof WpdLong) {
          ILongFluctuatingCounterDataAccumulator acc =
            getAgent().IAgent_getDataAccumulatorFactory().
              safeGetLongFluctuatingCounterDataAccumulator(introscopeMetricName);
          if (getAgent().IAgent_isMetricShutOff(acc.IDataAccumulator_getMetric())) {
            return;
          }

          WpdLong cast = (WpdLong)d;
          acc.ILongCounterDataAccumulator_setValue(cast.getLongValue());
        }
        else if (d instanceof WpdStat) {
          // Cumulative statistics go through a cached adaptor, which turns running totals into
          // per-poll averages.
          WpdStat cast = (WpdStat)d;

            WpdStatAdaptor adaptor =
              lookupOrCreateWpdStatAdaptor(introscopeMetricName);

            double total = cast.getTotal();
            int count = cast.getCount();
            adaptor.setCurrentValue(total, count);
        }
        else {
          getAgent().IAgent_safeReportError("PMIv4Element: Couldn't understand " +
            "PMIv4 value at " + introscopeMetricName, null);
        }
      }
      catch (Throwable t) {
        getAgent().IAgent_safeReportError("PMIv4Element: Could not poll " +
          introscopeMetricName, t);
      }
    }

    /**
     * Base version only reports an error; PMIv5Module overrides it.
     */
    protected void handleSingleV5DataElement(String prefix, Object o)
    {
      getAgent().IAgent_safeReportError("PMIv5Element: Couldn't understand " +
        "PMI value in " + prefix, null);
    }

    /**
     * Base version only reports an error; PMIv6Module overrides it.
     */
    protected void handleSingleV6DataElement(String prefix, Object o)
    {
      getAgent().IAgent_safeReportError("PMIv6Element: Couldn't understand " +
        "PMI value in " + prefix, null);
    }

    /**
     * Returns the cached adaptor for the name, creating and caching one on first request; the cast
     * expects the cached entry to be of this type.
     */
    protected TimeStatisticAdaptor
      lookupOrCreateTimeStatisticAdaptor(String introscopeMetricName)
      throws AgentNotAvailableException
    {
      TimeStatisticAdaptor result = (TimeStatisticAdaptor)
        fWpdStatAdaptors.get(introscopeMetricName);

      if (result == null) {
        result = new TimeStatisticAdaptor(getAgent(), introscopeMetricName);
        fWpdStatAdaptors.put(introscopeMetricName, result);
      }

      return result;
    }

    private WpdStatAdaptor lookupOrCreateWpdStatAdaptor(
      String introscopeMetricName)
    {
      WpdStatAdaptor result = (WpdStatAdaptor)
        fWpdStatAdaptors.get(introscopeMetricName);

      if (result == null) {
        result = new WpdStatAdaptor(getAgent(), introscopeMetricName);
        fWpdStatAdaptors.put(introscopeMetricName, result);
      }

      return result;
    }
  }

  /**
   * Handles members that are PMIv5 Statistic objects; v4 WpdData members still go through the
   * inherited path.
   */
  final static class PMIv5Module extends PMIModule
  {
    public PMIv5Module(IAgent agent, String name)
    {
      super(agent, name);
    }

    /**
     * The name is resolved from id to config to data name, then through kConstants.metricNameMap,
     * and the mapped value becomes the metric segment. Names absent from the map leave the metric
     * name null, so the element is skipped and never marked gathered. Any failure is reported,
     * possibly with a null name.
     */
    protected void handleSingleV5DataElement(String prefix, Object o)
    {
      String introscopeMetricName = null;
      try {
        if (!(o instanceof Statistic)) {
          getAgent().IAgent_safeReportError("PMIv5: Couldn't understand " +
            "PMIv5 value in " + prefix, null);
          return;
        }

        Statistic curData = (Statistic)o;

        if (curData != null) {
          int id = curData.getId();
          PmiModuleConfig cfg = getPmiModuleConfig();
          if (cfg != null) {
            PmiDataInfo inf = cfg.getDataInfo(id);
            if (inf != null) {
              String dataName = inf.getName();
              if (dataName != null &&
                  kConstants.metricNameMap.containsKey(dataName)) {
                introscopeMetricName = prefix + ':' +
                  kConstants.metricNameMap.get(dataName);
              }
            }
          }
        }

        if (introscopeMetricName != null) {

          noteMetricGathered(introscopeMetricName);

          // The first matching statistic type wins; range and count statistics set a fluctuating
          // counter to their current value.
          if (o instanceof RangeStatistic) {
            ILongFluctuatingCounterDataAccumulator acc =
              getAgent().IAgent_getDataAccumulatorFactory().
                safeGetLongFluctuatingCounterDataAccumulator(introscopeMetricName);
            if (getAgent().IAgent_isMetricShutOff(acc.IDataAccumulator_getMetric())) {
              return;
            }
            RangeStatistic cast = (RangeStatistic)o;
            acc.ILongCounterDataAccumulator_setValue(cast.getCurrent());
          }
          else if (o instanceof CountStatistic) {
            ILongFluctuatingCounterDataAccumulator acc =
              getAgent().IAgent_getDataAccumulatorFactory().
                safeGetLongFluctuatingCounterDataAccumulator(introscopeMetricName);

            if (getAgent().IAgent_isMetricShutOff(acc.IDataAccumulator_getMetric())) {
              return;
            }
            CountStatistic cast = (CountStatistic)o;
            acc.ILongCounterDataAccumulator_setValue(cast.getCount());
          }
          else if (o instanceof TimeStatistic) {
            ILongAverageDataAccumulator acc =
              getAgent().IAgent_getDataAccumulatorFactory().
                safeGetLongAverageDataAccumulator(introscopeMetricName);

            if (getAgent().IAgent_isMetricShutOff(acc.IDataAccumulator_getMetric())) {
              return;
            }

           // Uses the cumulative totals, not deltas. An integer mean is recorded, e.g. total 250
           // over count 4 gives 62; with count 0 the raw total is recorded.
           TimeStatistic cast = (TimeStatistic)o;
           long total = cast.getTotalTime();
           long count = cast.getCount();
           long mean = total;
           if (count > 0) {
             mean = total / count;
           }
           acc.ILongAggregatingDataAccumulator_recordDataPoint(mean);
          }
          else {
            getAgent().IAgent_safeReportError("PMIv5: Couldn't understand " +
              "PMIv5 value at " + introscopeMetricName, null);
          }
        }
      }
      catch (Throwable t) {
        getAgent().IAgent_safeReportError("PMIv5: Could not poll " +
          introscopeMetricName, t);
      }
    }
  }

  /**
   * Handles members that are PMIv6 WSStatistic objects; v4 WpdData members still go through the
   * inherited path.
   */
  final static class PMIv6Module extends PMIModule
  {
    public PMIv6Module(IAgent agent, String name)
    {
      super(agent, name);
    }

    /**
     * kConstants.metricNameMap serves only as a filter here. The metric segment is the stripped
     * PMI data name itself, and unmapped names are skipped without being marked gathered.
     */
    protected void handleSingleV6DataElement(String prefix, Object o)
    {
      String introscopeMetricName = null;
      try {
        if (!(o instanceof WSStatistic)) {
          getAgent().IAgent_safeReportError("Couldn't understand " +
            "PMIv6 value in " + prefix, null);
          return;
        }

        WSStatistic curData = (WSStatistic)o;

        if (curData == null) {
          return;
        }

        int id = curData.getId();
        PmiModuleConfig cfg = getPmiModuleConfig();
        if (cfg != null) {
          PmiDataInfo inf = cfg.getDataInfo(id);
          if (inf != null) {
            String dataName = inf.getName();
            if (dataName != null) {
              if (kConstants.metricNameMap.containsKey(dataName)) {
                introscopeMetricName = prefix + ':' +
                  MQPMIDataPoller.strip(dataName);
              }
              else {
                introscopeMetricName = null;
              }
            }
          }
        }

        if (introscopeMetricName != null) {

          noteMetricGathered(introscopeMetricName);

          if (o instanceof WSRangeStatistic) {
            ILongFluctuatingCounterDataAccumulator acc =
              getAgent().IAgent_getDataAccumulatorFactory().
                safeGetLongFluctuatingCounterDataAccumulator(introscopeMetricName);
            if (getAgent().IAgent_isMetricShutOff(acc.IDataAccumulator_getMetric())) {
              return;
            }
            WSRangeStatistic cast = (WSRangeStatistic)o;
            acc.ILongCounterDataAccumulator_setValue(cast.getCurrent());
          }
          else if (o instanceof WSCountStatistic) {
            ILongFluctuatingCounterDataAccumulator acc =
              getAgent().IAgent_getDataAccumulatorFactory().
                safeGetLongFluctuatingCounterDataAccumulator(introscopeMetricName);
            if (getAgent().IAgent_isMetricShutOff(acc.IDataAccumulator_getMetric())) {
              return;
            }
            WSCountStatistic cast = (WSCountStatistic)o;
            acc.ILongCounterDataAccumulator_setValue(cast.getCount());
          }
          else if (o instanceof WSAverageStatistic) {
            ILongFluctuatingCounterDataAccumulator acc =
              getAgent().IAgent_getDataAccumulatorFactory().
                safeGetLongFluctuatingCounterDataAccumulator(introscopeMetricName);
            if (getAgent().IAgent_isMetricShutOff(acc.IDataAccumulator_getMetric())) {
              return;
            }
            WSAverageStatistic cast = (WSAverageStatistic)o;
            acc.ILongCounterDataAccumulator_setValue((long)cast.getMean());
          }
          else {
            // The class name is included so unhandled statistic types can be identified from the
            // report.
            getAgent().IAgent_safeReportError("PMIv6: Couldn't understand " +
              "PMIv6 value at " + introscopeMetricName + " for: " +
              o.getClass().getName(), null);
          }
        }
      }
      catch (Throwable t) {
        getAgent().IAgent_safeReportError("PMIv6: Could not poll " +
          introscopeMetricName, t);
      }
    }
  }

  /**
   * Turns a cumulative total/count pair into the average of the interval since the previous call,
   * and feeds it to the gatherer of a long average accumulator.
   */
  final static class TimeStatisticAdaptor
  {
    private final IAgent fAgent;
    private long fLastTotal = 0;
    private long fLastCount = 0;
    private final IGatherer fGatherer;
    private final AgentMetric fAttribute;

    /**
     * The accumulator is resolved once; only its metric and gatherer are kept for later calls.
     */
    public TimeStatisticAdaptor(IAgent agent, String introscopeMetricName)
    {
      fAgent = agent;
      ILongAverageDataAccumulator acc =
        fAgent.IAgent_getDataAccumulatorFactory().
          safeGetLongAverageDataAccumulator(introscopeMetricName);
      fAttribute = acc.IDataAccumulator_getMetric();
      fGatherer = acc.IDataAccumulator_getGatherer();
    }

    /**
     * Example: previous 1000/10, now 1600/13 gives 600 over 3, so 200 is reported. If either
     * difference is negative, the gatherer is reinitialized and the raw current values are used:
     * after 1000/10, a sample of 300/2 reports 150. The non-short-circuit | evaluates both
     * comparisons.
     */
    public void setCurrentValue(long currentTotal, long currentCount)
      throws IncompatibleTypesException
    {
      long totalDifference = currentTotal - fLastTotal;
      long countDifference = currentCount - fLastCount;
      // A negative difference means the counters were reset; start over.
      if (totalDifference < 0 | countDifference < 0) {
        fGatherer.IGatherer_reinitialize();
        totalDifference = currentTotal;
        countDifference = currentCount;
      }

      // The previous values are still updated while the metric is shut off, so the next enabled
      // poll measures only from this point.
      if (fAgent.IAgent_isMetricShutOff(fAttribute)) {
        fLastTotal = currentTotal;
        fLastCount = currentCount;
        return;
      }

      // No new events in the interval gives value 0 with a count of 0.
      long value = (countDifference == 0) ? 0
                                          : (totalDifference / countDifference);
      long now = System.currentTimeMillis();

      // A slice whose start and end are both now, carrying the interval count and the same average
      // in all three value slots.
      LongTimeslicedValue timeslicedValue = new LongTimeslicedValue(
        1026, now, now,
        BlameStackSnapshot.kEmptyBlameStackSnapshot,
        countDifference, false,
        value, value, value
      );
      fGatherer.IGatherer_acceptAggregateTimeslicedValue(timeslicedValue);

      fLastTotal = currentTotal;
      fLastCount = currentCount;
    }
  }

  /**
   * Same delta averaging as TimeStatisticAdaptor, for WpdStat wire data with a double total and an
   * int count. The average is also scaled from microseconds to milliseconds, except for names
   * containing "beanModule.avgDrainSize".
   */
  final static class WpdStatAdaptor
  {
    // Micros per milli.
    private static final long kMicrosecondsPerMillisecond = 1000L;

    // Metric names containing this are not in microseconds.
    private static final String kSpecialCaseWpdStatThatIsNotAResponseTime =
      "beanModule.avgDrainSize";

    private double fLastTotal = 0;
    private int fLastCount = 0;
    private final IGatherer fGatherer;
    private final AgentMetric fAttribute;
    /**
     * Decided once, from the metric name, when the adaptor is created.
     */
    private final boolean fIsInMicroseconds;
    private final IAgent fAgent;

    public WpdStatAdaptor(IAgent agent, String introscopeMetricName)
    {
      fAgent = agent;
      ILongAverageDataAccumulator acc =
        agent.IAgent_getDataAccumulatorFactory().
          safeGetLongAverageDataAccumulator(introscopeMetricName);
      fAttribute = acc.IDataAccumulator_getMetric();
      fGatherer = acc.IDataAccumulator_getGatherer();
      fIsInMicroseconds = (introscopeMetricName.indexOf(
        kSpecialCaseWpdStatThatIsNotAResponseTime) == -1);
    }

    public void setCurrentValue(double currentTotal, int currentCount)
      throws IncompatibleTypesException
    {
      double totalDifference = currentTotal - fLastTotal;
      int countDifference = currentCount - fLastCount;
      // A negative difference means the counters were reset; start over.
      if (totalDifference < 0 | countDifference < 0) {
        fGatherer.IGatherer_reinitialize();
        totalDifference = currentTotal;
        countDifference = currentCount;
      }

      if (fAgent.IAgent_isMetricShutOff(fAttribute)) {
        fLastTotal = currentTotal;
        fLastCount = currentCount;
        return;
      }

      // Truncated to a long before scaling. Example: a 45000.0 total difference over 3 gives
      // 15000, which becomes 15 ms; a 999 µs average becomes 0.
      long value = (countDifference == 0) ? 0
                                          : (long)(totalDifference /
                                                   countDifference);
      if (fIsInMicroseconds) {
        value /= kMicrosecondsPerMillisecond;
      }
      long now = System.currentTimeMillis();

      LongTimeslicedValue timeslicedValue = new LongTimeslicedValue(
        1026, now, now,
        BlameStackSnapshot.kEmptyBlameStackSnapshot,
        countDifference, false,
        value, value, value
      );
      fGatherer.IGatherer_acceptAggregateTimeslicedValue(timeslicedValue);

      // Stored even when nothing was reported, so the next call's difference covers only the new
      // interval.
      fLastTotal = currentTotal;
      fLastCount = currentCount;
    }
  }
}
