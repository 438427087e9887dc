/*
 * Runs as a background thread that keeps pushing discovery queue packets to the discovery queue.
 * run loops forever: it closes any previous queue manager, blocks in
 * MQDiscoveryQM.establishAutoDiscoveryQM until a connection exists, opens a put handle on the
 * configured queue, then calls writeQueuePacketsToMQMonitorAgents every 30 seconds. A write
 * exception closes the queue handle and sends control back to reconnect. Packets come from
 * QueueRepositoryReader as a map from packet to last send time, and checkPacketToSend decides from
 * those times which ones go out.
 */
package com.dorratra.powerpack.websphereMQ.agent.extensions.tracer.discovery;

import com.dorratra.powerpack.websphereMQ.agent.extensions.tracer.TraceProperties;
import com.dorratra.powerpack.websphereMQ.agent.extensions.tracer.handshake.Reflection;
import com.dorratra.util.feedback.IModuleFeedbackChannel;

import java.util.Iterator;
import java.util.Map;

public final class MQDiscoveryDataWriter extends Thread implements
		MQDiscoveryConstants {

	private IModuleFeedbackChannel logger = null;
	private static String queuename = TraceProperties.MQ_DISCOVERY_QUEUE_NAME_VALUE;
	// MQ open options for writing: output, inquire and fail if quiescing
	private static Integer OPEN_WRITE_OPTIONS = new Integer(8240);
	private String agentName = null;
	/**
	 * Replaced by each successful createQueueHandle; stays null until the first one, and keeps the
	 * old handle after it is closed on a write failure.
	 */
	private static Object writeQueue = null;
	private static MQDiscoveryDataWriter instance = null;
	private MQDiscoveryDataPacket discoveryDataPkt = null;
	/**
	 * Hides the interface's shared list of the same name; refreshed from QueueRepositoryReader at
	 * the start of each write pass, with a Long timestamp per packet where 0 means never sent.
	 */
	private Map queuePackets = null;
	private int count = 0;
	

	/**
	 * Passes the logger to MQDiscoveryQM, and through it to MQDiscoveryConnector, so the
	 * connection code has a logger before run first calls it.
	 */
	public MQDiscoveryDataWriter(String agentName, String threadName,
			IModuleFeedbackChannel feedback) {

		super(threadName);
		this.logger = feedback;
		this.agentName = agentName;
		MQDiscoveryQM.setIModuleFeedbackChannel(logger);
		discoveryDataPkt = MQDiscoveryDataPacket.getInstance(agentName, logger);
	}
	
	public void setAgentName(String agentName)
	{
		this.agentName = agentName;
		discoveryDataPkt.setAgentName(agentName);
	}

	public static synchronized MQDiscoveryDataWriter getInstance(
			String agentName, String threadName, IModuleFeedbackChannel feedback) {
		if (instance == null) {
			instance = new MQDiscoveryDataWriter(agentName, threadName, feedback);
		}
		return instance;
	}

	public void run() {
		logger.info(discoveryModule, "Started the autodiscovery writer thread ");
		Object mqDiscoveryQM = null;
		
		while (true) {
			if (mqDiscoveryQM != null) {
				try {
					//Closing the previous open connection before getting new instance.
					logger.debug(discoveryModule, "Closing old autodiscovery queuemanager connection for writer");
					Reflection.closeMQQueueManager(mqDiscoveryQM);
				} catch (Exception e) {
					// no action required
				}
			}
			// Does not return until a connection is made, so the thread blocks here while the
			// queue manager is unreachable.
			mqDiscoveryQM = MQDiscoveryQM.establishAutoDiscoveryQM();
			
			if(mqDiscoveryQM != null){

				boolean successfulQueueConn = createQueueHandle(mqDiscoveryQM);
				if(successfulQueueConn){
					while(true){
						boolean done = writeQueuePacketsToMQMonitorAgents();
						// Only an exception while sending makes this false; individual puts that
						// return false are just logged.
						if(!done){
							//problem in writing queues.
							if(writeQueue != null){
								try{
									Reflection.closeMQQueue(writeQueue);
								}
								catch(Exception e)
								{
									
								}
							}
							//Going back to get a new queue manager handle.
							break;
						}
						else{
							//no problem in writing queues. 
							try {
								this.sleep(QUEUEPACKET_RETRY_INTERVAL);
							} catch (InterruptedException e) {
								logger.debug(discoveryModule,"Autodiscover writer thread is interrupted in sleep. Shouldn't have happened, though no problem because of this. ");
							}
							
						}
					}
				}
				else
				{
					// After the 60 second wait the outer loop closes this queue manager and
					// connects again.
					logger.error(discoveryModule, "Problem in getting queue connection for reading from autodiscover queue: " + TraceProperties.MQ_DISCOVERY_QUEUE_NAME_VALUE +
							     " but, queue manager connection was fine. " +
							     "Check if the queue exist in the queuemanager or queuename given " +
							     "in the property files is correct. " +								 
							     " Going to sleep for " + MILLISECONDS_BEFORE_ATTEMPTING_CONNECTION + " milliseconds before trying again.");
					try {
						this.sleep(MILLISECONDS_BEFORE_ATTEMPTING_CONNECTION);
					} catch (InterruptedException e) {
						logger.debug(discoveryModule,"MQ Discovery writer thread is interrupted in sleep. Shouldn't have happened, though no problem because of this. ");
					}
				}
			}
		}	
	}
	
	private synchronized boolean createQueueHandle(Object autoDiscoveryQM)
	{
		try{
			writeQueue = Reflection.createMQQueuePut(autoDiscoveryQM, queuename, OPEN_WRITE_OPTIONS);
			logger.info(discoveryModule, "Successful write connection to queue: " + queuename + " for autodiscovery");
			return true;
		}
		catch(Exception e)
		{
			logger.error(discoveryModule, "Problem in creating write connection to queue: " + queuename + " for autodiscovery. " + e.getMessage());
			logger.debug(discoveryModule, e.getMessage(), e);
			return false;
		}		
	}
	
	private synchronized boolean closeQueueHandle()
	{
		try{
			try{
				Reflection.closeMQQueue(writeQueue);
			}
			catch(Exception e)
			{
				
			}
			logger.debug(discoveryModule, "Successful close connection to queue: " + queuename + " for autodiscovery");
			return true;
		}
		catch(Exception e)
		{
			logger.error(discoveryModule, "Problem in closing write connection of queue: " + queuename + " for autodiscovery. " + e.getMessage());
			logger.debug(discoveryModule, e.getMessage(), e);
			return false;
		}		
	}
	
	private boolean writeQueuePacketsToMQMonitorAgents(){
		
		String mqMonitorAgentName = "MQMonitor";

		boolean msgSentFlag = true;
		int i = 0;
		
		queuePackets = QueueRepositoryReader.getQueuePackets();
		Iterator qPktIterator = queuePackets.keySet().iterator();
		// i counts packets actually handed to put, so the pass also ends once that count reaches
		// the map size.
		while (qPktIterator.hasNext() && i < queuePackets.size()) {
			QueuePacket queuePacket = (QueuePacket) qPktIterator.next();
			boolean packetToBeSent = checkPacketToSend(queuePacket);
			if(!packetToBeSent)
				continue;
			// Reset before each attempt so a put that returns false, rather than throwing, leads
			// to the warning below.
			msgSentFlag = false;
			try {
				Object message = Reflection.createMessageForMQMonitorAgent(queuePacket, agentName);
				logger.debug(discoveryModule, "Sending autodiscovery message to " + mqMonitorAgentName + " with its own agentname: " + agentName);
				Object pmo = Reflection.getPMO();
				
				Reflection.setDiscoveryAccess(true);
				synchronized (writeQueue) {
					msgSentFlag = Reflection.putMessageToQueue(writeQueue, message, pmo);
				}
				i++;
				// Example: with 25 packets due, the thread sleeps 5 minutes after the 10th and
				// again after the 20th, adding 10 minutes to the pass.
				if(i % 10 == 0)
				{
					try {
						//After every 10 packets sleep to allow the agent to open up
						//and read the autodiscovery queue
						sleep(QUEUEPACKET_BATCH_SEND_INTERVAL);
					} catch (InterruptedException e) {
						logger.debug(discoveryModule,"Autodiscover writer thread is interrupted in sleep. Shouldn't have happened, though no problem because of this. ");
					}
				}
				
			} 
			catch (Exception e) {
				logger.error(discoveryModule,"Problem in sending autodiscovery message to queue: " + queuename + ". ");
				logger.debug(discoveryModule,e.getMessage(),e);
				// checkPacketToSend has already stamped this packet, so after reconnecting it
				// waits a full resend period before it is tried again.
				return false;
			}
			if (msgSentFlag) { 
				logger.debug(discoveryModule, "After Sending autodiscovery message to " + mqMonitorAgentName + " with its own agentname: " + agentName);
			} 
			else {
				logger.warn(
						discoveryModule, 
						(new StringBuilder("Failed to send autodiscovery message to ")
									.append(mqMonitorAgentName)
									.append(" with its own agentname: ").append(agentName)
									.toString()));
			}
		}
		return true;
	}

	/**
	 * A timestamp of 0 means never sent, so the packet is stamped now and sent; otherwise it is
	 * resent only when at least 3600000 ms have passed and sentCount is below 10. Example: a
	 * packet with sentCount 9, an hour after its last send, goes out with count 10; an hour later
	 * it is removed from the map instead.
	 */
	private boolean checkPacketToSend(QueuePacket qPacket){
		// PROGRAM FOR DETERMINING THE NEED FOR SENDING QUEUE PACKET
		boolean isReady = false;
		long currentTimeInMillis = System.currentTimeMillis();
		long timestampQueuePacketSent = ((Long) queuePackets.get(qPacket)).longValue();
		long elapsedTime = currentTimeInMillis - timestampQueuePacketSent;

		//it haven't been picked up yet, send it
		if (timestampQueuePacketSent == 0) {
			queuePackets.put(qPacket, new Long(currentTimeInMillis));
			isReady = true;
		} else {
			// it has been sent before and the resend period has elapsed
			if (elapsedTime >= PERIOD_TO_RESEND_QUEUEPACKET) {
				int sentCount = qPacket.getSentCount();
				if (sentCount < 10) {
					//Sending it only 10 times.
					sentCount++;
					qPacket.setSentCount(sentCount);
					queuePackets.put(qPacket, new Long(currentTimeInMillis));
					isReady = true;
				} else {
					//this guy is too old, get rid of it
					queuePackets.remove(qPacket);
				}
			}
		}
		return isReady;
	}
	
	public static Object getWriteQueue(){
		return writeQueue;
	}
}
