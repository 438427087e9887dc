package com.dorratra.powerpack.websphereMQ.agent.extensions.tracer;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.stat.IDataAccumulator;
import com.dorratra.introscope.agent.trace.ASingleMetricTracerFactory;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.ProbeIdentification;
import com.dorratra.powerpack.websphereMQ.agent.extensions.nameformatter.logger.MQPPLog;
import com.dorratra.powerpack.websphereMQ.agent.extensions.nameformatter.utils.QueueRepository;
import com.dorratra.util.feedback.IModuleFeedbackChannel;
import com.dorratra.util.feedback.Module;
import com.dorratra.util.properties.AttributeListing;

/**
 * This tracer will capture dynamic queue information and store it in cache
 */
public class QueueVOCacheTracer extends ASingleMetricTracerFactory {

	// Get the module feedback channell
	private IModuleFeedbackChannel fLogger = MQPPLog.getLogger();
	public static final Module kModule = new Module("QueueVOCacheTracer");

	/**
	 * Constructor
	 * 
	 * @param agent
	 *            Agent instance
	 * @param attributes
	 *            Probe attributes
	 * @param identification
	 *            Probe identification
	 * @param sampleTracedObject
	 *            Sample object
	 */
	public QueueVOCacheTracer(IAgent agent, AttributeListing attributes, ProbeIdentification identification, Object sampleTracedObject) {
		super(agent, attributes, identification, sampleTracedObject);
		fLogger.debug(kModule, "Inside QueueVOCacheTracer consutructor");
	}

	/*
	 * (non-Javadoc)
	 * @see com.dorratra.introscope.agent.trace.ASingleMetricTracerFactory#createDataAccumulator(java.lang.String)
	 */
	protected IDataAccumulator createDataAccumulator(String formattedMetricName) {
		return null;
	}

	/*
	 * (non-Javadoc)
	 * @see com.dorratra.introscope.agent.trace.ASingleMetricTracerFactory#startTrace(int, com.dorratra.introscope.agent.trace.InvocationData)
	 */
	public void ITracer_startTrace(int id, InvocationData InvocationData) {
		// Nothing to do
	}

	/**
	 * Override to return the component name as per user requirement
	 */
	protected String getComonentName(InvocationData data) {
		// Returns the parameter-formatted name as the component name, so the name follows each
		// invocation's parameters.
		String lFinalMetricPath = formatParameterizedName(data);
		return lFinalMetricPath;
	}

	/*
	 * (non-Javadoc)
	 * @see com.dorratra.introscope.agent.trace.ASingleMetricTracerFactory#finishTrace(int, com.dorratra.introscope.agent.trace.InvocationData)
	 */
	public void ITracer_finishTrace(int id, InvocationData InvocationData) {
		try {
			// A null invocation object, as for a static call, throws here and is caught below;
			// that invocation is then skipped.
			Object obect = InvocationData.getInvocationObject();
			String className = obect.getClass().getName();
			fLogger.debug(kModule, "Invocation object class name: " + className);
			
			// Matching by class name avoids a compile-time dependency on the MQ client classes;
			// only these three queue manager implementations are handled.
			if (className.equals("com.ibm.mq.MQQueueManager") || className.equals("com.ibm.mq.MQSPIQueueManager")
				|| className.equals("com.ibm.msg.client.wmq.v6.base.internal.MQQueueManager")) {					

				// Index 3 is read only after checking for more than three parameters, so overloads
				// with fewer arguments are ignored.
				if ((InvocationData.getInvocationParameterCount() > 3)) {
					// Parameter 3 holds the dynamic queue name
					Object object1 = InvocationData.getInvocationParameterAsObject(3);
					// A null or blank dynamic queue name means nothing is worth caching, so the
					// invocation is skipped.
					if (object1 == null || object1.toString().trim().length() == 0) {
						return;						
					}
					fLogger.debug(kModule, "Storing information for dynamic in QueueVO");
					// The true flag marks the stored entry as a dynamic queue.
					QueueRepository.addQueueVO(InvocationData, true);
				} 
			}
		} catch (Exception e) {
			// Every failure is only logged at debug level so tracing never breaks the traced MQ
			// call.
			fLogger.debug(kModule, e.getMessage(), e);
		}
	}
}
