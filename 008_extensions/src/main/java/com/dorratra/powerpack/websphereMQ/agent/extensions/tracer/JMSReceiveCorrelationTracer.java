/*
 * Runs when a traced JMS receive call finishes, reads a correlation string from a message property
 * and hands it to CorrelationId. It acts only when TraceProperties allows reading from the MQ
 * header and no incoming caller node id is already cached. The message is the call's return value
 * or, for onMessage, its first argument. Which getter is used depends on the message's class name,
 * checked against two known message classes up to two superclass levels. Those classes use Methods
 * cached in MQClassLoaderUtil; any other class gets a reflective getStringProperty lookup. The
 * static initializer prepares MQClassLoaderUtil and Reflection before any trace runs.
 */
package com.dorratra.powerpack.websphereMQ.agent.extensions.tracer;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.stat.IDataAccumulator;
import com.dorratra.introscope.agent.trace.ASingleMetricTracerFactory;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.ProbeIdentification;
import com.dorratra.introscope.agent.transactiontrace.CorrelationId;
import com.dorratra.powerpack.websphereMQ.agent.extensions.nameformatter.logger.MQPPLog;
import com.dorratra.powerpack.websphereMQ.agent.extensions.nameformatter.utils.MQClassLoaderUtil;
import com.dorratra.powerpack.websphereMQ.agent.extensions.tracer.handshake.Reflection;
import com.dorratra.util.feedback.IModuleFeedbackChannel;
import com.dorratra.util.feedback.Module;
import com.dorratra.util.properties.AttributeListing;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class JMSReceiveCorrelationTracer extends ASingleMetricTracerFactory {

    private IModuleFeedbackChannel fLogger = MQPPLog.getLogger();
    public static final Module kModule = new Module("JMSReceiveCorrelationTracer");

    static {
        // Runs once, when the class is initialized, using the context class loader of whichever
        // thread triggers that initialization.
        ClassLoader classloader = Thread.currentThread().getContextClassLoader();
        MQClassLoaderUtil.initialize(classloader);
        Reflection.initialise(classloader);
    }

    public JMSReceiveCorrelationTracer(IAgent agent, AttributeListing attributes, ProbeIdentification probeIdentification, Object customData) {

        super(agent, attributes, probeIdentification, customData);
        fLogger.debug(kModule, "Inside JMSReceiveCorrelationTracer consutructor");
    }

    /**
     * Returns null for every metric name; this tracer's work is done in ITracer_finishTrace.
     */
    protected IDataAccumulator createDataAccumulator(String metricName) {

        return null;
    }

    /**
     * Does nothing, because a synchronously received message exists only as a return value once
     * the call has finished.
     */
    public void ITracer_startTrace(int traceIndex, InvocationData invocationData) {

    }

    public void ITracer_finishTrace(int traceIndex, InvocationData invocationData) {

        if (TraceProperties.shouldReadFromMQHeader()) {

            // A non-blank incoming node id means correlation is already known for this call, so
            // the message property is not read.
            String incomingCalledByNodeID = this.getComponentTracer().getCrossProcessDataCache().getIncomingCalledByNodeId();
            if (incomingCalledByNodeID == null || incomingCalledByNodeID.trim().length() == 0) {

                String corrString = null;
                // A synchronous receive returns the message; when the return value is null and the
                // probed method is onMessage, the message is taken from argument 0 instead.
                Object message = invocationData.getInvocationReturnValueAsObject();
                if (message == null) {
                    if (invocationData.getProbeInformation().getProbeIdentification().getProbeMethodName().equals("onMessage"))
                        message = invocationData.getInvocationParameterAsObject(0);
                }

                if (message != null) {

                    // Get class names of the message and its superclasses
                    Class messageClass = message.getClass();
                    String messageClassName = messageClass.getName();
                    // A missing superclass level yields an empty name, which matches nothing below.
                    Class messageSuperClass = messageClass.getSuperclass();
                    Class messageSuper2Class = messageSuperClass == null ? null : messageSuperClass.getSuperclass();
                    String messageSuperClassName = messageSuperClass == null ? "" : messageSuperClass.getName();
                    String messageSuper2ClassName = messageSuper2Class == null ? "" : messageSuper2Class.getName();
                    fLogger.debug(kModule, "JMS Message Object Class " + messageClass.getName());

                    try {
                        // Example: for a subclass of com.ibm.jms.JMSMessage, the first-level
                        // superclass name matches, so the cached JMSMessage getter is used.
                        if (messageClassName.equals("com.ibm.jms.JMSMessage") || messageSuperClassName.equals("com.ibm.jms.JMSMessage") || messageSuper2ClassName.equals("com.ibm.jms.JMSMessage")) {

                            // Uses the Method cached by MQClassLoaderUtil, so no lookup is needed
                            // per call.
                            corrString = (String) MQClassLoaderUtil.mJMSMessage_getStringProperty.invoke(message, "CorIDForSOAPInvocation");
                        }
                        else {

                            if (messageClassName.equals("com.ibm.msg.client.jms.internal.JmsMessageImpl") || messageSuperClassName.equals("com.ibm.msg.client.jms.internal.JmsMessageImpl") || messageSuper2ClassName.equals("com.ibm.msg.client.jms.internal.JmsMessageImpl")) {

                                corrString = (String) MQClassLoaderUtil.mJmsMessageImpl_getStringProperty.invoke(message, "CorIDForSOAPInvocation");
                            }
                            else {
                                // Other message types: look the property getter up reflectively
                                Method m = messageClass.getMethod("getStringProperty", new Class[] { String.class });
                                corrString = (String) m.invoke(message, "CorIDForSOAPInvocation");
                            }
                        }
                    }
                    catch (InvocationTargetException e) {

                        fLogger.debug(kModule, "No correaltion property is set up in the message" + e.getMessage());
                    }
                    catch (Exception e) {

                        fLogger.debug(kModule, "Cannot get the correlation property " + e.getMessage(), e);
                    }

                    try {

                        // A null or blank string calls the no-argument CorrelationId constructor;
                        // otherwise the string is passed with true. The created object is not
                        // kept, so only the constructor's own effects remain.
                        if (corrString == null || corrString.trim().length() == 0) {

                            fLogger.debug(kModule, "No correlation id in JMS Message");
                            new CorrelationId();
                        }
                        else
                            new CorrelationId(corrString, true);
                    }
                    catch (Exception e) {

                        fLogger.warn(kModule, "Exception while setting CorrelationString " + e.getMessage(), e);
                        fLogger.debug(kModule, e.getMessage(), e);
                    }
                    fLogger.debug(kModule, "JMS Receive CorrelationString = " + corrString);
                }
            }
            else
                fLogger.debug(kModule, "Existing Incoming NodeID = " + incomingCalledByNodeID);
        }
    }
}
