/* Stand-in for the IBM MQ JMS client's JmsTextMessageImpl (host class): a JMS message with a text body. */
package com.ibm.msg.client.jms.internal;

import javax.jms.TextMessage;

public class JmsTextMessageImpl extends JmsMessageImpl implements TextMessage
{
	private String fText;

	public String getText()
	{
		return fText;
	}

	public void setText(String text)
	{
		fText = text;
	}
}
