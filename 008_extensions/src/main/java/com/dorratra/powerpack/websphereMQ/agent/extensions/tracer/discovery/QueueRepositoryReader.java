package com.dorratra.powerpack.websphereMQ.agent.extensions.tracer.discovery;

import com.dorratra.powerpack.websphereMQ.agent.extensions.nameformatter.utils.QueueManagerRepository;
import com.dorratra.powerpack.websphereMQ.agent.extensions.nameformatter.utils.QueueRepository;
import com.dorratra.powerpack.websphereMQ.agent.extensions.nameformatter.utils.QueueVO;

import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Turns the queues that the name formatting and the tracers discovered into queue packets for the
 * discovery writer.
 */
public final class QueueRepositoryReader {

	/**
	 * Packet to the time it was last sent, 0 while it was never sent. A concurrent map, because the
	 * writer puts into and removes from it while iterating.
	 */
	private static final ConcurrentHashMap queuePackets = new ConcurrentHashMap();

	/**
	 * The class has only static members and no instances.
	 */
	private QueueRepositoryReader() {
	}

	/**
	 * Moves the queues discovered since the last call from the repositories' lists into the packet
	 * map and returns the live map.
	 */
	public static Map getQueuePackets() {
		readQueueVOs(QueueRepository.getQueuevosList());
		// A queue found in both repositories still yields one packet, because putIfAbsent keeps
		// the first.
		readQueueVOs(QueueManagerRepository.getQueuevosList());
		return queuePackets;
	}

	private static void readQueueVOs(List queueVOs) {
		// The lists are copy-on-write: the iterator works on a snapshot while entries are removed.
		Iterator it = queueVOs.iterator();
		while (it.hasNext()) {
			QueueVO queueVO = (QueueVO) it.next();
			// putIfAbsent keeps an existing entry's value, so a rediscovered queue does not lose
			// its last-sent time.
			queuePackets.putIfAbsent(new QueuePacket(queueVO), new Long(0));
			// Each queue is removed once it has been read, so the next call sees only queues
			// discovered since this one.
			queueVOs.remove(queueVO);
		}
	}
}
