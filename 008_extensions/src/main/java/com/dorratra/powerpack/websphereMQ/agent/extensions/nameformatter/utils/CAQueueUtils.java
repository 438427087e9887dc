/*
 * Decides whether WebSphere MQ queues and JMS destinations are dynamic, and reads names, types,
 * open options and listener destinations from MQ client objects through reflection. Dynamic status
 * comes from three sources: per-queue-manager regexes loaded from MQProperties when the class
 * loads, a PatternMatcherHandler built from the agent, and the isDynamic flag of the QueueVO that
 * QueueRepository or QueueManagerRepository return. Reflective Method and Field handles live in
 * static fields; each is looked up on the first call that needs it and reused by every later call.
 * The name getters pass reflection failures to the caller, while the type, option and destination
 * getters catch them and return -1 or null.
 */
package com.dorratra.powerpack.websphereMQ.agent.extensions.nameformatter.utils;

import com.dorratra.introscope.agent.AgentNotAvailableException;
import com.dorratra.introscope.agent.AgentShim;
import com.dorratra.introscope.agent.IAgent;
import com.dorratra.powerpack.websphereMQ.agent.extensions.MQProperties;
import com.dorratra.powerpack.websphereMQ.agent.extensions.nameformatter.Kconstants;
import com.dorratra.powerpack.websphereMQ.agent.extensions.nameformatter.helper.PatternMatcherHandler;
import com.dorratra.powerpack.websphereMQ.agent.extensions.nameformatter.logger.MQPPLog;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

/**
 * Utility Class for identifying Dynamic Queue
 *
 */
public final class CAQueueUtils implements Kconstants
{
    /**
     * Prefix put before the method name in the debug messages of the type, option and destination
     * getters.
     */
    private static final String CLASS_NAME = "CAQueueManagerUtils.";
    
    public static final int QUEUE_INQUIRE = 32;
    public static final int QUEUE_INQUIRE_SET = 96;
    /**
     * Definition-type values that isDynamicQueue(Object) treats as dynamic, compared against what
     * getDefinitionType returns.
     */
    public static final int QUEUE_PERMANENT_DYNAMIC = 2;
    public static final int QUEUE_TEMPORARY_DYNAMIC = 3;
    /**
     * Queue-type values for which isDynamicQueue(Object) goes on to read the definition type; for
     * any other queue type it answers false.
     */
    public static final int QUEUE_TYPE_LOCAL = 1;
    public static final int QUEUE_TYPE_CLUSTER = 7;

     /* Cached reflective methods and fields for reading MQQueue/MQSPIQueue objects */
    private static Method mMQQueue_getQueueType = null;
    private static Method mMQQueue_getDefinitionType = null;
    private static Method mMQManagedObject_getInt = null;
    private static Method mMQManagedObject_getAttributeString = null;
    /**
     * Each handle here is looked up on the class of the first object that reaches its branch, then
     * reused for every later object whatever its class.
     */
    private static Method mMQQueue6_getQueueType = null;
    private static Method mMQQueue6_getDefinitionType = null;
    private static Method mMQManagedObject6_getInt = null;
    private static Method mMQManagedObject6_getAttributeString = null;
    private static Field fMQManagedObject_openOptions = null;
    private static Field fMQManagedObject6_openOptions = null;
    private static Method mJmsDestinationImpl_getQueueName = null;
    private static Method mwmqDestination_getName = null;
    private static Method mJMSMQQueue_getBaseQueueName = null;
    private static Method mJMSTopic_getBaseTopicName = null;
    private static Method mJmsDestinationImpl_getTopicName = null;
    
    /**
     * Maps a trimmed-on-read queue manager name to its compiled Pattern. It is filled once by
     * loadRemoteDynamicQueuesList during static initialisation and read by isDynamicQueue(String,
     * String).
     */
    public static Map remoteDynamicQueuesRegexMap = new HashMap();
    
    /**
     * The MQProperties instance whose property names are scanned for regex rules; set by
     * loadRemoteDynamicQueuesList.
     */
    private static MQProperties mqProps = null;
    
	/**
	 * Holds the handler that matchesPattern consults; it stays empty when the agent could not be
	 * reached at class load.
	 */
	private static final AtomicReference<PatternMatcherHandler> patternMatcherHandlerHolder = new AtomicReference<PatternMatcherHandler>();
    
    static
    {
		// The agent may be unavailable while the class loads. In that case agent stays null and
		// no handler is built, so no name counts as a temporary destination pattern.
		IAgent agent = null;
		try {
			agent = AgentShim.getAgent();
		} catch (AgentNotAvailableException e) {
			// do nothing
		}
		// compareAndSet stores the handler only while the holder is still empty, so a handler
		// already present is kept.
		if (agent != null && patternMatcherHandlerHolder.get() == null) {
			patternMatcherHandlerHolder.compareAndSet(null, new PatternMatcherHandler(agent));
		}
        // Runs whether or not an agent was found, so per-queue-manager regex rules still apply
        // without an agent.
        loadRemoteDynamicQueuesList();
    }

    /**
     * Loads a list of Remote Dynamic Queues specified by the Regex List
     */
    private static void loadRemoteDynamicQueuesList()
    {
        // Reads every property name once; rules added to the properties later are not picked up,
        // since this runs only from the static block.
        mqProps = MQProperties.instance(MQPPLog.getLogger());
        Enumeration propNames = mqProps.propertyNames();
        String propertyName = null;
        String qmName = null;
        String queueRegex = null;
        Pattern queuePattern = null;
		while (propNames.hasMoreElements()) {
			try {
				propertyName = propNames.nextElement().toString();
				// The queue manager name is the text before the suffix minus one separator
				// character. Example: "QM1.mq.dynamicqueues.regex" gives indexOf 4, so
				// substring(0, 3) yields "QM1". A name that is exactly the suffix gives
				// substring(0, -1), which throws IndexOutOfBoundsException; the catch below logs
				// it and the loop moves on.
				if (propertyName.endsWith("mq.dynamicqueues.regex")) {
					qmName = propertyName.substring(0,
							propertyName.indexOf("mq.dynamicqueues.regex") - 1);
					queueRegex = mqProps.getProperty(propertyName);
					// Entries with a blank queue manager name or a blank regex are skipped without
					// a log message.
					if (qmName != null && qmName.trim().length() != 0
							&& queueRegex != null
							&& queueRegex.trim().length() != 0) {
						// An invalid regex throws PatternSyntaxException here, so that entry is
						// logged and left out of the map while the loop continues.
						queuePattern = Pattern.compile(queueRegex);
						// A later property that yields the same queue manager name replaces the
						// earlier Pattern, as HashMap.put overwrites.
						remoteDynamicQueuesRegexMap.put(qmName, queuePattern);
					}
				}
			} catch (IndexOutOfBoundsException e1) {
				MQPPLog.getLogger()
						.debug("CAQueueUtils:loadRemoteDynamicQueuesList:Exception "
								+ e1.getMessage());
			} catch (PatternSyntaxException e2) {
				MQPPLog.getLogger()
						.debug("CAQueueUtils:loadRemoteDynamicQueuesList:Exception "
								+ e2.getMessage());
			}
		}
	}
    
   /**
    * Method for isDynamicQueue function for finding out if a Q is Dynamic, based solely on Regular Expression Matching
    * @param qmName Name of the Queue Manager for which the rule is defined in the MQ properties.
    * @param queueName Name of the Queue to be tested
    * @return boolean boolean 
    */
    public static boolean isDynamicQueue(String qmName, String queueName)
    {
        // Answers false for a null or blank argument and for a queue manager with no rule. Both
        // names are trimmed before use, and matches() needs the whole queue name to fit the
        // pattern: with pattern "TMP\..*", "TMP.001" matches but "X.TMP.001" does not.
        boolean isDynamic = false;
        try
        {
            if (qmName != null && qmName.trim().length() != 0 && queueName != null && queueName.trim().length() != 0)
            {
                Pattern queueRegexPattern = (Pattern)remoteDynamicQueuesRegexMap.get(qmName.trim());
                if (queueRegexPattern != null)
                {
                    Matcher matcher = queueRegexPattern.matcher(queueName.trim());
                    isDynamic = matcher.matches();
                }
            }
        }
        catch (PatternSyntaxException pse)
        {
            MQPPLog.getLogger().debug("CAQueueUtils:isDynamicQueue:Exception "+ pse.getMessage());
        }
        return isDynamic;
    }
    
    /**
     * Method for isDynamicQueue function for finding out if a Q is Dynamic, based solely on Regular Expression Matching
     * @param queueName Name of the Queue to be tested
     * @return boolean boolean 
     */
    public static boolean isDynamicQueue(String queueName)
    {
        // queueName must not be null, since trim() is called on it before the handler sees it. The
        // result is false when no handler was built.
        return matchesPattern(queueName.trim());
    }
    
    /**
     * Method to get isDynamicQueue by querying the QVO, falling back to matching the queue name against the pattern
     * @param mqObject
     * @param queuename
     * @return boolean true/false
     */

    public static boolean isDynamicQueue(Object mqObject, String queuename)
    {
        // A null mqObject yields false without consulting any repository or pattern.
        boolean isDynamic = false;
        if(null != mqObject) 
        {
            QueueVO qVO = null;
            String mqObjectClassName = mqObject.getClass().getName();
            // Class names are compared exactly, so a subclass of these types matches neither
            // branch; qVO then stays null and only the handler pattern below can make the result
            // true.
            if (mqObjectClassName.equals("com.ibm.mq.MQQueue") || mqObjectClassName.equals("com.ibm.mq.MQSPIQueue") || mqObjectClassName.equals("com.ibm.mq.MQDestination") || mqObjectClassName.equals("com.ibm.msg.client.wmq.v6.base.internal.MQQueue")) 
            {
                // The queue manager name in the returned QueueVO selects the regex rule from
                // remoteDynamicQueuesRegexMap; without a QueueVO that rule is not checked.
                qVO = QueueRepository.getQueueVO(mqObject, queuename);
                isDynamic = null != qVO && isDynamicQueue(qVO.getQmName(), queuename);

            } 
            else if (mqObjectClassName.equals("com.ibm.mq.MQQueueManager") || mqObjectClassName.equals("com.ibm.mq.MQSPIQueueManager") || mqObjectClassName.equals("com.ibm.msg.client.wmq.v6.base.internal.MQQueueManager")) 
            {
                qVO = QueueManagerRepository.getQueueVO(mqObject, queuename);
                isDynamic = null != qVO && isDynamicQueue(qVO.getQmName(), queuename);

            }
            // The repository flag is applied after the regex test, so either source alone is
            // enough. The final handler-pattern step calls trim() on queuename, so a null name
            // throws once both earlier checks are false.
            if (null != qVO && qVO.isDynamic())
            {
                isDynamic = true;  
            }
            /* A queue name matching the pattern counts as dynamic even if qVO.isDynamic() returns false. */
            if (!isDynamic) isDynamic = isDynamicQueue(queuename); 
        }
        return isDynamic;
    }

    /**
     * Method to get isDynamicQueue for JMS, or fall back to querying the QVO with Name as the source of Truth
     * @param jmsDestinationObject
     * @param queuename
     * @param properties
     * @return boolean true/false
     */
    public static boolean isJMSDynamicQueue(Object jmsDestinationObject, String queuename, Hashtable properties)
    {
        // The regex map is not used here; only the handler pattern and the repository's QueueVO
        // flag decide. queuename must not be null, as it is trimmed first.
        boolean isDynamic = false;
        /* A queue name matching the pattern counts as dynamic even if qVO.isDynamic() returns false. */
        if (matchesPattern(queuename.trim())) return true; 
        
        // With a null destination object the result is false once the handler pattern has missed.
        if(null != jmsDestinationObject) {
            String mqObjectClass = jmsDestinationObject.getClass().getName();
            QueueVO qVO = null;
            try {
                // Only these exact class names reach the repository; a destination of any other
                // class gives false.
                if (mqObjectClass.equals("com.ibm.mq.jms.MQQueue") || mqObjectClass.equals("com.ibm.mq.jms.MQDestination") || mqObjectClass.equals("com.ibm.msg.client.jms.admin.JmsDestinationImpl")) {
                    qVO = QueueRepository.getQueueVO(jmsDestinationObject, queuename, properties);
                    // If the repository returns null, this call throws NullPointerException; the
                    // catch below logs it, qVO stays null and the result is false.
                    qVO.getQmName();
                }
            } catch (Exception e) {
                MQPPLog.getLogger().debug(MQPPLog.getModule () , "CAQueueUtils:isJMSDynamicQueue:Exception: "+ e.getMessage());
                MQPPLog.getLogger().debug(MQPPLog.getModule () , "Unable to determine Queue type, This happens when QM is down during failover.");
            }
            if (null != qVO && qVO.isDynamic()) {
                isDynamic = true;  
            }
        }
        return isDynamic;
    }
    
    
    /**
     * Passes the name to the handler unchanged; callers trim it first. Returns false when the
     * handler holder is empty.
     */
    private static boolean matchesPattern(String queuename){
    	PatternMatcherHandler handler = patternMatcherHandlerHolder.get();
    	if(handler != null){
    		return handler.matches(queuename);
    	}
    	return false;
    }

    /**
     * Finds out if this is a Dynamic Queue from its queue type and definition type
     * @param queue whose type needs to be tested
     * @return boolean queue type
     */
    private static boolean isDynamicQueue(Object queue)
     {
         // queue must not be null: getClass() is called outside the try, so a null argument throws
         // instead of being logged. Failures inside the try (missing method, failed invoke,
         // non-Integer result) are logged at warn and give false.
         Class queueClass = queue.getClass();
         boolean isDynamic = false;
        try
        {
            if(queueClass.getName().equals("com.ibm.msg.client.wmq.v6.base.internal.MQQueue"))
            {
                if (mMQQueue6_getQueueType == null)
                    mMQQueue6_getQueueType = queueClass.getMethod("getQueueType");
                
                // The result is only dynamic when both checks pass. Example: queue type
                // QUEUE_TYPE_CLUSTER (7) with definition type QUEUE_TEMPORARY_DYNAMIC (3) gives
                // true, while QUEUE_TYPE_LOCAL (1) with a definition type of 1 gives false.
                int mqcQueuetype = ((Integer)mMQQueue6_getQueueType.invoke(queue)).intValue();      
                if ((mqcQueuetype == QUEUE_TYPE_LOCAL) || (mqcQueuetype == QUEUE_TYPE_CLUSTER))
                {

                    if (mMQQueue6_getDefinitionType == null)
                        mMQQueue6_getDefinitionType = queueClass.getMethod("getDefinitionType");
                
                    int mqcDynamic = ((Integer)mMQQueue6_getDefinitionType.invoke(queue)).intValue();      
                    if ( (mqcDynamic == QUEUE_PERMANENT_DYNAMIC) || (mqcDynamic == QUEUE_TEMPORARY_DYNAMIC))  {
                        isDynamic = true;
                    }
                }
            
            }
            else
            {
                    if (mMQQueue_getQueueType == null)
                        mMQQueue_getQueueType = queueClass.getMethod("getQueueType");
                
                    int mqcQueuetype = ((Integer)mMQQueue_getQueueType.invoke(queue)).intValue();      
                    if ((mqcQueuetype == QUEUE_TYPE_LOCAL) || (mqcQueuetype == QUEUE_TYPE_CLUSTER))
                    {
                        if (mMQQueue_getDefinitionType == null)
                            mMQQueue_getDefinitionType = queueClass.getMethod("getDefinitionType");
                
                        int mqcDynamic = ((Integer)mMQQueue6_getDefinitionType.invoke(queue)).intValue();      
                        if ( (mqcDynamic == QUEUE_PERMANENT_DYNAMIC) || (mqcDynamic == QUEUE_TEMPORARY_DYNAMIC)) 
                        {
                            isDynamic = true;
                        }
                    }                   
            }
            
        }
        catch (Exception e)
        {
            MQPPLog.getLogger().warn(MQPPLog.getModule(),"CAQueueUtils:getDynamicQueue:Exception: "+ e.getMessage());
            MQPPLog.getLogger().debug(e);
        }
        return isDynamic;
    }

    /**
     * Returns Queue Name from JMS Destination Object 
     * @param Destination Object
     * @return Queue Name
     */
    
    public static String getDestinationQueueName(Object jmsDestinationObject) throws Exception
    {      
        // Reflection errors propagate to the caller, as the method declares Exception. A null name
        // comes back as "", and any other name is trimmed. The cached handle belongs to the first
        // object's class, so Method.invoke throws IllegalArgumentException for a later object that
        // is not an instance of that class.
        String queueName = "";

           if (mJmsDestinationImpl_getQueueName == null)
               mJmsDestinationImpl_getQueueName = jmsDestinationObject.getClass().getMethod("getQueueName");
           
           queueName = (String) mJmsDestinationImpl_getQueueName.invoke(jmsDestinationObject);
        
        return queueName == null ? "" : queueName.trim();
    
    }

    /**
     * Returns Queue Name from WMQ Destination Object 
     * @param Destination Object
     * @return Queue Name
     */
    
    public static String getWMQDestinationName(Object wmqDestinationObject) throws Exception
    {      
        // Works like getDestinationQueueName but calls getName(); a null result becomes "" and
        // other results are trimmed.
        String queueName = "";

           if (mwmqDestination_getName == null)
        	   mwmqDestination_getName = wmqDestinationObject.getClass().getMethod("getName");
           
           queueName = (String) mwmqDestination_getName.invoke(wmqDestinationObject);
        
        return queueName == null ? "" : queueName.trim();
    
    }

    /**
     * Returns Topic Name from JMS Destination Object 
     * @param Destination Object
     * @return Topic Name
     */
    
    public static String getDestinationTopicName(Object jmsDestinationObject) throws Exception
    {      
        // Reads getTopicName() through its own cached handle; a null result becomes "" and any
        // other is trimmed, and reflection errors reach the caller.
        String topicName = "";

           if (mJmsDestinationImpl_getTopicName == null)
               mJmsDestinationImpl_getTopicName = jmsDestinationObject.getClass().getMethod("getTopicName");
           
           topicName = (String) mJmsDestinationImpl_getTopicName.invoke(jmsDestinationObject);
        
        return topicName == null ? "" : topicName.trim();
    }


    /**
     * Returns Queue Name from MQQueue Object 
     * @param MQQueue 
     * @return Queue Name
     */
    
    public static String getJMSBaseQueueName(Object jmsMQQueueObject) throws Exception
    {      
        // Reads getBaseQueueName() reflectively and returns it trimmed, or "" when the call
        // returns null; failures are thrown to the caller.
        String queueName = "";

           if (mJMSMQQueue_getBaseQueueName == null)
               mJMSMQQueue_getBaseQueueName = jmsMQQueueObject.getClass().getMethod("getBaseQueueName");
           
           queueName = (String) mJMSMQQueue_getBaseQueueName.invoke(jmsMQQueueObject);
        
        return queueName == null ? "" : queueName.trim();
    
    }

    /**
     * Returns Topic Name from MQQueue Object 
     * @param MQQueue 
     * @return Topic Name
     */
    
    public static String getJMSBaseTopicName(Object jmsMQTopicObject) throws Exception
    {      
        // Reads getBaseTopicName() reflectively and returns it trimmed, or "" for null; failures
        // are thrown to the caller.
        String topicName = "";

           if (mJMSTopic_getBaseTopicName == null)
        	   mJMSTopic_getBaseTopicName = jmsMQTopicObject.getClass().getMethod("getBaseTopicName");
           
           topicName = (String) mJMSTopic_getBaseTopicName.invoke(jmsMQTopicObject);
        
        return topicName == null ? "" : topicName.trim();
    }
    
     /**
      * Returns definition type of the queue 
      * @param MQQueue object
      * @return definition type
      */
    public static int getQueueDefinitionType(Object mqQueue)
    {
        // Returns -1 for a null queue or any reflection failure; the failure is logged at debug.
        int definitionType = -1;
        if (mqQueue == null) return definitionType;
        try
        {
            // getDeclaredMethod only finds methods declared on that exact class, so the walk
            // climbs past com.ibm.mq.MQQueue and com.ibm.mq.MQDestination. Example: for a subclass
            // of MQQueue, the first superclass is MQQueue, the next is MQDestination, and the
            // class above that is where getInt is looked up.
            Class mqQueueSuperClass = mqQueue.getClass().getSuperclass();
            if (mqQueueSuperClass.getName().equals("com.ibm.mq.MQQueue"))
            {
                mqQueueSuperClass = mqQueueSuperClass.getSuperclass();
            }
            if (mqQueueSuperClass.getName().equals("com.ibm.mq.MQDestination"))
            {
                mqQueueSuperClass = mqQueueSuperClass.getSuperclass();
            }
            if (mqQueueSuperClass.getName().equals("com.ibm.msg.client.wmq.v6.base.internal.MQManagedObject"))
            {
                if (mMQManagedObject6_getInt == null)
                {
                    // setAccessible lets the call succeed even when getInt is not public. The
                    // cached handle is shared with getQueueType, so whichever runs first fixes it.
                    mMQManagedObject6_getInt = mqQueueSuperClass.getDeclaredMethod("getInt", new Class[] {Integer.TYPE});
                    mMQManagedObject6_getInt.setAccessible(true);
                }
                // getInt is called with selector 7, and the boxed Integer result is unboxed.
                definitionType = ((Integer)mMQManagedObject6_getInt.invoke(mqQueue, new Object[] {new Integer(7)})).intValue();
            }
            else
            {
                if (mMQManagedObject_getInt == null)
                {
                    mMQManagedObject_getInt = mqQueueSuperClass.getDeclaredMethod("getInt", new Class[] {Integer.TYPE});
                    mMQManagedObject_getInt.setAccessible(true);
                }
                definitionType = ((Integer)mMQManagedObject_getInt.invoke(mqQueue, new Object[] {new Integer(7)})).intValue();
            }
        }
        catch (Exception e)
        {
           MQPPLog.getLogger().debug(MQPPLog.getModule (), CLASS_NAME + "getQueueDefinitionType(mqQueue) ", e);
        }
        MQPPLog.getLogger().debug(MQPPLog.getModule (), CLASS_NAME + "getQueueDefinitionType(mqQueue) definitionType " + definitionType);
        return definitionType;
    }
    
    /**
     * Returns Queue Type of the MQQueue
     * @param MQQueue object
     * @return the Queue Type
     */
    public static int getQueueType(Object mqQueue)
    {
        // Walks the superclasses as getQueueDefinitionType does and shares its cached getInt
        // handles, but passes selector 20. Returns -1 for a null queue or any failure.
        int queueType = -1;
        if (mqQueue == null) return queueType;
        try
        {
            Class mqQueueSuperClass = mqQueue.getClass().getSuperclass();
            if (mqQueueSuperClass.getName().equals("com.ibm.mq.MQQueue"))
            {
                mqQueueSuperClass = mqQueueSuperClass.getSuperclass();
            }
            if (mqQueueSuperClass.getName().equals("com.ibm.mq.MQDestination"))
            {
                mqQueueSuperClass = mqQueueSuperClass.getSuperclass();
            }
            if (mqQueueSuperClass.getName().equals("com.ibm.msg.client.wmq.v6.base.internal.MQManagedObject"))
            {
                if (mMQManagedObject6_getInt == null)
                {
                    mMQManagedObject6_getInt = mqQueueSuperClass.getDeclaredMethod("getInt", new Class[] {Integer.TYPE});
                    mMQManagedObject6_getInt.setAccessible(true);
                }
                queueType = ((Integer)mMQManagedObject6_getInt.invoke(mqQueue, new Object[] {new Integer(20)})).intValue();
            }
            else
            {
                if (mMQManagedObject_getInt == null)
                {
                    mMQManagedObject_getInt = mqQueueSuperClass.getDeclaredMethod("getInt", new Class[] {Integer.TYPE});
                    mMQManagedObject_getInt.setAccessible(true);
                }
                queueType = ((Integer)mMQManagedObject_getInt.invoke(mqQueue, new Object[] {new Integer(20)})).intValue();
            }
        }
        catch (Exception e)
        {
           MQPPLog.getLogger().debug(MQPPLog.getModule (), CLASS_NAME + "getQueueType(mqQueue) ", e);
        }
        MQPPLog.getLogger().debug(MQPPLog.getModule (), CLASS_NAME + "getQueueType(mqQueue) queueType " + queueType);
        return queueType;
    }

    /**
     * Returns Open Options of the MQQueue
     * @param MQQueue object
     * @return  Open Options
     */
    public static int getQueueOpenOptions(Object mqQueue)
    {
        // Returns -1 for a null queue or any failure. getField finds only public fields, inherited
        // ones included, so openOptions must be public on the object's class or one of its
        // superclasses.
        int qOpenOptions = -1;
        if (mqQueue == null) return qOpenOptions;
        try
        {
            Class mqQueueClass = mqQueue.getClass();
            if (mqQueueClass.getName().equals("com.ibm.msg.client.wmq.v6.base.internal.MQQueue"))
            {
                if (fMQManagedObject6_openOptions == null)
                    fMQManagedObject6_openOptions = mqQueueClass.getField("openOptions");
                
                // Field.get boxes the int field value, hence the cast to Integer before unboxing.
                qOpenOptions = ((Integer)fMQManagedObject6_openOptions.get(mqQueue)).intValue();
            }
            else
            {
                if (fMQManagedObject_openOptions == null)
                    fMQManagedObject_openOptions = mqQueueClass.getField("openOptions");
                
                qOpenOptions = ((Integer)fMQManagedObject_openOptions.get(mqQueue)).intValue();
            }
        }
        catch (Exception e)
        {
           MQPPLog.getLogger().debug(MQPPLog.getModule (), CLASS_NAME + "getQueueOpenOptions(mqQueue) ", e);
        }
        MQPPLog.getLogger().debug(MQPPLog.getModule (), CLASS_NAME + "getQueueOpenOptions(mqQueue) qOpenOptions " + qOpenOptions);
        return qOpenOptions;
    }
    
    /**
     * Returns base queue name of the MQQueue. If the queue is an alias, the base queue name is the name of the queue to
     * which the alias resolves. If the queue is a local queue (or the model queue for a dynamic queue),
     * this name is the same as the queue name.
     * @param MQQueue object
     * @return Base Queue Name 
     */
    public static String getBaseQueueName(Object mqQueue)
    {
        // Returns null for a null queue or any failure, including a null attribute string, since
        // trim() is applied to the call's result inside the try.
        String baseQName = null;
        if (mqQueue == null) return baseQName;
        try
        {
            Class mqQueueClass = mqQueue.getClass();
            if (mqQueueClass.getName().equals("com.ibm.msg.client.wmq.v6.base.internal.MQQueue"))
            {
                if (mMQManagedObject_getAttributeString == null)
                {
                    mMQManagedObject_getAttributeString = mqQueueClass.getMethod("getAttributeString", new Class[] {Integer.TYPE, Integer.TYPE});
                }
                // getAttributeString is called with the two int arguments 2002 and 48, and the
                // result is trimmed.
                baseQName = ((String)mMQManagedObject_getAttributeString.invoke(mqQueue, new Object[] {new Integer(2002),new Integer(48)})).trim();
             }
            else
            {
                if (mMQManagedObject6_getAttributeString == null)
                {
                    mMQManagedObject6_getAttributeString = mqQueueClass.getMethod("getAttributeString", new Class[] {Integer.TYPE, Integer.TYPE});
                }
                baseQName = ((String)mMQManagedObject6_getAttributeString.invoke(mqQueue, new Object[] {new Integer(2002),new Integer(48)})).trim();
           }
        }
        catch (Exception e)
        {
           MQPPLog.getLogger().debug(MQPPLog.getModule (), CLASS_NAME + "getBaseQueueName(mqQueue) ", e);
        }
        MQPPLog.getLogger().debug(MQPPLog.getModule (), CLASS_NAME + "getBaseQueueName(mqQueue) baseQName " + baseQName);
        return baseQName;
    }

    
    /* Fields for reading the destination of activation spec and listener sessions */
    private static Field sDelegate = null;
    /**
     * Shared with getListenerDestinationName, so the Field both methods use is the one found by
     * whichever method runs first.
     */
    private static Field sProviderSession = null;
    private static Field sAsfDestination = null;
    private static Field sProperties = null;
    private static Method mGetDestination = null;
    
    public static String getActivationSpecDestinationName(Object jmsObject)
    {
        // Follows the private chain delegate, providerSession, asfDestination and properties, then
        // calls getBaseQueueName() on the last object. A missing field, a null link or a null
        // jmsObject throws inside the try and gives null after a debug log.
        String fQueueName = null;
        try
        {
            // delegate is looked up on the superclass of jmsObject's class; the later fields are
            // looked up on the runtime class of each linked object.
            Class jmsObjectclass = jmsObject.getClass().getSuperclass();
            if (sDelegate == null)
            {
                sDelegate = jmsObjectclass.getDeclaredField("delegate");
                sDelegate.setAccessible(true);
            }
            Object delegateObject = sDelegate.get(jmsObject);
            
            if (sProviderSession == null)
            {
                sProviderSession = delegateObject.getClass().getDeclaredField("providerSession");
                sProviderSession.setAccessible(true);
            }
            Object providerSessionObject = sProviderSession.get(delegateObject);
            
            if (sAsfDestination == null)
            {
                sAsfDestination = providerSessionObject.getClass().getDeclaredField("asfDestination");
                sAsfDestination.setAccessible(true);
            }
            Object asfDestinationObject = sAsfDestination.get(providerSessionObject);
            
            if (sProperties == null)
            {
                sProperties = asfDestinationObject.getClass().getDeclaredField("properties");
                sProperties.setAccessible(true);
            }
            Object propertiesObject = sProperties.get(asfDestinationObject);
            if (mGetDestination == null)
            {
                mGetDestination = propertiesObject.getClass().getMethod("getBaseQueueName");
            }
            fQueueName =(String)mGetDestination.invoke(propertiesObject);
        }
        catch (Exception e)
        {
            MQPPLog.getLogger().debug(MQPPLog.getModule (), CLASS_NAME + "getActivationSpecDestinationName", e);
        }
        return fQueueName;
    }
    
    /**
     * Reaches the same properties object as getActivationSpecDestinationName, starting from
     * providerSession on the session itself. Any failure is logged at debug and gives null.
     */
    public static String getListenerDestinationName(Object jmsSessionObject)
    {
        String fQueueName = null;
        try
        {
            if (sProviderSession == null)
            {
                // The class declaring providerSession is the superclass, or the one above it
                // unless the superclass is JmsSessionImpl. This search happens only while the
                // shared field is still empty.
                Class providerSessionCls = jmsSessionObject.getClass().getSuperclass();
                if (!providerSessionCls.getName().equals("com.ibm.msg.client.jms.internal.JmsSessionImpl"))
                {
                    providerSessionCls = providerSessionCls.getSuperclass();
                }
                sProviderSession = providerSessionCls.getDeclaredField("providerSession");
                sProviderSession.setAccessible(true);
            }
            Object providerSessionObject = sProviderSession.get(jmsSessionObject);
            
            if (sAsfDestination == null)
            {
                // Here asfDestination is looked up on the superclass of the provider session's
                // class, unlike the activation-spec path.
                sAsfDestination = providerSessionObject.getClass().getSuperclass().getDeclaredField("asfDestination");
                sAsfDestination.setAccessible(true);
            }
            Object asfDestinationObject = sAsfDestination.get(providerSessionObject);
            
            if (sProperties == null)
            {
                sProperties = asfDestinationObject.getClass().getDeclaredField("properties");
                sProperties.setAccessible(true);
            }
            Object propertiesObject = sProperties.get(asfDestinationObject);
            if (mGetDestination == null)
            {
                mGetDestination = propertiesObject.getClass().getMethod("getBaseQueueName");
            }
            fQueueName =(String)mGetDestination.invoke(propertiesObject);
        }
        catch (Exception e)
        {
            MQPPLog.getLogger().debug(MQPPLog.getModule (), CLASS_NAME + "getListenerDestinationName", e);
        }
        return fQueueName;
    }


    /* Fields for reading the destination from an MQSession's exception listener */

    
    private static Field sCommonSess = null;
    /**
     * These handles serve only getActivationSpecDestinationQueueName and are filled on its first
     * successful pass through each step.
     */
    private static Field sConnection = null;
    private static Field sExceptionListenerProxy = null;
    private static Field sListener = null;
    private static Field sDestination = null;
    private static Method mgetDestinationQueue = null;

    /**
     * Follows commonSess, connection, exceptionListenerProxy, eListener and theDestination, then
     * calls getBaseQueueName() on the destination. Any missing field or null link is logged at
     * debug and gives null.
     */
    public static String getActivationSpecDestinationQueueName(Object jmsObject)
    {
        String fQueueName = null;
        try
        {
            // commonSess is read from com.ibm.mq.jms.MQSession itself or, for any other class,
            // from its direct superclass.
            Class jmsObjectclass = jmsObject.getClass();
            if (!jmsObjectclass.getName().equals("com.ibm.mq.jms.MQSession"))
                jmsObjectclass = jmsObjectclass.getSuperclass();            
            
            if (sCommonSess == null)
            {
                sCommonSess = jmsObjectclass.getDeclaredField("commonSess");
                sCommonSess.setAccessible(true);
            }
            Object commonSessObject = sCommonSess.get(jmsObject);
            
            if (sConnection == null)
            {
                sConnection = commonSessObject.getClass().getDeclaredField("connection");
                sConnection.setAccessible(true);
            }
            Object connectionObject = sConnection.get(commonSessObject);
            
            if (sExceptionListenerProxy == null)
            {
                sExceptionListenerProxy = connectionObject.getClass().getDeclaredField("exceptionListenerProxy");
                sExceptionListenerProxy.setAccessible(true);
            }
            Object exceptionListenerProxyObject = sExceptionListenerProxy.get(connectionObject);
            
            if (sListener == null)
            {
                sListener = exceptionListenerProxyObject.getClass().getDeclaredField("eListener");
                sListener.setAccessible(true);
            }
            Object  eListenerObject = sListener.get(exceptionListenerProxyObject);
            
            // theDestination is looked up on the runtime class of the listener object reached
            // through the proxy.
            if (sDestination == null)
            {
                sDestination = eListenerObject.getClass().getDeclaredField("theDestination");
                sDestination.setAccessible(true);
            }
            Object theDestinationObject = sDestination.get(eListenerObject);
            if (mgetDestinationQueue == null)
            {
            	mgetDestinationQueue = theDestinationObject.getClass().getMethod("getBaseQueueName");
            }
            fQueueName =(String)mgetDestinationQueue.invoke(theDestinationObject);
        
        }
        catch (Exception e)
        {
            MQPPLog.getLogger().debug(MQPPLog.getModule (), CLASS_NAME + "getActivationSpecDestinationqueueName", e);
        }
        return fQueueName;
    }
}
