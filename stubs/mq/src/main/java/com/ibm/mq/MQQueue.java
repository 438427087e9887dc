/* Stand-in for the IBM MQ client's MQQueue (host class): an open queue of an in-memory queue manager. Put stores a copy of the message with new ids; get takes the next matching one or fails with reason 2033 (no message available). */
package com.ibm.mq;

import java.util.GregorianCalendar;

public class MQQueue extends MQDestination
{
	private MQQueueManager mgr;
	private final MQQueueManager.QueueDefinition fDefinition;

	MQQueue(MQQueueManager queueManager, MQQueueManager.QueueDefinition definition, int openOptions)
	{
		mgr = queueManager;
		fDefinition = definition;
		name = definition.fName;
		this.openOptions = openOptions;
	}

	public void put(MQMessage message) throws MQException
	{
		put(message, new MQPutMessageOptions());
	}

	public void put(MQMessage message, MQPutMessageOptions putMessageOptions) throws MQException
	{
		if (fDefinition.fInhibitPut)
		{
			setReason(2051);
			throw new MQException(2, 2051, this);
		}
		// The put options are ignored, so only an all-zero id gets a new one; in the real client,
		// MQPMO_NEW_MSG_ID always makes a new id.
		if (MQQueueManager.isZero(message.messageId))
		{
			message.messageId = mgr.newMessageId();
		}
		message.putDateTime = new GregorianCalendar();
		if (message.userId == null || message.userId.trim().length() == 0)
		{
			message.userId = System.getProperty("user.name", "");
		}
		mgr.messagesOf(fDefinition).add(message.copy());
		setReason(0);
	}

	public void get(MQMessage message) throws MQException
	{
		get(message, new MQGetMessageOptions());
	}

	/** Matches the message id and correlation id the message carries, where they are not all zeros. */
	public void get(MQMessage message, MQGetMessageOptions getMessageOptions) throws MQException
	{
		MQMessage found = mgr.take(fDefinition, message.messageId, message.correlationId);
		// MQGMO_WAIT: look again until a matching message comes or the wait interval is over
		long waitEnd = getMessageOptions.waitInterval < 0 ? Long.MAX_VALUE : System.currentTimeMillis() + getMessageOptions.waitInterval;
		while (found == null && (getMessageOptions.options & 1) != 0 && System.currentTimeMillis() < waitEnd && !Thread.currentThread().isInterrupted())
		{
			try
			{
				Thread.sleep(20);
			}
			catch (InterruptedException e)
			{
				Thread.currentThread().interrupt();
			}
			found = mgr.take(fDefinition, message.messageId, message.correlationId);
		}
		if (found == null)
		{
			setReason(2033);
			throw new MQException(2, 2033, this);
		}
		message.copyFrom(found);
		setReason(0);
	}

	public int getCurrentDepth() throws MQException
	{
		return mgr.messagesOf(fDefinition).size();
	}

	public int getMaximumDepth() throws MQException
	{
		// This stub always gives 5000, while the real client reads the queue's maximum depth
		// attribute.
		return 5000;
	}

	public int getInhibitPut() throws MQException
	{
		return fDefinition.fInhibitPut ? 1 : 0;
	}

	public int getQueueType() throws MQException
	{
		return fDefinition.fQueueType;
	}

	public int getDefinitionType() throws MQException
	{
		return fDefinition.fDefinitionType;
	}

	/** Selectors 7 (definition type) and 20 (queue type). */
	public int getInt(int selector) throws MQException
	{
		if (selector == 7)
		{
			return fDefinition.fDefinitionType;
		}
		if (selector == 20)
		{
			return fDefinition.fQueueType;
		}
		return super.getInt(selector);
	}

	/** Selectors 2016 (queue name) and 2002 (base queue name of an alias). */
	public String getAttributeString(int selector, int length) throws MQException
	{
		if (selector == 2016)
		{
			return name;
		}
		if (selector == 2002)
		{
			return fDefinition.fBaseQueueName == null ? "" : fDefinition.fBaseQueueName;
		}
		return super.getAttributeString(selector, length);
	}
}
