/*
 * Resolves the host name, queue manager name and queue or topic name of an IBM MQ JMS connection
 * consumer, taken from the invocation object held in InvocationData. Each getter logs the
 * consumer's class and then fills one inherited field: hostname, qmname or queuename. The queue
 * name path reads a private delegate consumer and then its destination by reflection, caching the
 * Field handles in static fields on first use. On any failure the exception is logged and the
 * field's previous value is returned unchanged.
 */
package com.dorratra.powerpack.websphereMQ.agent.extensions.nameformatter.MonitoredClasses.v7;

import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.powerpack.websphereMQ.agent.extensions.nameformatter.MonitoredClasses.PlaceHolder;
import com.dorratra.powerpack.websphereMQ.agent.extensions.nameformatter.logger.MQPPLog;
import com.dorratra.powerpack.websphereMQ.agent.extensions.nameformatter.utils.CAMQUtils;
import com.dorratra.powerpack.websphereMQ.agent.extensions.nameformatter.utils.CAQueueUtils;
import com.dorratra.powerpack.websphereMQ.agent.extensions.tracer.TraceProperties;

import java.lang.reflect.Field;
import java.util.Hashtable;

/**
 * <b>Instance Metric to get MQ Queue Manager Queue Name</b>
 * 
 */
public class CAMQ7ConnectionConsumer extends PlaceHolder {

    /**
     * com.ibm.mq.jms.MQConnectionConsumer
     */
    private static Field fMQConnectionConsumer_delegateConConsumer = null;

    /**
     * com.ibm.msg.client.jms.internal.JmsConnectionConsumerImpl
     */
    private static Field fJmsConnectionConsumerImpl_destination = null;

    @Override
    public String getHostName(final InvocationData invocationdata) {
        Object mqObject = invocationdata.getInvocationObject();
        Class mqConnectionConsumerClass = mqObject.getClass();

        MQPPLog.getLogger()
              .debug(MQPPLog.getModule(),
                     "CAMQ7ConnectionConsumer:getHostName:mqConnectionConsumerClass: "
                            .concat(mqConnectionConsumerClass.getName()));

        try {
            hostname = CAMQUtils.getJMSObjectProperty(mqObject, "XMSC_WMQ_HOST_NAME");
            if ((hostname == null || hostname.equals(""))
                    && CAMQUtils.getJMSObjectProperty(mqObject, "XMSC_WMQ_CONNECTION_MODE").equals("0"))
                hostname = "localhost";
        } catch (Exception e) {
            // Any exception, including one raised while comparing the connection mode, leaves
            // hostname at whatever value it already held.
            MQPPLog.getLogger().warn(MQPPLog.getModule(), "CAMQ7ConnectionConsumer:getHostName:Exception: " + e.getMessage());
            MQPPLog.getLogger().debug(e);
        }

        MQPPLog.getLogger().debug(MQPPLog.getModule(), "CAMQ7QueueSession:getHostName:Host Name: " + hostname);

        return hostname;
    }

    @Override
    public String getQueueManagerName(final InvocationData invocationdata) {
        Object mqObject = invocationdata.getInvocationObject();
        Class mqConnectionConsumerClass = mqObject.getClass();

        MQPPLog.getLogger()
              .debug(MQPPLog.getModule(),
                     "CAMQ7ConnectionConsumer:getQueueManagerName:mqConnectionConsumerClass: "
                            .concat(mqConnectionConsumerClass.getName()));

        try {
            qmname = CAMQUtils.getJMSObjectProperty(mqObject, "XMSC_WMQ_QUEUE_MANAGER");
        } catch (Exception e) {
            MQPPLog.getLogger().warn(MQPPLog.getModule(), "CAMQ7ConnectionConsumer:getQueueManagerName:Exception: " + e.getMessage());
            MQPPLog.getLogger().debug(e);
        }

        MQPPLog.getLogger()
              .debug(MQPPLog.getModule(), "CAMQ7ConnectionConsumer:getQueueManagerName:Queue Manager Name: " + qmname);

        return qmname;
    }

    @Override
    public String getQueueName(final InvocationData invocationdata) {
        // isQueue starts true, so a consumer whose destination cannot be read or classified is
        // still reported under the Queues branch below.
        boolean isQueue = true;
        boolean isTempQueue = false;

        Object mqObject = invocationdata.getInvocationObject();
        Class mqConnectionConsumerClass = mqObject.getClass();

        MQPPLog.getLogger()
              .debug(MQPPLog.getModule(),
                     "CAMQ7ConnectionConsumer:getQueueName:mqConnectionConsumerClass: "
                            .concat(mqConnectionConsumerClass.getName()));

        try {

            // The Field is looked up once, on the class of the first consumer seen, and reused for
            // every later call, so later invocation objects are expected to declare the same
            // delegateConConsumer field.
            if (fMQConnectionConsumer_delegateConConsumer == null) {
                fMQConnectionConsumer_delegateConConsumer = mqConnectionConsumerClass.getDeclaredField("delegateConConsumer");
                fMQConnectionConsumer_delegateConConsumer.setAccessible(true);
            }

            Object jmsConnectionConsumerObject = fMQConnectionConsumer_delegateConConsumer.get(mqObject);
            Class jmsConnectionConsumerClass = jmsConnectionConsumerObject.getClass();
            Object jmsDestinationObject = null;

            // Only this delegate class is inspected; any other delegate leaves
            // jmsDestinationObject null and falls through to the queue formatting with no
            // destination.
            if (jmsConnectionConsumerClass.getName().equals("com.ibm.msg.client.jms.internal.JmsConnectionConsumerImpl")) {
                // Cached the same way as the delegate field, on the first
                // JmsConnectionConsumerImpl seen.
                if (fJmsConnectionConsumerImpl_destination == null) {
                    fJmsConnectionConsumerImpl_destination = jmsConnectionConsumerClass.getDeclaredField("destination");
                    fJmsConnectionConsumerImpl_destination.setAccessible(true);
                }

                jmsDestinationObject = fJmsConnectionConsumerImpl_destination.get(jmsConnectionConsumerObject);
            }

            if (jmsDestinationObject != null) {
                Class jmsDestinationClass = jmsDestinationObject.getClass();
                String jmsDestinationClassName = jmsDestinationClass.getName();

                // For generic destination classes the queue name decides the kind: a name that is
                // blank after trimming, such as "  ", switches to the topic name and the Topics
                // branch.
                if (jmsDestinationClassName.equals("com.ibm.msg.client.jms.admin.JmsDestinationImpl")
                        || jmsDestinationClassName.equals("com.ibm.mq.jms.MQDestination")) {
                    queuename = CAQueueUtils.getDestinationQueueName(jmsDestinationObject);

                    if (queuename.trim().length() != 0)
                        isQueue = true;
                    else {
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
                    // No name is read for temporary queues because it is replaced by the shared
                    // dynamic-queue label below.
                    isTempQueue = true;
                    isQueue = true;
                } else if (jmsDestinationClassName.equals("com.ibm.mq.jms.MQTemporaryTopic")
                        || jmsDestinationClassName.equals("com.ibm.msg.client.jms.internal.JmsTemporaryTopicImpl")) {
                    isQueue = false;
                    queuename = CAQueueUtils.getDestinationTopicName(jmsDestinationObject);
                }
            }

            Hashtable props = null;

            // Properties are fetched only for queues, since they are used solely by the
            // dynamic-queue check.
            if (isQueue)
                props = CAMQUtils.getJMSObjectProperties(mqObject, jmsDestinationObject);

            // Temporary queues and queues judged dynamic share one "Queues|Dynamic Queues" label;
            // otherwise the kind prefixes the name, so an MQQueue named ORDERS.IN that is not
            // dynamic gives "Queues|ORDERS.IN" and an MQTopic named prices gives "Topics|prices".
            if (isQueue && isTempQueue)
                queuename = "Queues|Dynamic Queues";
            else if (isQueue && CAQueueUtils.isJMSDynamicQueue(jmsDestinationObject, queuename, props))
                queuename = "Queues|Dynamic Queues";
            else if (isQueue)
                queuename = "Queues|" + queuename;
            else
                queuename = "Topics|" + queuename;

        } catch (NullPointerException npe) {
            // A NullPointerException is logged only when
            // TraceProperties.MQNAMEFORMATTER_QM_CONNECTION is set; any other exception is always
            // warned and its detail logged at debug level.
            if (TraceProperties.MQNAMEFORMATTER_QM_CONNECTION)
                MQPPLog.getLogger().warn(MQPPLog.getModule(), "CAMQ7ConnectionConsumer:getQueueName:Exception: " + npe.getMessage());
        } catch (Exception e) {
            MQPPLog.getLogger().warn(MQPPLog.getModule(), "CAMQ7ConnectionConsumer:getQueueName:Exception: " + e.getMessage());
            MQPPLog.getLogger().debug(e);
        }

        MQPPLog.getLogger().debug(MQPPLog.getModule(), "CAMQ7ConnectionConsumer:getQueueName:Queue Name: " + queuename);

        // After any failure this is the unchanged earlier value of queuename, so a failed call
        // returns whatever that inherited field last held.
        return queuename;
    }

}
