/*
 * Shared constants for MQ tracing: property names read for the handshake with a queue manager and
 * their defaults, enable/disable and true/false tokens, agent ID bounds, and switches for queue
 * exclusion, name-formatter connections and cross-process and sysview tracing. Several defaults
 * are aliases of other constants here, so changing a base token such as ENABLE or a channel
 * default also changes what points to it.
 */
package com.dorratra.powerpack.websphereMQ.agent.extensions.tracer;

public interface TraceConstants {
	static final String PROCESS_NAME = "MQTrace: ";

	/**
	 * Interface fields are implicitly public, static and final; string literals are already
	 * interned, so intern() here returns the same instance as any equal literal.
	 */
	static final String ENABLE = "enable".intern();

	static final String DISABLE = "disable".intern();

	static final String TRUE = "true".intern();

	static final String FALSE = "false".intern();

	/*
	 * Constants used for handshaking.
	 */
	static final String PROPERTY_NAME_HANDSHAKE_MQCLIENT_AGENT_NAMES = "mqmonitor.mqagent.id.list";

	static final String PROPERTY_NAME_HANDSHAKE_MQAGENT_ID = "handshake.mqagent.id";

	static final String MQAGENT_PREPEND = "MQClient-";

	static final String PROPERTY_NAME_HANDSHAKE_QM_HOST = "handshake.qm.host";

	static final String HANDSHAKE_QM_HOST_DEFAULT = "localhost";

	static final String PROPERTY_NAME_HANDSHAKE_QM_NAME = "handshake.qm";

	static final String PROPERTY_NAME_HANDSHAKE_QM_CHANNEL = "handshake.qm.channelname";

	static final String HANDSHAKE_QM_CHANNEL_DEFAULT1 = "SYSTEM.AUTO.SVRCONN";
	
	static final String HANDSHAKE_QM_CHANNEL_DEFAULT2 = "SYSTEM.DEF.SVRCONN"; 
	
	/**
	 * The default channel is whatever DEFAULT1 holds, so the second channel name is used as a
	 * default only if this line names it.
	 */
	static final String HANDSHAKE_QM_CHANNEL_DEFAULT = HANDSHAKE_QM_CHANNEL_DEFAULT1;

	static final String PROPERTY_NAME_HANDSHAKE_QM_PORT = "handshake.qm.port";

	static final Integer HANDSHAKE_QM_PORT_DEFAULT = new Integer(1414);

	static final String PROPERTY_NAME_HANDSHAKE_QUEUE_NAME = "handshake.queue";

	static final String HANDSHAKE_QUEUE_NAME_DEFAULT = "CA_WILY_HANDSHAKE";

	static final String PROPERTY_NAME_HANDSHAKE_QM_CHARACTER_SET = "handshake.qm.character.set";

	static final Integer HANDSHAKE_QM_CHARACTER_SET_DEFAULT = new Integer(819);

	static final String PROPERTY_NAME_HANDSHAKE_QM_SSL = "handshake.qm.ssl";

	/**
	 * The SSL values reuse the shared enable/disable tokens, and the SSL default resolves to
	 * "disable".
	 */
	static final String VALUE_HANDSHAKE_QM_SSL_ENABLE = ENABLE;

	static final String VALUE_HANDSHAKE_QM_SSL_DISABLE = DISABLE;

	static final String HANDSHAKE_QM_SSL_DEFAULT = VALUE_HANDSHAKE_QM_SSL_DISABLE;

	static final String PROPERTY_NAME_HANDSHAKE_QM_CHANNEL_CIPHERSPEC = "handshake.qm.channel.ssl.cipherspec";

	static final String HANDSHAKE_QM_CHANNEL_CIPHERSPEC_DEFAULT = "";

	static final String PROPERTY_NAME_HANDSHAKE_EXTRACT_USERID = "handshake.extract.userid";

	/**
	 * Only an enable value is defined for user ID extraction.
	 */
	static final String VALUE_HANDSHAKE_EXTRACT_USERID_ENABLE = ENABLE;

	static final String PIPE = "|";

	/*
	 * Ranges for the agent ID.
	 */
	static final int AGENT_ID_MAX = 999999999;

	/**
	 * Agent IDs are bounded by these two values, so an ID has at most nine decimal digits.
	 */
	static final int AGENT_ID_MIN = 1;

	static final String PROPERTY_NAME_EXCLUDE_QUEUE_REGEX = "mqtracing.exclude.queues.regex";

	static final String PROPERTY_NAME_MQNAMEFORMATTER_QM_CONNECTION = "mq.nameformatter.qm.connection.create.enable";

	/**
	 * The name-formatter connection setting defaults to "true" through the shared TRUE token.
	 */
	static final String MQNAMEFORMATTER_QM_CONNECTION_DEFAULT = TRUE;
	
	static final String PROPERTY_NAME_MQ_CPT_FLAG = "mq.crossprocesstracing.enabled";
	
	static final String PROPERTY_NAME_MQ_SYSVIEW_FLAG = "mq.sysviewtracing.enabled";

}
