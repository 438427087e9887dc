/* Stand-in for the IBM MQ JMS client's JmsTopicSubscriberImpl (host class): topics are not kept by this stand-in. */
package com.ibm.msg.client.jms.internal;

public class JmsTopicSubscriberImpl extends JmsMessageConsumerImpl
{
	JmsTopicSubscriberImpl(JmsSessionImpl session)
	{
		super(session, null);
	}
}
