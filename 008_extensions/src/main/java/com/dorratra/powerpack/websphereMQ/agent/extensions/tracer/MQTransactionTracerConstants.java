package com.dorratra.powerpack.websphereMQ.agent.extensions.tracer;

/**
 * This class will contain the different constants used by
 * the various MQ specific transaction tracers.
 */
public interface MQTransactionTracerConstants {

	/** Correlation ID Key */
	public static final String CorIDKey = "CorMQMessageID"; //$NON-NLS-1$

	/** Correlation ID Value */
	public static final String CorIDValue = "IScopeMQID"; //$NON-NLS-1$

	/** Zero MQ ID */
	public static final String ZERO_MQ_ID = "000000000000000000000000000000000000000000000000";

	/** Reply To Queue Name */
	public static final String REPLY_TO_QUEUE = "CA_WILY_REPLY_NONE"; //$NON-NLS-1$

	/** Admin Activity Queue Name */
	public static final String ADMIN_ACTIVITY_QUEUE = "SYSTEM.ADMIN.ACTIVITY.QUEUE"; //$NON-NLS-1$

	/** System Queue Symbol */
	public static final String SYSTEM_QUEUE_SYMBOL = "SYSTEM."; //$NON-NLS-1$

	/**
	 * Options for opening MQ Queue
	 */
	public static final int Q_OPEN_OPTIONS = 8240;

	/**
	 * Options for opening MQ attribute queues
	 */
	public static final int Q_INQUIRE_OPEN_OPTIONS = 96;

	/**
	 * Options for set operations
	 */
	public static final int Q_SET_OPEN_OPTIONS = 1024;

	/**
	 * Return code for MQGET call <li> API Constant MQRC_NO_MSG_AVAILABLE
	 */
	public static final int NO_MSG_AVAILABLE = 2033;

	/** Message Format Type */
	public static final String DUMMY_MESSAGE_FORMAT = "MQSTR   ";

	/** Message Report Options */
	public static final int REPORT_OPTIONS = 4;

	/** JMS Message Type Property */
	public static final String JMS_IBM_MQMD_MSGTYPE = "JMS_IBM_MQMD_MsgType";

	/** JMS Message Feedback Property */
	public static final String JMS_IBM_MQMD_FEEDBACK = "JMS_IBM_MQMD_Feedback";

	/** JMS Message Report Property */
	public static final String JMS_REPORT_OPTION_PROPERTY = "JMS_IBM_MQMD_Report";

	/** MQMD Write Enabled Property */
	public static final String MQMD_WRITE_ENABLED_PROPERTY = "mdWriteEnabled";

	/** Dummy Application Name */
	public static final String DUMMY_APP_NAME = "CA_WILY_MQPP";

	/** Queue Attribute Key */
	public static final String KEY_APPLICATION_NAME = "APPLICATION_NAME";

	/** Queue Attribute Key */
	public static final String KEY_PUT_DATE_TIME = "PUT_DATE_TIME";

	/** Queue Attribute Key */
	public static final String KEY_QUEUE_NAME = "QUEUE_NAME";

	/** Queue Attribute Key */
	public static final String KEY_USER_ID = "USER_ID";

	/** Queue Attribute Key */
	public static final String KEY_MESSAGE_EXPIRY = "MESSAGE_EXPIRY";

	/** Queue Attribute Key */
	public static final String KEY_BASE_QUEUE_NAME = "BASE_QUEUE_NAME";

	/** Queue Attribute Key - RC */
	public static final String KEY_QUEUE_MANAGER_NAME = "QUEUE_MANAGER_NAME";

	/** Key Value Separator */
	public static final String KEY_VALUE_SEPARATOR = "=";

	/** Key Separator */
	public static final String KEY_SEPARATOR = "||";

	// ***** MQ CONSTANTS *****
	/** MQ Definitions */
	public static final int MQ_Q_TYPE_LOCAL = 1;

	/**
	 * Queue type codes follow the MQ queue type values; they are compared against queue attributes
	 * read from the queue manager, so changing them breaks type detection for alias, remote and
	 * cluster queues.
	 */
	public static final int MQ_Q_TYPE_ALIAS = 3;

	public static final int MQ_Q_TYPE_REMOTE = 6;
	
	public static final int MQ_Q_TYPE_CLUSTER = 7;

	/**
	 * Definition types separate permanent from temporary dynamic queues; these values must stay
	 * aligned with the MQ definition type codes the queue manager returns.
	 */
	public static final int MQ_Q_DEF_TYPE_PERMANENT_DYNAMIC = 2;

	public static final int MQ_Q_DEF_TYPE_TEMPORARY_DYNAMIC = 3;

	/**
	 * Report message type and feedback codes are matched against the JMS_IBM_MQMD_MsgType and
	 * JMS_IBM_MQMD_Feedback properties named above.
	 */
	public static final int MESSAGE_TYPE_REPORT = 4;

	public static final int FEEDBACK_NONE = 0;
	
	/**
	 * The two trace feedback codes differ only in the last digit, so a check for one must not
	 * accept the other; plain trace is 99990000 and trace with propagation is 99990001.
	 */
	public static final int SYSVIEW_FEEDBACK_TRACE = 99990000;
	
	public static final int SYSVIEW_FEEDBACK_TRACE_PROPAGATE = 99990001;
}
