/*
 * On finish of an MQ get call, reads the CorIDForSOAPInvocation property from the received
 * message, removes it, and constructs an incoming CorrelationId from it. The static initializer
 * binds the reflection helpers to the context class loader before any instance exists, because
 * both the property read and the delete go through reflected MQClassLoaderUtil methods. The work
 * only runs when reading from the MQ header is enabled, no MQ V6 classes are detected, and the
 * cross-process cache has no incoming caller node id yet; the start hook does nothing.
 */
package com.dorratra.powerpack.websphereMQ.agent.extensions.tracer;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.stat.IDataAccumulator;
import com.dorratra.introscope.agent.trace.ASingleMetricTracerFactory;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.ProbeIdentification;
import com.dorratra.introscope.agent.transactiontrace.CorrelationId;
import com.dorratra.powerpack.websphereMQ.agent.extensions.nameformatter.MonitoredClasses.MonitoredClassFactory;
import com.dorratra.powerpack.websphereMQ.agent.extensions.nameformatter.logger.MQPPLog;
import com.dorratra.powerpack.websphereMQ.agent.extensions.nameformatter.utils.MQClassLoaderUtil;
import com.dorratra.powerpack.websphereMQ.agent.extensions.tracer.handshake.Reflection;
import com.dorratra.util.feedback.IModuleFeedbackChannel;
import com.dorratra.util.feedback.Module;
import com.dorratra.util.properties.AttributeListing;

import java.lang.reflect.InvocationTargetException;

/**
 * This class is responsible for fetching the correlating information from the
 * incoming MQ message and setting it as an incoming correlation id.
 */

public class MQGetCorrelationTracer extends ASingleMetricTracerFactory{
	private IModuleFeedbackChannel fLogger = MQPPLog.getLogger();
	public static final Module kModule = new Module("MQGetCorrelationTracer");
	
	static{
		// This uses the context class loader of the thread that first loads this class, so the MQ
		// classes are looked up through that loader.
		ClassLoader classloader = Thread.currentThread().getContextClassLoader();
		MQClassLoaderUtil.initialize(classloader);
	    Reflection.initialise(classloader);
	}
	
	public MQGetCorrelationTracer(IAgent agent,AttributeListing attributeListing,
								 ProbeIdentification probeIdentification,
								 Object sample){
		super(agent,attributeListing,probeIdentification, sample);
		fLogger.debug(kModule, "Inside MQGetCorrelationTracer consutructor");
	}
	

	@Override
	protected IDataAccumulator createDataAccumulator(String arg0) {
		// No metric is recorded by this tracer, so no accumulator is created.
		return null;
	}

	/* (non-Javadoc)
	 * @see com.dorratra.introscope.agent.trace.ITracer#ITracer_startTrace(int, com.dorratra.introscope.agent.trace.InvocationData)
	 */
	@Override
	public void ITracer_startTrace(int baseTraceId, InvocationData invocationData) {

	}

	/* (non-Javadoc)
	 * @see com.dorratra.introscope.agent.trace.ITracer#ITracer_finishTrace(int, com.dorratra.introscope.agent.trace.InvocationData)
	 */
	@Override
	public void ITracer_finishTrace(int baseTraceId, InvocationData invocationData) 
	{
		if(TraceProperties.shouldReadFromMQHeader())
		{
			if(MonitoredClassFactory.mqV6AppearsToBePresent())
			{
				// With MQ V6 present, the method returns here without reading or deleting
				// anything.
				return;
			}

			String incomingNodeID = this.getComponentTracer().
			getCrossProcessDataCache().getIncomingCalledByNodeId();

			// If an incoming node id is already cached, correlation is treated as done, and the
			// message is neither read nor stripped of its property.
			if (incomingNodeID != null && incomingNodeID.trim().length() != 0)
			{
				fLogger.debug(kModule, "Existing Incoming NodeID = " + incomingNodeID );
			}
			else
			{
				// The code assumes the message is parameter 0 and the get-message options are
				// parameter 1 of the traced call.
				Object messageObject = invocationData.getInvocationParameterAsObject(0);
				Object mqGetMessageOptions = invocationData.getInvocationParameterAsObject(1);
				
				if (messageObject != null)
				{
					String correlationString = null;
					Class invocationObjectClass = messageObject.getClass();
					fLogger.debug(kModule, "MQ Message Object Class " + invocationObjectClass.getName());
					try
					{
						// The RFH2 path is taken only when the class name matches exactly and the
						// get options force properties into the RFH2 header; every other message
						// type goes through the generic string-property getter.
						if (invocationObjectClass.getName().equals("com.ibm.mq.soap.transport.jms.RFH2Message") 
								&& MQTransactionTracerUtil.isGMOSetToForcePropsInRFH2(mqGetMessageOptions) )
						{
							correlationString = 
								MQTransactionTracerUtil.getRFH2MessageCorrelationProperty(messageObject);
						}
						else
						{
							correlationString = 
								(String)MQClassLoaderUtil.mMQMessage_getStringProperty.invoke
								(messageObject, new Object[] {"CorIDForSOAPInvocation"});
						}
					}
					catch (InvocationTargetException e)
					{
						// An InvocationTargetException means the reflected getter itself threw,
						// which is logged as the property being absent.
						fLogger.debug(kModule, "No correaltion property is set up in the message " + e.getMessage());
					}
					catch (Exception e)
					{
						fLogger.debug(kModule, "Cannot get and delete the Correaltion Property " + e.getMessage(), e);
					}
					finally
					{
						// The finally block removes the property on every path, even when the read
						// failed, and ignores any error from the delete.
						try 
						{
							MQClassLoaderUtil.mMQMessage_deleteProperty.invoke
							(messageObject, new Object[] {"CorIDForSOAPInvocation"});
						} 
						catch (Exception e) {}		
					}
					
					try
					{						
						// A null or blank string leads to the no-argument constructor. Either
						// result is constructed but not assigned, so its effect comes only from
						// the constructor.
						if(correlationString == null || correlationString.trim().length() == 0)
						{
							fLogger.debug(kModule, "No correlation id in MQ Message");
							new CorrelationId();
						}
						else
						{
							// set a new correlationId with isIncoming as true
							new CorrelationId(correlationString,true);
						}
					}
					catch (Exception e)
					{
						fLogger.warn(kModule, "Exception while setting CorrelationString " + e.getMessage(), e);
						fLogger.debug(kModule, e.getMessage(), e);
					}
					
					// Logs null when no correlation string was found or the read failed.
					fLogger.debug(kModule, "MQ Get CorrelationString = " + correlationString);
				}
			}
		}
	}
}
