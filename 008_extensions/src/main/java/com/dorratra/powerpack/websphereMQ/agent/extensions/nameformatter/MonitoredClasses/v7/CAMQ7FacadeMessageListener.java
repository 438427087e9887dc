/*
 * Resolves the host name, queue manager name and destination name for a traced call on an IBM MQ
 * JMS facade message listener. It does this by reading private fields of the MQ client classes
 * through reflection. Each method takes the listener from the invocation data and steps through
 * this$0 to the enclosing session or consumer, then reads connection properties or the destination
 * from there. Field handles are looked up once and cached in static fields that every method
 * shares. When a field is absent, each method falls back to the session of the message passed as
 * the first argument. Failures are logged rather than thrown, and each method returns whatever its
 * result field then holds.
 */
package com.dorratra.powerpack.websphereMQ.agent.extensions.nameformatter.MonitoredClasses.v7;

import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.powerpack.websphereMQ.agent.extensions.nameformatter.MonitoredClasses.PlaceHolder;
import com.dorratra.powerpack.websphereMQ.agent.extensions.nameformatter.logger.MQPPLog;
import com.dorratra.powerpack.websphereMQ.agent.extensions.nameformatter.utils.CAMQUtils;
import com.dorratra.powerpack.websphereMQ.agent.extensions.nameformatter.utils.CAQueueUtils;
import com.dorratra.powerpack.websphereMQ.agent.extensions.tracer.MQTransactionTracerUtil;
import com.dorratra.powerpack.websphereMQ.agent.extensions.tracer.TraceProperties;

import java.lang.reflect.Field;
import java.util.Hashtable;

/**
 * Overrides three naming methods of PlaceHolder for the two FacadeMessageListener inner classes,
 * MQSession's and MQMessageConsumer's, and declares no per-instance fields of its own.
 */
public class CAMQ7FacadeMessageListener extends PlaceHolder {
    /**
     * Static reflection caches, filled lazily on first use and shared by every instance and all
     * three methods; volatile so that a handle set by one thread is visible to others. The two
     * outer-field caches are kept apart because each inner listener class has its own this$0
     * field.
     */
    private static volatile Field sessionListenerOuterField = null;
    private static volatile Field consumerListenerOuterField = null;
    private static volatile Field sessionListenerField = null;
    private static volatile Field commonConsumerField = null;
    private static volatile Field jmsQueueReceiverQueueField = null;
    private static volatile Field jmsTopicSubscriberTopicField = null;
    private static volatile Field jmsMessageConsumerDestinationField = null;
    /**
     * Resolved from the class of the first non-endpoint listener wrapper seen, then reused for
     * later wrappers.
     */
    private static volatile Field jmsDestField = null;

    @Override
    public String getHostName(InvocationData invocationdata) {
        // The invocation object must not be null: getClass runs before the try block, so a null
        // here is not caught by this method.
        Object mqFacadeListnerObject = invocationdata.getInvocationObject();
        Class mqFacadeListnerClass = mqFacadeListnerObject.getClass();
        MQPPLog.getLogger().debug(MQPPLog.getModule(), "CAMQ7FacadeMessageListener:getHostName:mqFacadeListnerClass " + mqFacadeListnerClass.getName());
        try {
            Object mqJMSObject = null;
            try {
                // The two facade listener classes are told apart by exact class name. If neither
                // matches, mqJMSObject stays null and the property lookup receives null.
                if (mqFacadeListnerClass.getName().equals("com.ibm.mq.jms.MQSession$FacadeMessageListener")) {
                    // Check-then-set caching: concurrent first calls may both resolve the field,
                    // and the last write wins.
                    if (CAMQ7FacadeMessageListener.sessionListenerOuterField == null) {
                        CAMQ7FacadeMessageListener.sessionListenerOuterField = mqFacadeListnerClass.getDeclaredField("this$0");
                        CAMQ7FacadeMessageListener.sessionListenerOuterField.setAccessible(true);
                    }
                    mqJMSObject = CAMQ7FacadeMessageListener.sessionListenerOuterField.get(mqFacadeListnerObject);
                } else if (mqFacadeListnerClass.getName().equals("com.ibm.mq.jms.MQMessageConsumer$FacadeMessageListener")) {
                    if (CAMQ7FacadeMessageListener.consumerListenerOuterField == null) {
                        CAMQ7FacadeMessageListener.consumerListenerOuterField = mqFacadeListnerClass.getDeclaredField("this$0");
                        CAMQ7FacadeMessageListener.consumerListenerOuterField.setAccessible(true);
                    }
                    mqJMSObject = CAMQ7FacadeMessageListener.consumerListenerOuterField.get(mqFacadeListnerObject);
                }
                // The connection property is read from the enclosing JMS object under its XMS
                // property key.
                hostname = CAMQUtils.getJMSObjectProperty(mqJMSObject, "XMSC_WMQ_HOST_NAME");
            } catch (final NoSuchFieldException nsfException) {
                final Object messageObject = invocationdata.getInvocationParameterAsObject(0);
                final Object sessionObject = CAMQUtils.getMessageSessionObject(messageObject);
                if (sessionObject != null) {
                    hostname = CAMQUtils.getJMSObjectProperty(sessionObject, "XMSC_WMQ_HOST_NAME");
                    if (hostname == null || hostname.equals("")) {
                        throw nsfException;
                    }
                }
            }
            // An empty host name becomes localhost only when the connection-mode property equals
            // "0". On the fallback path mqJMSObject is still null when this check runs.
            if ((hostname == null || hostname.equals(""))
                    && CAMQUtils.getJMSObjectProperty(mqJMSObject, "XMSC_WMQ_CONNECTION_MODE").equals("0")) {
                hostname = "localhost";
            }
        } catch (final Exception e) {
            // The warning carries only the message, with the stack trace logged at debug level.
            // The return below may be a value left over from an earlier call if nothing was
            // assigned this time.
            MQPPLog.getLogger().warn(MQPPLog.getModule(),
                    "CAMQ7FacadeMessageListener:getHostName:Exception: " + e.getMessage());
            MQPPLog.getLogger().debug(e);
        }
        MQPPLog.getLogger().debug(MQPPLog.getModule(), "CAMQ7FacadeMessageListener:getHostName:Host Name: " + hostname);
        return hostname;
    }

    @Override
    public String getQueueManagerName(InvocationData invocationdata) {
        Object mqFacadeListnerObject = invocationdata.getInvocationObject();
        Class mqFacadeListnerClass = mqFacadeListnerObject.getClass();
        MQPPLog.getLogger().debug(MQPPLog.getModule(), "CAMQ7FacadeMessageListener:getQueueManagerName:mqFacadeListnerClass "
                + mqFacadeListnerClass.getName());
        try {
            Object mqJMSObject = null;
            try {
                if (mqFacadeListnerClass.getName().equals("com.ibm.mq.jms.MQSession$FacadeMessageListener")) {
                    if (CAMQ7FacadeMessageListener.sessionListenerOuterField == null) {
                        CAMQ7FacadeMessageListener.sessionListenerOuterField = mqFacadeListnerClass.getDeclaredField("this$0");
                        CAMQ7FacadeMessageListener.sessionListenerOuterField.setAccessible(true);
                    }
                    mqJMSObject = CAMQ7FacadeMessageListener.sessionListenerOuterField.get(mqFacadeListnerObject);
                } else if (mqFacadeListnerClass.getName().equals("com.ibm.mq.jms.MQMessageConsumer$FacadeMessageListener")) {
                    if (CAMQ7FacadeMessageListener.consumerListenerOuterField == null) {
                        CAMQ7FacadeMessageListener.consumerListenerOuterField = mqFacadeListnerClass.getDeclaredField("this$0");
                        CAMQ7FacadeMessageListener.consumerListenerOuterField.setAccessible(true);
                    }
                    mqJMSObject = CAMQ7FacadeMessageListener.consumerListenerOuterField.get(mqFacadeListnerObject);
                }
                qmname = CAMQUtils.getJMSObjectProperty(mqJMSObject, "XMSC_WMQ_QUEUE_MANAGER");
            } catch (final NoSuchFieldException nsfException) {
                // This is the same fallback as in getHostName: an empty queue manager name from
                // the message's session rethrows the original exception so that it is logged.
                final Object messageObject = invocationdata.getInvocationParameterAsObject(0);
                final Object sessionObject = CAMQUtils.getMessageSessionObject(messageObject);
                if (sessionObject != null) {
                    qmname = CAMQUtils.getJMSObjectProperty(sessionObject, "XMSC_WMQ_QUEUE_MANAGER");
                    if (qmname == null || qmname.equals("")) {
                        throw nsfException;
                    }
                }
            }
        } catch (final Exception e) {
            MQPPLog.getLogger().warn(MQPPLog.getModule(),
                    "CAMQ7FacadeMessageListener:getQueueManagerName:Exception: " + e.getMessage());
            MQPPLog.getLogger().debug(e);
        }
        MQPPLog.getLogger().debug(MQPPLog.getModule(),
                "CAMQ7FacadeMessageListener:getQueueManagerName:Queue Manager Name: " + qmname);
        return qmname;
    }

    @Override
    public String getQueueName(InvocationData invocationdata) {
        // These defaults mean that anything the code below does not classify is reported as a
        // permanent queue.
        boolean isQueue = true;
        boolean isTempQueue = false;
        final Object mqFacadeListnerObject = invocationdata.getInvocationObject();
        final Class mqFacadeListnerClass = mqFacadeListnerObject.getClass();
        MQPPLog.getLogger().debug(MQPPLog.getModule(), "CAMQ7FacadeMessageListener:getQueueName:mqFacadeListnerClass "
                + mqFacadeListnerClass.getName());
        try {
            Object mqJMSObject = null;
            Object mdbWrapperObject = null;
            Object jmsDestinationObject = null;
            try {
                if (mqFacadeListnerClass.getName().equals("com.ibm.mq.jms.MQSession$FacadeMessageListener")) {
                    if (CAMQ7FacadeMessageListener.sessionListenerOuterField == null) {
                        CAMQ7FacadeMessageListener.sessionListenerOuterField = mqFacadeListnerClass.getDeclaredField("this$0");
                        CAMQ7FacadeMessageListener.sessionListenerOuterField.setAccessible(true);
                    }
                    mqJMSObject = CAMQ7FacadeMessageListener.sessionListenerOuterField.get(mqFacadeListnerObject);
                    // The session's facade listener holds the application listener in its listener
                    // field, and that object's class decides how the destination is found.
                    if (CAMQ7FacadeMessageListener.sessionListenerField == null) {
                        CAMQ7FacadeMessageListener.sessionListenerField = mqFacadeListnerClass.getDeclaredField("listener");
                        CAMQ7FacadeMessageListener.sessionListenerField.setAccessible(true);
                    }
                    mdbWrapperObject = CAMQ7FacadeMessageListener.sessionListenerField.get(mqFacadeListnerObject);

                    // For a resource-adapter message endpoint, the name comes from the activation
                    // spec of the listener's JMS parent. It is returned at once labelled as a
                    // queue, which skips the topic and dynamic-queue checks below.
                    if (mdbWrapperObject.getClass().getName().equals("com.ibm.mq.connector.inbound.MessageEndpointWrapper")) {
                        Object jmsObject = MQTransactionTracerUtil.getJMSListenerParent(mqFacadeListnerObject);
                        queuename = CAQueueUtils.getActivationSpecDestinationName(jmsObject);
                        queuename = "Queues|" + queuename;

                        return queuename;
                    } else {
                        // Any other wrapper is expected to carry its destination in a jmsDest
                        // field.
                        if (CAMQ7FacadeMessageListener.jmsDestField == null) {
                            CAMQ7FacadeMessageListener.jmsDestField = mdbWrapperObject.getClass().getDeclaredField("jmsDest");
                            CAMQ7FacadeMessageListener.jmsDestField.setAccessible(true);
                        }
                        jmsDestinationObject = CAMQ7FacadeMessageListener.jmsDestField.get(mdbWrapperObject);
                    }
                } else if (mqFacadeListnerClass.getName().equals("com.ibm.mq.jms.MQMessageConsumer$FacadeMessageListener")) {
                    if (CAMQ7FacadeMessageListener.consumerListenerOuterField == null) {
                        CAMQ7FacadeMessageListener.consumerListenerOuterField = mqFacadeListnerClass.getDeclaredField("this$0");
                        CAMQ7FacadeMessageListener.consumerListenerOuterField.setAccessible(true);
                    }
                    mqJMSObject = CAMQ7FacadeMessageListener.consumerListenerOuterField.get(mqFacadeListnerObject);
                    // MQMessageConsumer declares commonConsumer itself, while MQQueueReceiver and
                    // MQTopicSubscriber declare it on their superclass. The handle resolved for
                    // the first consumer seen is reused for all later calls.
                    if (CAMQ7FacadeMessageListener.commonConsumerField == null) {
                        if (mqJMSObject.getClass().getName().equals("com.ibm.mq.jms.MQMessageConsumer")) {
                            CAMQ7FacadeMessageListener.commonConsumerField = mqJMSObject.getClass().getDeclaredField("commonConsumer");
                        } else if (mqJMSObject.getClass().getName().equals("com.ibm.mq.jms.MQQueueReceiver")
                                || mqJMSObject.getClass().getName().equals("com.ibm.mq.jms.MQTopicSubscriber")) {
                            CAMQ7FacadeMessageListener.commonConsumerField = mqJMSObject.getClass().getSuperclass()
                                    .getDeclaredField("commonConsumer");
                        }
                        CAMQ7FacadeMessageListener.commonConsumerField.setAccessible(true);
                    }

                    // The common consumer's implementation class selects the private field holding
                    // the destination: queue for a receiver, topic for a subscriber, destination
                    // for a plain consumer. Any other class leaves jmsDestinationObject null.
                    final Object jmsMessageConsumerObject = CAMQ7FacadeMessageListener.commonConsumerField.get(mqJMSObject);
                    final Class jmsMessageConsumerClass = jmsMessageConsumerObject.getClass();
                    if (jmsMessageConsumerClass.getName().equals("com.ibm.msg.client.jms.internal.JmsQueueReceiverImpl")) {

                        if (CAMQ7FacadeMessageListener.jmsQueueReceiverQueueField == null) {
                            CAMQ7FacadeMessageListener.jmsQueueReceiverQueueField = jmsMessageConsumerClass
                                    .getDeclaredField("queue");
                            CAMQ7FacadeMessageListener.jmsQueueReceiverQueueField.setAccessible(true);
                        }

                        jmsDestinationObject = CAMQ7FacadeMessageListener.jmsQueueReceiverQueueField
                                .get(jmsMessageConsumerObject);
                    } else if (jmsMessageConsumerClass.getName()
                            .equals("com.ibm.msg.client.jms.internal.JmsTopicSubscriberImpl")) {

                        if (CAMQ7FacadeMessageListener.jmsTopicSubscriberTopicField == null) {
                            CAMQ7FacadeMessageListener.jmsTopicSubscriberTopicField = jmsMessageConsumerClass
                                    .getDeclaredField("topic");
                            CAMQ7FacadeMessageListener.jmsTopicSubscriberTopicField.setAccessible(true);
                        }

                        jmsDestinationObject = CAMQ7FacadeMessageListener.jmsTopicSubscriberTopicField
                                .get(jmsMessageConsumerObject);
                    } else if (jmsMessageConsumerClass.getName()
                            .equals("com.ibm.msg.client.jms.internal.JmsMessageConsumerImpl")) {

                        if (CAMQ7FacadeMessageListener.jmsMessageConsumerDestinationField == null) {
                            CAMQ7FacadeMessageListener.jmsMessageConsumerDestinationField = jmsMessageConsumerClass
                                    .getDeclaredField("destination");
                            CAMQ7FacadeMessageListener.jmsMessageConsumerDestinationField.setAccessible(true);
                        }

                        jmsDestinationObject = CAMQ7FacadeMessageListener.jmsMessageConsumerDestinationField
                                .get(jmsMessageConsumerObject);
                    }
                }
            } catch (final NoSuchFieldException e) {
                // Fallback: the name comes from the listener destination of the message's session
                // and is always labelled as a queue. Even when no session is found, the prefix is
                // joined to queuename's earlier value.
                final Object messageObject = invocationdata.getInvocationParameterAsObject(0);
                final Object sessionObject = CAMQUtils.getMessageSessionObject(messageObject);
                if (sessionObject != null) {
                    queuename = CAQueueUtils.getListenerDestinationName(sessionObject);
                }
                queuename = "Queues|" + queuename;

                MQPPLog.getLogger().debug(MQPPLog.getModule(),
                        "CAMQ7FacadeMessageListener:getBaseQueueName:Queue Name: " + queuename);

                return queuename;

            }
            // With no destination object, isQueue stays true and queuename keeps its earlier
            // value, so that value is formatted as a queue.
            if (jmsDestinationObject != null) {
                final Class jmsDestinationClass = jmsDestinationObject.getClass();
                final String jmsDestinationClassName = jmsDestinationClass.getName();
                // For the generic destination classes, a non-blank queue name means a queue. A
                // blank one means a topic, whose topic name is then used; for example, an empty
                // queue name with topic prices/eur yields Topics|prices/eur.
                if (jmsDestinationClassName.equals("com.ibm.msg.client.jms.admin.JmsDestinationImpl")
                        || jmsDestinationClassName.equals("com.ibm.mq.jms.MQDestination")) {
                    queuename = CAQueueUtils.getDestinationQueueName(jmsDestinationObject);
                    if (queuename.trim().length() != 0) {
                        isQueue = true;
                    } else {
                        isQueue = false;
                        queuename = CAQueueUtils.getDestinationTopicName(jmsDestinationObject);
                    }
                } else if (jmsDestinationClassName.equals("com.ibm.mq.jms.MQQueue")) {
                    isQueue = true;
                    queuename = CAQueueUtils.getJMSBaseQueueName(jmsDestinationObject);
                } else if (jmsDestinationClassName.equals("com.ibm.mq.jms.MQTopic")) {
                    isQueue = false;
                    queuename = CAQueueUtils.getJMSBaseTopicName(jmsDestinationObject);
                } else if (jmsDestinationClassName.equals("com.ibm.mq.jms.MQTemporaryQueue")
                        || jmsDestinationClassName.equals("com.ibm.msg.client.jms.internal.JmsTemporaryQueueImpl")) {
                    // A temporary queue's own name is never read, because it is always reported
                    // under Dynamic Queues.
                    isTempQueue = true;
                    isQueue = true;
                } else if (jmsDestinationClassName.equals("com.ibm.mq.jms.MQTemporaryTopic")
                        || jmsDestinationClassName.equals("com.ibm.msg.client.jms.internal.JmsTemporaryTopicImpl")) {
                    // Temporary topics are named by their topic name.
                    isQueue = false;
                    queuename = CAQueueUtils.getDestinationTopicName(jmsDestinationObject);
                }
            }
            // Properties are fetched only for queues, since only the dynamic-queue test uses them;
            // for topics, props stays null.
            Hashtable props = null;
            if (isQueue) {
                props = CAMQUtils.getJMSObjectProperties(mqJMSObject, jmsDestinationObject);
            }
            // Temporary queues, and queues the dynamic test accepts, share the single name
            // Queues|Dynamic Queues. Other queues get the Queues| prefix and topics get Topics|,
            // so an MQQueue named ORDERS.IN that is not judged dynamic yields Queues|ORDERS.IN.
            if (isQueue && isTempQueue) {
                queuename = "Queues|Dynamic Queues";
            } else if (isQueue && CAQueueUtils.isJMSDynamicQueue(jmsDestinationObject, queuename, props)) {
                queuename = "Queues|Dynamic Queues";
            } else if (isQueue) {
                queuename = "Queues|" + queuename;
            } else {
                queuename = "Topics|" + queuename;
            }

        } catch (final NullPointerException npe) {
            // A null pointer anywhere in the lookup is logged only when the
            // MQNAMEFORMATTER_QM_CONNECTION trace property is on, and then without a stack trace.
            // Other exceptions always log a warning.
            if (TraceProperties.MQNAMEFORMATTER_QM_CONNECTION) {
                MQPPLog.getLogger().warn(MQPPLog.getModule(),
                        "CAMQ7ConnectionConsumer:getQueueName:Exception: " + npe.getMessage());
            }
        } catch (final Exception e) {
            MQPPLog.getLogger().warn(MQPPLog.getModule(),
                    "CAMQ7FacadeMessageListener:getQueueName:Exception: " + e.getMessage());
            MQPPLog.getLogger().debug(e);
        }
        MQPPLog.getLogger().debug(MQPPLog.getModule(), "CAMQ7FacadeMessageListener:getQueueName:Queue Name: " + queuename);
        // After a caught failure, queuename is returned as it stood at that point, possibly still
        // without a prefix.
        return queuename;
    }
}
