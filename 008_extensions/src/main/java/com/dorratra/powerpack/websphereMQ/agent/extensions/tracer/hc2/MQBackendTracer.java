/*
 * Extends the backend tracer so that each traced backend call attaches extra metrics to the
 * transaction element the parent class returns. On trace start it always adds timer and
 * per-interval metrics, plus stalls, concurrent-invocation and errors metrics when standard blame
 * metrics are forced. These are keyed by the component name with its last "|" segment removed.
 * Only when the computeaggregatedmetrics parameter is true does it add a second set keyed by the
 * shorter prefix ending before the first "|" at or after index 10. On trace end it adds stalls
 * metrics again, for the full key and, if a previous blame point exists, for the caller-prefixed
 * aggregated name.
 */
package com.dorratra.powerpack.websphereMQ.agent.extensions.tracer.hc2;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.trace.IStackElement;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.ProbeIdentification;
import com.dorratra.introscope.agent.trace.cas.AAgentMetricArray;
import com.dorratra.introscope.agent.trace.cas.IBlameTransactionElement;
import com.dorratra.introscope.agent.trace.cas.IRepository;
import com.dorratra.introscope.agent.trace.cas.ITransactionElement;
import com.dorratra.introscope.agent.trace.hc2.BackendTracer;
import com.dorratra.introscope.agent.trace.hc2.WilyTransactionElement;
import com.dorratra.introscope.agent.trace.hc2.WilyTransactionStructure;
import com.dorratra.introscope.spec.metric.AgentMetric;
import com.dorratra.util.properties.AttributeListing;

import java.util.ArrayList;
import java.util.List;

public class MQBackendTracer extends BackendTracer {

    private static final String kShouldComputeAggregatedMetricsKey = "computeaggregatedmetrics";

    /**
     * Read once in the constructor from the tracer parameters, defaulting to false, and checked
     * only by createBackendAggregatedMetrics.
     */
    private final boolean fShouldComputeAggregatedMetrics;

    public MQBackendTracer(IAgent agent, AttributeListing parameters, ProbeIdentification probe, Object sampleTracedObject) {
        super(agent, parameters, probe, sampleTracedObject);
        fShouldComputeAggregatedMetrics = calculateBooleanParameter(kShouldComputeAggregatedMetricsKey, false);
    }

    @Override
    public ITransactionElement getElementOnStartTrace(Object invocationTracedObject, int tracerIndex, IStackElement data, ITransactionElement parent) {
        InvocationData invocationData = (InvocationData) data;
        // The parent result is cast to WilyTransactionElement because metrics are attached through
        // its addMetric and repository accessors.
        WilyTransactionElement fastestChild = (WilyTransactionElement) super.getElementOnStartTrace(invocationTracedObject, tracerIndex, invocationData, parent);
        // Full metrics are always created and aggregated ones only when enabled, so one element
        // can carry two sets of metrics built from the same component name.
        createBackendFullMetrics(tracerIndex, invocationData, fastestChild);
        createBackendAggregatedMetrics(tracerIndex, invocationData, fastestChild);
        return fastestChild;
    }

    /**
     * Names each metric with the prefix derived from the caller blame point plus the aggregated
     * component name, attaches it to the matching repository of the element, and collects the
     * first wrapper of each array into one group.
     */
    protected void createCalledMetrics(int tracerIndex, InvocationData invocationData, WilyTransactionElement fastestChild, IBlameTransactionElement before) {
        String fullComponentName = invocationData.getComponentNameAt(tracerIndex);
        // The component name must contain a "|" at index 10 or later; for "Backends|Queue01|QM|Q"
        // the search starts at index 10, finds "|" at 16 and yields "Backends|Queue01".
        String aggregatedComponentName = fullComponentName.substring(0, fullComponentName.indexOf("|", 10));

        String prefix = getCalledPrefix(before);
        List metricsForGrouping = new ArrayList();

        AgentMetric[] metricWrappers = createTimerMetric(prefix + getTimerMetricName(aggregatedComponentName));
        fastestChild.addMetric(metricWrappers, fastestChild.getTimerRepository());
        metricsForGrouping.add(metricWrappers[0]);

        metricWrappers = createPerIntervalMetric(prefix + getPerIntervalMetricName(aggregatedComponentName));
        fastestChild.addMetric(metricWrappers, fastestChild.getPerIntervalRepository());
        metricsForGrouping.add(metricWrappers[0]);

        if (shouldForceStandardBlameMetrics()) {
            metricWrappers = createStallsMetric(prefix + getStallsMetricName(aggregatedComponentName));
            fastestChild.addMetric(metricWrappers, fastestChild.getStallsRepository());
            metricsForGrouping.add(metricWrappers[0]);

            metricWrappers = createErrorsMetric(prefix + getErrorsMetricName(aggregatedComponentName));
            fastestChild.addMetric(metricWrappers, fastestChild.getErrorsRepository());
            metricsForGrouping.add(metricWrappers[0]);
        }
        // The group is registered under the bare prefix, so its members are the two or four
        // metrics collected above.
        getAgent().IAgent_getMetricRecordingAdministrator().addMetricGroup((prefix), metricsForGrouping);
    }

    /**
     * Creates the same metric families with the Btc variants and no caller prefix; the
     * concurrent-invocation metric goes into a shared repository rather than one of the element's
     * own.
     */
    private void createAdditionalMetricsWithSharedRepository(int tracerIndex, InvocationData invocationData, String backendKey, WilyTransactionElement fastestChild) {
        AgentMetric[] metricWrappers = createTimerMetricBtc(getTimerMetricName(backendKey));
        fastestChild.addMetric(metricWrappers, fastestChild.getTimerRepository());

        metricWrappers = createPerIntervalMetricBtc(getPerIntervalMetricName(backendKey));
        fastestChild.addMetric(metricWrappers, fastestChild.getPerIntervalRepository());

        if (shouldForceStandardBlameMetrics()) {
            metricWrappers = createStallsMetricBtc(getStallsMetricName(backendKey));
            fastestChild.addMetric(metricWrappers, fastestChild.getStallsRepository());

            metricWrappers = createConcurrentInvocationMetric(getConcurrentInvocationMetricName(backendKey));
            IRepository sharedRepository = getSharedRepositoryNoSharedStructure(false);
            // The repository returned here, not the one passed in, is handed to the element, so
            // the reassignment is needed for the element to track the registered instance.
            sharedRepository = WilyTransactionStructure.putIntoGlobalGathererIfAbsent(new AAgentMetricArray(metricWrappers), sharedRepository);
            fastestChild.addConcurrentInvocation(sharedRepository);

            metricWrappers = createErrorsMetricBtc(getErrorsMetricName(backendKey));
            fastestChild.addMetric(metricWrappers, fastestChild.getErrorsRepository());
        }
    }

    protected void createBackendFullMetrics(int tracerIndex, InvocationData invocationData, WilyTransactionElement fastestChild) {
        String fullComponentName = invocationData.getComponentNameAt(tracerIndex);
        // Drops the last segment; for "Backends|Queue01|QM|Q" the last "|" is at index 19, giving
        // "Backends|Queue01|QM". A name without any "|" makes substring throw.
        String backendKey = fullComponentName.substring(0, fullComponentName.lastIndexOf("|"));

        createAdditionalMetricsWithSharedRepository(tracerIndex, invocationData, backendKey, fastestChild);
    }

    protected void createBackendAggregatedMetrics(int tracerIndex, InvocationData invocationData, WilyTransactionElement fastestChild) {
        if (fShouldComputeAggregatedMetrics) {
            String fullComponentName = invocationData.getComponentNameAt(tracerIndex);
            // Same cut as the called metrics, so "Backends|Queue01|QM|Q" gives "Backends|Queue01".
            String backendKey = fullComponentName.substring(0, fullComponentName.indexOf("|", 10));

            createAdditionalMetricsWithSharedRepository(tracerIndex, invocationData, backendKey, fastestChild);
        }
    }

    @Override
    public ITransactionElement getElementOnEndTrace(Object invocationTracedObject, int tracerIndex, IStackElement data, ITransactionElement parent) {
        InvocationData invocationData = (InvocationData) data;
        WilyTransactionElement fastestChild = (WilyTransactionElement) super.getElementOnEndTrace(invocationTracedObject, tracerIndex, invocationData, parent);
        // The start cursor stored for this tracer index gives the blame point that preceded this
        // call; that point may be null.
        IBlameTransactionElement startCursor = (IBlameTransactionElement) invocationData.getStartCursorAt(tracerIndex);
        IBlameTransactionElement before = startCursor.getPreviousBlamePoint();

        String fullComponentName = invocationData.getComponentNameAt(tracerIndex);

        // Stalls metrics are added again at end of trace, keyed by the full backend key as at
        // start.
        if (shouldForceStandardBlameMetrics()) {
            String backendKey = fullComponentName.substring(0, fullComponentName.lastIndexOf("|"));
            AgentMetric[] metricWrappers = createStallsMetric(getStallsMetricName(backendKey));
            fastestChild.addMetric(metricWrappers, fastestChild.getStallsRepository());

            // With no previous blame point there is no caller prefix, so only the backend-level
            // stalls metric is added.
            if (before != null) {
                String aggregatedComponentName = fullComponentName.substring(0, fullComponentName.indexOf("|", 10));
                String prefix = getCalledPrefix(before);
                metricWrappers = createStallsMetric(prefix + getStallsMetricName(aggregatedComponentName));
                fastestChild.addMetric(metricWrappers, fastestChild.getStallsRepository());
            }
        }
        return fastestChild;
    }
}
