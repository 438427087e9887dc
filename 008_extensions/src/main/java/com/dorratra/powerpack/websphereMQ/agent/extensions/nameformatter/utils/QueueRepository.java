package com.dorratra.powerpack.websphereMQ.agent.extensions.nameformatter.utils;

import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.powerpack.websphereMQ.agent.extensions.nameformatter.Kconstants;
import com.dorratra.powerpack.websphereMQ.agent.extensions.nameformatter.logger.MQPPLog;
import com.dorratra.powerpack.websphereMQ.agent.extensions.tracer.MQTransactionTracerUtil;
import com.dorratra.powerpack.websphereMQ.agent.extensions.tracer.TraceProperties;

import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * this class works as a repository of queue's. Class maintains the information
 * about the queue's in the weak hashmap.
 * 
 * 
 */
public final class QueueRepository implements Kconstants {

	private static final String CLASS_NAME = "QueueRepository.";

	// Queue Mapping related to Queue Objects.
	// here we are using the WeakHashMap,so if the Queue Object is removed then
	// the queueVO associated also removed.
	private static Map queueVOsMap = new WeakHashMap();

	// creating empty object to synchronise the mutable changes.
	private static final Object MUTEX_LOCK = new Object();
	
	/**
	 * Public and mutable; getQueuevosList and removeQueuevosList work on this same list.
	 */
	public static List queuevosList = new CopyOnWriteArrayList();


	/**
	 * this method will create the queue vo based on the queObject.
	 * 
	 * <p>
	 * {@link #queueVOsMap} will maintain the information WeakMap which has the
	 * Queue object specific QueueVO Object info.If the queue map is not exits
	 * for the Queue object then this call will create the new QueueVO object
	 * and then maintains the object in the map.
	 * </p>
	 * 
	 * @param mqQueue
	 *            - Queue Object(MQQueue/MQSPIQueue)
	 * @param queueName
	 *            - queue name; taken from the queue object when empty.
	 * @return returns the created/existing QueueVO object based on the queue
	 *         object.
	 */
	public static QueueVO getQueueVO(Object mqQueue, String queueName) {
		QueueVO vo = null;
		if (mqQueue != null) {
			if (queueName == null || queueName.trim().length() == 0) {
				// get the queue name from queue object
				queueName = MQTransactionTracerUtil.getQueueName(mqQueue);
			}

			// get the QueueVo from queueVOsMap based on queue.
			synchronized (MUTEX_LOCK) {
				vo = (QueueVO) queueVOsMap.get(mqQueue);
			}
			// if the queue Map entry is already exists then check if the
			// queue name also equal then proceed.
			if (vo == null
					|| !(vo.getQueueName()).equalsIgnoreCase(queueName)) {
				// here we need to try creating the
				// vo based on the mqObject.
				vo = createQueueVO(mqQueue, queueName);
				// the QueueVO is not null.
				if (vo != null) {

					// creating empty object to synchronise the mutable changes.
					synchronized (MUTEX_LOCK) {

						// try getting a vo from the map based on the queue
						// object existence.
						QueueVO v = (QueueVO) queueVOsMap.get(mqQueue);

						// Rechecked under the lock; when another thread stored a VO first, that
						// one is returned and the new one is dropped.
						if (v == null) {
							// new QueueVO entry to be added to the queueVo Map.
							queueVOsMap.put(mqQueue, vo);
							// add the QueueVO to the queuevosList if the
							// conditions are satisfied.
							if (TraceProperties.shouldStartDiscovery()) {
								// should not contain the vo in the list.
								if (!queuevosList.contains(vo)) {
									// Entries added only while discovery is on; the list keeps
									// them until removeQueuevosList.
									queuevosList.add(vo);
								}
							}
						} else {
							// here we are using the previously existing queue
							// vo in place of creating new one.
							vo = v;
						}
					}
				}
			}
		}
		return vo;
	}
	
	/**
	 * this method will create the queue vo based on the queue object or qmobject.
	 * 
	 * here we are using the QueueManager properties to get the Queue manager.
	 * Here properties are used along with the mqQueue along with the queue name. mqQueue SHOULD NOT BE NULL.
	 * 
	 * @param mqQueue
	 *            - Queue Object(MQQueue/MQSPIQueue)
	 * @param queueName
	 * 		      - queue name.
	 * @param properties
	 * 			  - Queue Manager properties to get the queue manager object.
	 * @return returns the created/existing QueueVO object based on the queue
	 *         object, or null if the queue name or the properties are missing.
	 */
	public static QueueVO getQueueVO(Object mqQueue,String queueName, Hashtable properties) {
		QueueVO vo = null;
		Object qmgrObj = null;
		if (mqQueue != null) {
			// get the QueueVo from queueVOsMap based on queue.
			synchronized (MUTEX_LOCK) {
				vo = (QueueVO) queueVOsMap.get(mqQueue);
			}
			// The cached VO is looked up first, but a missing name or properties returns null even
			// when a VO is cached.
			if (queueName == null || queueName.trim().length() == 0||properties == null) {
				return null;
			}
			// if QueueVo is null or queue name is not matching then we are trying to create the QueueVO value.
			if (vo == null|| !(vo.getQueueName()).equalsIgnoreCase(queueName)) {
				qmgrObj = CAQueueManagerUtils.getQueueManagerObject(mqQueue,properties);
				if(qmgrObj != null){
					// request/response queue: return a minimal predefined VO without caching it.
					if(properties.get("reqresponse")!=null){
						 // Passing null builds the VO without a queue manager lookup result from a
						 // real queue; the value 1 is the predefined definition type.
						 vo= generateQueueVO(null, queueName);
						 vo.setQueueDefinitionType(1);
						 vo.setDynamic(false);
						 return vo;
					}
					// else try getting the queue VO of the given name.
					vo = createQueueVO(qmgrObj,queueName);
					if (vo != null) {
						// creating empty object to synchronise the mutable changes.
						synchronized (MUTEX_LOCK) {
							// try getting a vo from the map based on the queue object existence.
							QueueVO v = (QueueVO) queueVOsMap.get(mqQueue);
	
							// Same double check as the two-argument getQueueVO so one VO is kept
							// per queue object.
							if (v == null) {
								// new QueueVO entry to be added to the queueVo Map.
								queueVOsMap.put(mqQueue, vo);
								// add the QueueVO to the queuevosList if the conditions are satisfied.
								if (TraceProperties.shouldStartDiscovery()) {
									// should not contain the vo in the list.
									if (!queuevosList.contains(vo)) {
										queuevosList.add(vo);
									}
								}
							} else {
								// here we are using the previously existing queue
								// vo in place of creating new one.
								vo = v;
							}
						}
					}
				}
			}
		}
		return vo;
	}

	/**
	 * will create a new QueueVO based on the queue and return it.
	 * <p>
	 * for a local queue the queue definition type is stored and the vo is
	 * marked dynamic when the queue is temporary or permanent dynamic.
	 * </p>
	 * <p>
	 * for an alias queue the base queue name, type and (for a local base queue)
	 * definition type are stored.
	 * </p>
	 * 
	 * @param mqObject
	 *            - Queue object
	 * @param queueName
	 *            - queue name
	 * @return returns the queue vo based on the mqObject
	 */
	public static QueueVO createQueueVO(Object mqObject, String queueName) {
		MQPPLog.getLogger().debug(MQPPLog.getModule(),
				CLASS_NAME + "createQueueVO(queue) entry");

		QueueVO vo = null;
		Object queue = null;
		boolean tempQueueCreated = false;

		// here we need to check the queue having inquire flag set or not.
		if (isQueueHasInquire(mqObject)) {
			queue = mqObject;
		} else {
			// here we are trying to get the queue by creating a temp queue on
			// fly.

			queue = MQTransactionTracerUtil.createTemporaryQueue(mqObject,
					queueName);
			// if queue object creation become success then the temp queue
			// must be closed later.
			if (queue != null) {
				// Only a queue opened here is closed at the end of the method.
				tempQueueCreated = true;
			}
		}

		// generate the queue info based on queue name.
		vo = generateQueueVO(queue, queueName);

		// get the queue type.
		int queueType = CAQueueUtils.getQueueType(queue);
		if (queueType != -1) {
			vo.setQueueType(queueType);
		}

		// if the queue type is local then get the queue definition type.
		int queueDefType = -1;
		// Definition type and dynamic flag are only read for local queues.
		if (queueType == QueueVO.QUEUETYPE_LOCAL) {
			queueDefType = CAQueueUtils.getQueueDefinitionType(queue);
			if (queueDefType != -1) {
				vo.setQueueDefinitionType(queueDefType);
			}
			// check for the queue is Temporary dynamic
			// or permanent dynamic
			if (queueDefType == QueueVO.QUEUEDEFTYPE_TEMPORARY_DYNAMIC
					|| queueDefType == QueueVO.QUEUETYPE_PERMANENT_DYNAMIC) {
				vo.setDynamic(true);
			}
		} else if (queueType == QueueVO.QUEUETYPE_ALIAS) {
			// get the base queue name of the alias queue.
			String baseQName = CAQueueUtils.getBaseQueueName(queue);
			// A fresh VO has no base name, so this check is always true for VOs built just above.
			if (vo.getBaseQueueName() == null
					|| vo.getBaseQueueName().trim().length() == 0
					|| !vo.getBaseQueueName().equals(baseQName)) {
				vo.setBaseQueueName(baseQName);

				// need to create the base queue object.
				Object baseQueue = MQTransactionTracerUtil.createTemporaryQueue(queue, baseQName);
				int baseQType = CAQueueUtils.getQueueType(baseQueue);
				vo.setBaseQueueType(baseQType);
				if (baseQType == QueueVO.QUEUETYPE_LOCAL) {
					int baseQDefType = CAQueueUtils
							.getQueueDefinitionType(baseQueue);
					vo.setBaseQueueDefinitionType(baseQDefType);
				}
				
				// close the baseQueue.
				MQTransactionTracerUtil.closeQueue(baseQueue);
			}
		}
		// if the temp queue creation got success then only we need to close the
		// temp queue object.
		if (tempQueueCreated) {
			MQTransactionTracerUtil.closeQueue(queue);
		}

		MQPPLog.getLogger().debug(MQPPLog.getModule(),
				CLASS_NAME + "createQueueVO(queue) exit");
		return vo;
	}

	/**
	 * this method will check weather the queue object having inquire
	 * permissions or not.If the queue have the permissions then this method
	 * will return true,else it will return false. Only MQQueue and MQSPIQueue
	 * objects are checked; a queue opened for output only counts unless it is
	 * a cluster queue.
	 * 
	 * @param queue
	 *            - queue object
	 * @return - if the queue has inquire flag set then returns true,else false.
	 */
	private static boolean isQueueHasInquire(Object queue) {
		boolean inquireFlag = false;
		Class mqclass = queue.getClass();
		String mqClassName = mqclass.getName();
		// Other queue classes always return false, so createQueueVO opens a temporary queue for
		// them.
		if(mqClassName.equals("com.ibm.mq.MQQueue")||mqClassName.equals("com.ibm.mq.MQSPIQueue")){
			int queueOpenOptions = CAQueueUtils.getQueueOpenOptions(queue);
			// 0x60 is two option bits; both set counts as inquire-capable, whatever the queue
			// type.
			if ((queueOpenOptions & 0x60) == 96) {
				inquireFlag = true;
			} else if ((queueOpenOptions & 0x20) == 32) {
				int queueType = CAQueueUtils.getQueueType(queue);
				if (queueType != QueueVO.QUEUETYPE_CLUSTER) {
					inquireFlag = true;
				}
			}
		}
		MQPPLog.getLogger().debug(MQPPLog.getModule(),
				CLASS_NAME + "isQueueHasInquire(queue) inquireFlag "+inquireFlag);
		return inquireFlag;
	}

	/**
	 * this method will add queue vo to the queue repository. The queue object
	 * is taken from the return value of the invocation, a QueueVO is created
	 * for it as a local temporary dynamic queue and stated in the
	 * queueRepository Map.
	 * {@link #queueVOsMap} will hold the WeakReference of queue object and
	 * corresponding queue vo has the value.
	 * 
	 * @param invocationdata
	 *            - invocation data whose return value is the queue object
	 * @param isDynamic
	 *            - whether the queue is dynamic
	 */
	public static void addQueueVO(InvocationData invocationdata,
			boolean isDynamic) {
		
		MQPPLog.getLogger().debug(MQPPLog.getModule(),
				CLASS_NAME + "addQueueVO(InvocationData,boolean) entry");

		QueueVO vo = null;
		// The queue object is the return value of the traced call; a null return adds nothing.
		Object queueObj = invocationdata.getInvocationReturnValueAsObject();
		if (queueObj != null) {
			try {
				String queueName = MQTransactionTracerUtil
						.getQueueName(queueObj);
				vo = generateQueueVO(queueObj, queueName);
				vo.setQueueType(QueueVO.QUEUETYPE_LOCAL);
				vo.setQueueDefinitionType(QueueVO.QUEUEDEFTYPE_TEMPORARY_DYNAMIC);
				vo.setDynamic(isDynamic);
				// creating empty object to synchronise the mutable changes.
				synchronized (MUTEX_LOCK) {
					// Put without a prior check, so this replaces any VO already stored for the
					// queue object.
					queueVOsMap.put(queueObj, vo);
				}
			} catch (Exception ex) {
				MQPPLog.getLogger().debug(MQPPLog.getModule(),
						CLASS_NAME + "addQueueVO(InvocationData,boolean) ", ex);
			}
		}

		MQPPLog.getLogger().debug(MQPPLog.getModule(),
				CLASS_NAME + "addQueueVO(InvocationData,boolean) exit");
	}

	/**
	 * will generate the minimal QueueVO object by giving the basic info. We
	 * will set the Qm Value object based on the queue manager of the queue
	 * and the queue name.
	 * 
	 * @param queueObj
	 *            - queue object
	 * @param queueName
	 *            - queue name of the queueObj.
	 * @return the generated QueueVO
	 */
	private static QueueVO generateQueueVO(Object queueObj, String queueName) {
		QueueVO vo = new QueueVO();
		// set the qm value based on the queue manager of the queue.
		Object qmObj = MQTransactionTracerUtil.getQueueManager(queueObj);
		QMVO qmVO = QMRepository.getQMVO(qmObj);
		vo.setQMVO(qmVO);
		// set the queue name.
		if (queueName != null && queueName.length() != 0) {
			vo.setQueueName(queueName);
		}
		return vo;
	}

	/**
	 * @return the queuevosList
	 */
	public static List getQueuevosList() {
		return queuevosList;
	}
	
	public static void removeQueuevosList(){
		// Clears the shared discovery list; map entries are not affected.
		queuevosList.clear();
	}

}
