/*
 * Defines string constants that hold the fully qualified names of IBM MQ classes, JMS interfaces
 * and IBM JMS implementation classes. All members are implicitly public, static and final, and any
 * class that implements this interface inherits them unqualified, along with whatever it inherits
 * from Kconstants. Several names come in pairs: a constant ending in 6 names a class in the
 * com.ibm.msg.client.wmq.v6.base.internal package, and the constant without the 6 names the class
 * of the same simple name in com.ibm.mq. Because the values are plain strings, a class can be
 * matched by name without the MQ libraries being on the compile classpath.
 */
package com.dorratra.powerpack.websphereMQ.agent.extensions.nameformatter;

/**
 * Every value is a compile-time constant String, so the compiler inlines it into any class that
 * uses it. Changing a value therefore needs those users to be recompiled too.
 */
public interface MQClassConstants extends Kconstants {
    
    /**
     * From here the pairs follow one pattern: the constant with the 6 suffix holds the name under
     * com.ibm.msg.client.wmq.v6.base.internal, and the constant without it holds the name under
     * com.ibm.mq. For example, CLS_MQEnvironment6_NAME and CLS_MQEnvironment_NAME differ only in
     * their package.
     */
    public static final String CLS_MQEnvironment6_NAME                          = "com.ibm.msg.client.wmq.v6.base.internal.MQEnvironment";
    public static final String CLS_MQEnvironment_NAME                           = "com.ibm.mq.MQEnvironment";
    public static final String CLS_MQMsg26_NAME                                 = "com.ibm.msg.client.wmq.v6.base.internal.MQMsg2";            
    public static final String CLS_MQMsg2_NAME                                  = "com.ibm.mq.MQMsg2";             
    public static final String CLS_MQMD6_NAME                                   = "com.ibm.msg.client.wmq.v6.base.internal.MQMD";
    public static final String CLS_MQMD_NAME                                    = "com.ibm.mq.MQMD";
    public static final String CLS_MQMessage6_NAME                              = "com.ibm.msg.client.wmq.v6.base.internal.MQMessage";
    public static final String CLS_MQMessage_NAME                               = "com.ibm.mq.MQMessage";
    public static final String CLS_MQManagedObject6_NAME                        = "com.ibm.msg.client.wmq.v6.base.internal.MQManagedObject";
    public static final String CLS_MQManagedObject_NAME                         = "com.ibm.mq.MQManagedObject";
    public static final String CLS_MQQueue6_NAME                                = "com.ibm.msg.client.wmq.v6.base.internal.MQQueue";
    public static final String CLS_MQQueue_NAME                                 = "com.ibm.mq.MQQueue";  
    /**
     * MQDestination and MQSPIQueue have only a com.ibm.mq entry, with no v6 counterpart defined
     * here.
     */
    public static final String CLS_MQDestination_NAME                           = "com.ibm.mq.MQDestination";      
    public static final String CLS_MQSPIQueue_NAME                              = "com.ibm.mq.MQSPIQueue";
    public static final String CLS_MQQueueManager6_NAME                         = "com.ibm.msg.client.wmq.v6.base.internal.MQQueueManager";
    public static final String CLS_MQQueueManager_NAME                          = "com.ibm.mq.MQQueueManager";
    public static final String CLS_MQSPIQueueManager_NAME                       = "com.ibm.mq.MQSPIQueueManager";
    public static final String CLS_MQDistributionList_NAME                      = "com.ibm.mq.MQDistributionList";
    public static final String CLS_MQDistributionListItem_NAME                  = "com.ibm.mq.MQDistributionListItem";
    public static final String CLS_MQMessageTracker_NAME                        = "com.ibm.mq.MQMessageTracker";
    public static final String CLS_MQGetMessageOptions6_NAME                    = "com.ibm.msg.client.wmq.v6.base.internal.MQGetMessageOptions"; 
    public static final String CLS_MQGetMessageOptions_NAME                     = "com.ibm.mq.MQGetMessageOptions";
    public static final String CLS_MQPutMessageOptions6_NAME                    = "com.ibm.msg.client.wmq.v6.base.internal.MQPutMessageOptions";
    public static final String CLS_MQPutMessageOptions_NAME                     = "com.ibm.mq.MQPutMessageOptions";              
    public static final String CLS_MQException_NAME                             = "com.ibm.mq.MQException";              
    /**
     * Unlike the other 6-suffixed constants, this one names a class in com.ibm.mq.jmqi.handles
     * rather than in the v6 internal package.
     */
    public static final String CLS_Pint6_NAME                                   = "com.ibm.mq.jmqi.handles.Pint";              
    public static final String CLS_Pint_NAME                                    = "com.ibm.mq.Pint";
    /**
     * These two are the standard JMS interface names, not MQ implementation classes. A
     * Class.getName() comparison against them only matches the interface itself, never a class
     * that implements it.
     */
    public static final String CLS_Message_NAME                                 = "javax.jms.Message";
    public static final String CLS_Destination_NAME                             = "javax.jms.Destination";
    /******  JMS Generic Classes *************/
    public static final String CLS_JMSMessage_NAME                              = "com.ibm.jms.JMSMessage";
    
    /******  com.ibm.mq.jms Classes *************/
    public static final String CLS_jmsMQDestination_NAME                        = "com.ibm.mq.jms.MQDestination";
    /**
     * This value is the same string that CAMQConnectionConsumer compares against the destination's
     * class name when it reads baseQueueName.
     */
    public static final String CLS_jmsMQQueue_NAME                              = "com.ibm.mq.jms.MQQueue";
    public static final String CLS_jmsMQTemporaryQueue_NAME                     = "com.ibm.mq.jms.MQTemporaryQueue";
    public static final String CLS_jmsMQQueueSender_NAME                        = "com.ibm.mq.jms.MQQueueSender";
    public static final String CLS_jmsMQMessageProducer_NAME                    = "com.ibm.mq.jms.MQMessageProducer";
    public static final String CLS_jmsMQQueueReceiver_NAME                      = "com.ibm.mq.jms.MQQueueReceiver";
    public static final String CLS_jmsMQMessageConsumer_NAME                    = "com.ibm.mq.jms.MQMessageConsumer";
    /**
     * Nested classes are written in binary form with a dollar sign, as Class.getName() reports
     * them, so a dot-separated form would never match.
     */
    public static final String CLS_jmsMQMessageConsumer$FacadeMessageListener_NAME = "com.ibm.mq.jms.MQMessageConsumer$FacadeMessageListener";
    public static final String CLS_jmsMQSession_NAME                            = "com.ibm.mq.jms.MQSession";
    public static final String CLS_jmsMQQueueSession_NAME                        = "com.ibm.mq.jms.MQQueueSession";
    public static final String CLS_jmsMQTopicSession_NAME                        = "com.ibm.mq.jms.MQTopicSession";
    public static final String CLS_jmsMQXASession_NAME                          = "com.ibm.mq.jms.MQXASession";
    public static final String CLS_jmsMQXAQueueSession_NAME                      = "com.ibm.mq.jms.MQXAQueueSession";
    public static final String CLS_jmsMQXATopicSession_NAME                      = "com.ibm.mq.jms.MQXATopicSession";
    public static final String CLS_jmsMQSession$FacadeMessageListener_NAME      = "com.ibm.mq.jms.MQSession$FacadeMessageListener";    
    
    /******  com.ibm.msg.client.jms Classes *************/
    public static final String CLS_JmsQueueSenderImpl_NAME                      = "com.ibm.msg.client.jms.internal.JmsQueueSenderImpl";
    /**
     * The com.ibm.msg.client.jms constants mostly name classes under the internal subpackage.
     * CLS_JmsDestinationImpl_NAME and CLS_JmsJndiDestinationImpl_NAME are the exceptions and live
     * under admin.
     */
    public static final String CLS_JmsQueueReceiverImpl_NAME                    = "com.ibm.msg.client.jms.internal.JmsQueueReceiverImpl";
    public static final String CLS_JmsTopicPublisherImpl_NAME                   = "com.ibm.msg.client.jms.internal.JmsTopicPublisherImpl";
    public static final String CLS_JmsTopicSubscriberImpl_NAME                  = "com.ibm.msg.client.jms.internal.JmsTopicSubscriberImpl";
    public static final String CLS_JmsTemporaryQueueImpl_NAME                   = "com.ibm.msg.client.jms.internal.JmsTemporaryQueueImpl";
    /**
     * These destination classes are in the admin package, not internal, so they cannot be built by
     * swapping the last segment of a neighbouring internal name.
     */
    public static final String CLS_JmsDestinationImpl_NAME                      = "com.ibm.msg.client.jms.admin.JmsDestinationImpl";
    public static final String CLS_JmsJndiDestinationImpl_NAME                      = "com.ibm.msg.client.jms.admin.JmsJndiDestinationImpl";
    
    /**
     * Message, property-context, session, producer and consumer implementation classes, all in the
     * internal package.
     */
    public static final String CLS_JmsMessageImpl_NAME                          = "com.ibm.msg.client.jms.internal.JmsMessageImpl";
    public static final String CLS_JmsTextMessageImpl_NAME                      = "com.ibm.msg.client.jms.internal.JmsTextMessageImpl";
    public static final String CLS_JmsPropertyContextImpl_NAME                  = "com.ibm.msg.client.jms.internal.JmsPropertyContextImpl";
    public static final String CLS_JmsSessionImpl_NAME                          = "com.ibm.msg.client.jms.internal.JmsSessionImpl";
    public static final String CLS_JmsMessageProducerImpl_NAME                  = "com.ibm.msg.client.jms.internal.JmsMessageProducerImpl";
    public static final String CLS_JmsMessageConsumerImpl_NAME                  = "com.ibm.msg.client.jms.internal.JmsMessageConsumerImpl";
        
    /** Soap **/
    public static final String CLS_SoapJmsRFH2Message_NAME                      = "com.ibm.mq.soap.transport.jms.RFH2Message";


    /** MDB Wrapper Class **/
    public static final String CLS_MDBWrapperClass_NAME                         = "com.ibm.mq.connector.inbound.MessageEndpointWrapper";    
}
