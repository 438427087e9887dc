/* Stand-in for the IBM MQ JMS client's JmsTopicPublisherImpl (host class): topics are not kept by this stand-in. */
package com.ibm.msg.client.jms.internal;

public class JmsTopicPublisherImpl extends JmsMessageProducerImpl
{
	JmsTopicPublisherImpl(JmsSessionImpl session)
	{
		super(session, null);
	}
}
