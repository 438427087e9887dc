/*
 * Runs before a traced JMS send and writes the outgoing correlation id into the message's
 * CorIDForSOAPInvocation string property, the property JMSReceiveCorrelationTracer reads on
 * receipt. It acts only when TraceProperties allows inserting into the MQ header. The message is
 * located from the parameter count. For the two known message classes, a propertiesReadOnly field
 * is read first and cleared if set, then the cached setter is invoked; other classes get a
 * reflective setStringProperty lookup. After an access, security or invocation failure, a static
 * flag is set. From then on, every instance skips messages whose properties are read-only.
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
import java.lang.reflect.Method;

public class JMSSendCorrelationTracer extends ASingleMetricTracerFactory {

    private IModuleFeedbackChannel fLogger = MQPPLog.getLogger();

    /**
     * Shared by all instances; only the three catch blocks in ITracer_startTrace change it, always
     * to true, and nothing here sets it back.
     */
    private static boolean javaSecurityEnabled = false;

    public static final Module kModule = new Module("JMSSendCorrelationTracer");

    static {
        ClassLoader classloader = Thread.currentThread().getContextClassLoader();
        MQClassLoaderUtil.initialize(classloader);
        Reflection.initialise(classloader);
    }

    public JMSSendCorrelationTracer(IAgent agent, AttributeListing attributes, ProbeIdentification probeIdentification, Object customData) {

        super(agent, attributes, probeIdentification, customData);
        fLogger.debug(kModule, "Inside JMSSendCorrelationTracer consutructor");
    }

    protected IDataAccumulator createDataAccumulator(String metricName) {

        return null;
    }

    public void ITracer_startTrace(int traceIndex, InvocationData invocationData) {

        if (TraceProperties.shouldInsertIntoMQHeader()) {
            fLogger.debug(kModule, "Invocation Object: " + invocationData.getInvocationObject());

            // Find the message in which correlation property needs to be set
            Object message = null;
            // The parameter count picks the message argument, matching the JMS send overloads.
            // With 1 or 4 parameters it is the first, as in send(Message) or send(Message, int,
            // int, long). With 2 or 5 it is the second, after a Destination. Any other count
            // leaves message null, and nothing is written.
            int pCount = invocationData.getInvocationParameterCount();

            if (pCount == 1 || pCount == 4)
                message = invocationData.getInvocationParameterAsObject(0);
            else if (pCount == 2 || pCount == 5)
                message = invocationData.getInvocationParameterAsObject(1);

            if (message != null) {

                // Get class names of the message and its superclasses
                String corrString = new CorrelationId().getOutgoingCorrelationIdStrippedForHeader();
                Class messageClass = message.getClass();
                String messageClassName = messageClass.getName();
                Class messageSuperClass = messageClass.getSuperclass();
                String messageSuperClassName = messageSuperClass != null ? messageSuperClass.getName() : "";
                // Looks two superclass levels up; a missing level gives an empty name.
                Class messageSuper2Class = messageSuperClass != null ? messageSuperClass.getSuperclass() : null;
                String messageSuper2ClassName = messageSuper2Class != null ? messageSuper2Class.getName() : "";

                try {

                    // ropr starts false; if reading the field fails, the inner catch keeps false
                    // and the setter is still attempted.
                    boolean ropr = false;
                    Object msgdel = null;
                    try {

                        if (messageClassName.equals("com.ibm.jms.JMSMessage") || messageSuperClassName.equals("com.ibm.jms.JMSMessage") || messageSuper2ClassName.equals("com.ibm.jms.JMSMessage")) {

                            // With MQ v7 present, the flag is read from the delegate held in
                            // JMSMessage; a null delegate leaves ropr false.
                            if (MonitoredClassFactory.mqV7AppearsToBePresent()) {

                                msgdel = MQClassLoaderUtil.fJMSMessage_delegateMsg.get(message);

                                if (msgdel != null)
                                    ropr = MQClassLoaderUtil.fJmsMessageImpl_propertiesReadOnly.getBoolean(msgdel);
                            }
                            else
                                ropr = MQClassLoaderUtil.fJMSMessage_propertiesReadOnly.getBoolean(message);
                        }
                        else if (messageClassName.equals("com.ibm.msg.client.jms.internal.JmsMessageImpl") || messageSuperClassName.equals("com.ibm.msg.client.jms.internal.JmsMessageImpl") || messageSuper2ClassName.equals("com.ibm.msg.client.jms.internal.JmsMessageImpl"))
                            ropr = MQClassLoaderUtil.fJmsMessageImpl_propertiesReadOnly.getBoolean(message);
                    }
                    catch (Exception e) {

                        fLogger.debug(kModule, "Keeping default value for propertiesReadOnly field due to " + e.getMessage());
                    }

                    // Read-only properties are made writable first, unless field access was denied earlier
                    if (!(ropr && JMSSendCorrelationTracer.javaSecurityEnabled)) {

                        if (messageClassName.equals("com.ibm.jms.JMSMessage") || messageSuperClassName.equals("com.ibm.jms.JMSMessage") || messageSuper2ClassName.equals("com.ibm.jms.JMSMessage")) {

                            if (ropr) {

                                // The field is cleared on the same object it was read from: the
                                // delegate when one exists, otherwise the message.
                                if (msgdel != null)
                                    MQClassLoaderUtil.fJmsMessageImpl_propertiesReadOnly.setBoolean(msgdel, false);
                                else
                                    MQClassLoaderUtil.fJMSMessage_propertiesReadOnly.setBoolean(message, false);
                            }

                            MQClassLoaderUtil.mJMSMessage_setStringProperty.invoke(message, "CorIDForSOAPInvocation", corrString);
                        }
                        else {

                            if (messageClassName.equals("com.ibm.msg.client.jms.internal.JmsMessageImpl") || messageSuperClassName.equals("com.ibm.msg.client.jms.internal.JmsMessageImpl") || messageSuper2ClassName.equals("com.ibm.msg.client.jms.internal.JmsMessageImpl")) {
                                if (ropr)
                                    MQClassLoaderUtil.fJmsMessageImpl_propertiesReadOnly.setBoolean(message, false);

                                MQClassLoaderUtil.mJmsMessageImpl_setStringProperty.invoke(message, "CorIDForSOAPInvocation", corrString);
                            }
                            else {
                                // Other message types: look the property setter up reflectively
                                Method m = messageClass.getMethod("setStringProperty", new Class[] { String.class, String.class });
                                m.invoke(message, "CorIDForSOAPInvocation", corrString);
                            }
                        }
                    }
                }
                catch (IllegalAccessException e) {

                    JMSSendCorrelationTracer.javaSecurityEnabled = true;
                    fLogger.debug(kModule, "IllegalAccessException: Java Security might be set to TRUE. " + e.getMessage());
                }
                catch (SecurityException e) {

                    JMSSendCorrelationTracer.javaSecurityEnabled = true;
                    fLogger.debug(kModule, "SecurityException: Java Security might be set to TRUE. " + e.getMessage());
                }
                catch (InvocationTargetException e) {

                    JMSSendCorrelationTracer.javaSecurityEnabled = true;
                    fLogger.debug(kModule, "InvocationTargetException: Java Security might be set to TRUE. " + e.getMessage());
                }
                catch (Exception e) {
                    fLogger.debug(kModule, "Exception while setting Correaltion Property " + e.getMessage(), e);
                }

                fLogger.debug(kModule, "JMS Send CorrelationString = " + corrString);
            }
        }

    }

    /**
     * Does nothing, because the property has to be on the message before the send executes.
     */
    public void ITracer_finishTrace(int traceIndex, InvocationData invocationData) {

    }
}
