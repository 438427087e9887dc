package com.dorratra.powerpack.websphereMQ.agent.extensions.nameformatter.utils;

import com.dorratra.powerpack.websphereMQ.agent.extensions.nameformatter.Kconstants;
import com.dorratra.powerpack.websphereMQ.agent.extensions.tracer.MQTransactionTracerUtil;
import com.dorratra.powerpack.websphereMQ.agent.extensions.tracer.TraceProperties;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * this class maintains the Queue VO's per queue manager in a weakHashMap.
 * <p>
 * to get the QueueVO we need to use the public static method
 * {@link #getQueueVO(Object, String)}.
 * </p>
 * <p>
 * Here {@link #qmVOsMap} will maintain the information about the queue manager
 * specific QueueVO's.key will be the Queue manager object and the value will be
 * the queue manager specific QueueVO's.Here we are using {@link WeakHashMap} so
 * entries disappear once the queue manager object is no longer referenced.
 * 
 * </p>
 */
public final class QueueManagerRepository implements Kconstants {

	private static final String CLASS_NAME = "QueueManagerRepository.";

	private static final Object MUTEX_LOCK = new Object();

	// the Map has a reference "WeakReference" of the queue manager object
	// and the sub QueueVoMap contains the mapping of queue name and
	// queue vo.
	// QM1 Object
	// -> QueueVO1
	// -> QueueVO2
	// QM2 Object
	// -> QueueVO1
	// -> QueueVO2
	private static Map qmVOsMap = new WeakHashMap();

	// QueueVO's collected while discovery is enabled.
	private static List queuevosList = new CopyOnWriteArrayList();

	/**
	 * this method will return queue VO based on the qmObject. if the Queue VO
	 * map exists in the {@link #qmVOsMap} then qmVOsMap.get(qmObj) will return
	 * non null object.Here qmVOsMap is a weakHashMap.So when the queue manager
	 * object reference is removed from other objects then corresponding
	 * Queue(String) and QueueVO map WeakReference entry also removed from map.
	 * 
	 * <p>
	 * qm1Obj -> Queue1->QueueVO1 Queue2->QueueVO2 qm2Obj -> Queue1->QueueVO1
	 * Queue2->QueueVO2
	 * </p>
	 * 
	 * @param qmObj
	 *            - queue manager object
	 * @param queueName
	 *            - queue name
	 * @return returns the object.If the Map already contains the corresponding
	 *         queue and Queue VO entry then it will return the QueueVO value.
	 */
	public static QueueVO getQueueVO(Object qmObj, String queueName) {
		QueueVO vo = null;

		// if the queue manager object is non null then proceed.
		if (qmObj != null) {
			Map queueVOsMap = null;

			// try getting the vo from the map based on the objects existance.
			synchronized (MUTEX_LOCK) {
				queueVOsMap = (Map) qmVOsMap.get(qmObj);
				if (queueVOsMap != null) {
					// try getting the queue VO based existance of the queue name
					// inside the queueVOMap.
					vo = (QueueVO) queueVOsMap.get(queueName);
				}
			}

			// here we are having the VO as null value.we need to try creating
			// the new VO.
			if (vo == null) {
				// Creation opens a temporary queue, so it runs outside the lock to keep the lock
				// short.
				vo = createQueueVO(qmObj, queueName);

				// a null vo means the creation failed, so do not proceed further.
				if (vo != null) {
					// creating empty object to synchronise the mutable changes.
					synchronized (MUTEX_LOCK) {

						// try getting the vo Map from the qmvoMap. if the qm
						// object exists then this call will be success.
						queueVOsMap = (Map) qmVOsMap.get(qmObj);
						// A new inner map is only put into qmVOsMap once a VO is actually stored
						// in it.
						if (queueVOsMap == null) {
							// in this block we need to proceed with the
							// creation of the queue Map based on the qm object.

							queueVOsMap = new HashMap();
						}

						// we have queueVOsMap here.
						// now we can try to get the Qeue VO based on the
						// queue name.
						// if this returns non null value then the queue vo will
						// be existed.
						QueueVO v = (QueueVO) queueVOsMap.get(queueName);

						// Rechecked under the lock so concurrent callers for the same queue name
						// end up sharing one VO.
						if (v == null) {
							// this block represents the actual creation of the
							// queueVO.
							// creation of new queue VO has been completed.So
							// putting the new queue VO to the vomap.
							queueVOsMap.put(new String(queueName), vo);

							// putting the submap to the qmvoMap.
							qmVOsMap.put(qmObj, queueVOsMap);

							// add the QueueVO to the queuevosList if the
							// conditions are satisfied.
							if (TraceProperties.shouldStartDiscovery()) {
								// also check that the vo should be already
								// existed in the list or not.
								if (!queuevosList.contains(vo)) {
									// The list holds strong references, so listed VOs outlive
									// their map entries until the list is cleared.
									queuevosList.add(vo);
								}
							}

						} else {
							// here we are reusing the existing queue vo.so that
							// the map will be contain only one representation of
							// a particular QueueVO.
							vo = v;
						}
					}
				}
			}
		}

		return vo;
	}

	/**
	 * creates the QueVO object based on the queManager object and the
	 * queue name.
	 * 
	 * @param qmgrObj
	 *            - queue manager object
	 * @param queueName
	 *            - queue name
	 * @return QueueVO - returns teh created queue vo.
	 */
	private static QueueVO createQueueVO(Object qmgrObj, String queueName) {
		QueueVO queueVO = null;
		Object queue = null;
		boolean tempQueueCreated = false;
		// A null result means no VO is created and the lookup returns null.
		queue = MQTransactionTracerUtil.createTemporaryQueue(qmgrObj, queueName);
		// if the creation of temporary queue became success then proceed.
		if (queue != null) {
			tempQueueCreated = true;
			queueVO = QueueRepository.createQueueVO(queue, queueName);
		}
		// Only a queue opened here is closed; nothing is closed when the open failed.
		if (tempQueueCreated) {
			MQTransactionTracerUtil.closeQueue(queue);
		}
		return queueVO;
	}

	/**
	 * @return the qmVOsMap
	 */
	public static Map getQmVOsMap() {
		// The live map is returned; callers share it with this class.
		return qmVOsMap;
	}

	/**
	 * @return the queuevosList
	 */
	public static List getQueuevosList() {
		// The live list is returned; callers see later additions.
		return queuevosList;
	}

}
