/* Stand-in for the IBM MQ client's MQQueueManager (host class): a connection to an in-memory queue manager of this JVM, by name; its queues (defined with defineQueue as an administrator would, SYSTEM.ADMIN.ACTIVITY.QUEUE on every one) keep their messages in memory. */
package com.ibm.mq;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Keeps every queue manager's queues and messages in a static map of this JVM, keyed by name, so
 * no connection to a running queue manager is ever made; the library class connects to a real
 * queue manager, which holds the queues and messages.
 */
public class MQQueueManager extends MQManagedObject
{
	public static final int QUEUE_TYPE_LOCAL = 1;
	public static final int QUEUE_TYPE_MODEL = 2;
	public static final int QUEUE_TYPE_ALIAS = 3;
	public static final int DEFINITION_PREDEFINED = 1;
	public static final int DEFINITION_TEMPORARY_DYNAMIC = 3;

	static final class QueueDefinition
	{
		final String fName;
		final int fQueueType;
		final int fDefinitionType;
		final String fBaseQueueName;
		boolean fInhibitPut;
		final LinkedList<MQMessage> fMessages = new LinkedList<MQMessage>();

		QueueDefinition(String name, int queueType, int definitionType, String baseQueueName)
		{
			fName = name;
			fQueueType = queueType;
			fDefinitionType = definitionType;
			fBaseQueueName = baseQueueName;
		}
	}

	private static final Map<String, Map<String, QueueDefinition>> sQueueManagers = new HashMap<String, Map<String, QueueDefinition>>();
	private static final AtomicLong sMessageCounter = new AtomicLong();

	private final Map<String, QueueDefinition> fQueues;
	private MQManagedConnectionJ11 mqManCon;
	private Pint reason = new Pint();

	public MQQueueManager(String queueManagerName) throws MQException
	{
		this(queueManagerName, new Hashtable());
	}

	/** Connection properties not given are taken from MQEnvironment. */
	public MQQueueManager(String queueManagerName, Hashtable properties) throws MQException
	{
		name = queueManagerName;
		Hashtable connection = new Hashtable(MQEnvironment.properties);
		if (MQEnvironment.hostname != null)
		{
			connection.put("hostname", MQEnvironment.hostname);
			connection.put("port", Integer.valueOf(MQEnvironment.port));
			connection.put("channel", MQEnvironment.channel);
			connection.put("transport", "MQSeries Client");
		}
		else
		{
			connection.put("transport", "MQSeries Bindings");
		}
		connection.putAll(properties);
		mqManCon = new MQManagedConnectionJ11(connection);
		synchronized (sQueueManagers)
		{
			Map<String, QueueDefinition> queues = sQueueManagers.get(queueManagerName);
			// An unknown name creates a new, empty queue manager instead of failing, whereas the
			// library constructor throws MQException when it cannot connect to the named queue
			// manager.
			if (queues == null)
			{
				queues = new HashMap<String, QueueDefinition>();
				queues.put("SYSTEM.ADMIN.ACTIVITY.QUEUE", new QueueDefinition("SYSTEM.ADMIN.ACTIVITY.QUEUE", QUEUE_TYPE_LOCAL, DEFINITION_PREDEFINED, null));
				sQueueManagers.put(queueManagerName, queues);
			}
			fQueues = queues;
		}
	}

	/** Defines a queue on this queue manager, as an administrator would (an alias names its base queue). */
	public void defineQueue(String queueName, int queueType, int definitionType, String baseQueueName)
	{
		synchronized (fQueues)
		{
			fQueues.put(queueName, new QueueDefinition(queueName, queueType, definitionType, baseQueueName));
		}
	}

	public MQQueue accessQueue(String queueName, int openOptions) throws MQException
	{
		return accessQueue(queueName, openOptions, null, null, null);
	}

	/** Opening a model queue makes a temporary dynamic queue named after dynamicQueueName ('*' filled in). */
	public MQQueue accessQueue(String queueName, int openOptions, String queueManagerName, String dynamicQueueName, String alternateUserId) throws MQException
	{
		QueueDefinition definition;
		synchronized (fQueues)
		{
			definition = fQueues.get(queueName.trim());
			if (definition == null)
			{
				reason.x = 2085;
				throw new MQException(2, 2085, this);
			}
			if (definition.fQueueType == QUEUE_TYPE_MODEL)
			{
				String dynamicName = (dynamicQueueName == null || dynamicQueueName.length() == 0 ? "AMQ.*" : dynamicQueueName)
						.replace("*", Long.toHexString(sMessageCounter.incrementAndGet()).toUpperCase());
				definition = new QueueDefinition(dynamicName, QUEUE_TYPE_LOCAL, DEFINITION_TEMPORARY_DYNAMIC, null);
				fQueues.put(dynamicName, definition);
			}
		}
		reason.x = 0;
		return new MQQueue(this, definition, openOptions);
	}

	public void put(String queueName, String queueManagerName, MQMessage message, MQPutMessageOptions putMessageOptions) throws MQException
	{
		MQQueue queue = accessQueue(queueName, 16);
		queue.put(message, putMessageOptions);
		queue.close();
	}

	/** Selector 2015: the queue manager name. */
	public String getAttributeString(int selector, int length) throws MQException
	{
		if (selector == 2015)
		{
			return name;
		}
		return super.getAttributeString(selector, length);
	}

	public boolean isConnected()
	{
		return isOpen;
	}

	public void disconnect() throws MQException
	{
		isOpen = false;
	}

	/** Messages on a queue (an alias's are those of its base queue). */
	LinkedList<MQMessage> messagesOf(QueueDefinition definition)
	{
		if (definition.fQueueType == QUEUE_TYPE_ALIAS && definition.fBaseQueueName != null)
		{
			synchronized (fQueues)
			{
				QueueDefinition base = fQueues.get(definition.fBaseQueueName);
				if (base != null)
				{
					return base.fMessages;
				}
			}
		}
		return definition.fMessages;
	}

	MQMessage take(QueueDefinition definition, byte[] messageId, byte[] correlationId)
	{
		LinkedList<MQMessage> messages = messagesOf(definition);
		synchronized (messages)
		{
			for (Iterator<MQMessage> it = messages.iterator(); it.hasNext();)
			{
				MQMessage message = it.next();
				if ((isZero(messageId) || Arrays.equals(messageId, message.messageId))
						&& (isZero(correlationId) || Arrays.equals(correlationId, message.correlationId)))
				{
					it.remove();
					return message;
				}
			}
		}
		return null;
	}

	byte[] newMessageId()
	{
		byte[] id = new byte[24];
		byte[] prefix = ("AMQ " + name).getBytes();
		System.arraycopy(prefix, 0, id, 0, Math.min(16, prefix.length));
		long counter = sMessageCounter.incrementAndGet() ^ System.nanoTime() << 20;
		for (int i = 0; i < 8; i++)
		{
			id[16 + i] = (byte) (counter >>> (8 * (7 - i)));
		}
		return id;
	}

	static boolean isZero(byte[] id)
	{
		if (id == null)
		{
			return true;
		}
		for (byte b : id)
		{
			if (b != 0)
			{
				return false;
			}
		}
		return true;
	}
}
