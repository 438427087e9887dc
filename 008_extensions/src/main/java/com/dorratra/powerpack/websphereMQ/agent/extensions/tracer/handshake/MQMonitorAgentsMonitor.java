/*
 * Tracks which configured monitoring agents report that they monitor all queue managers, and turns
 * that into one shared "all monitored" flag that is also published as a metric. The singleton
 * loads agent names from TraceProperties when created, and a thread running run() reloads them
 * every 1800000 milliseconds (30 minutes). Handshake messages feed setMQMonitorAgentStatus, which
 * updates one agent and recomputes the shared flag. A static flag records whether any agent is
 * configured, and threads waiting on HandshakeNotifier.LOCKOBJECT are woken when agents first
 * appear.
 */
package com.dorratra.powerpack.websphereMQ.agent.extensions.tracer.handshake;

import com.dorratra.powerpack.websphereMQ.agent.extensions.metrics.ActivityReportMetric;
import com.dorratra.powerpack.websphereMQ.agent.extensions.tracer.TraceProperties;
import com.dorratra.util.feedback.IModuleFeedbackChannel;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.StringTokenizer;

public final class MQMonitorAgentsMonitor implements HandshakeConstants , Runnable {	
	private IModuleFeedbackChannel logger = null;
	/**
	 * Maps agent name to its HandshakeMQMonitorAgent; it is replaced by a new map on each load and
	 * set to null when no names load.
	 */
	private HashMap mqMonitorAgentNamesMap = null;
	/**
	 * Lazily created singleton, guarded by the synchronized getInstance.
	 */
	private static MQMonitorAgentsMonitor mqMonitorAgentsHolder = null;
	private boolean allMQMonitored = false;
	/**
	 * Starts true and stays true until a load finds at least one agent name; it is static, so it
	 * is read without an instance.
	 */
	private static boolean no_mqMonitorAgent_configured = true;
	/**
	 * Values view of the current map, refreshed each time the map is replaced or written.
	 */
	private Collection mqMonitorAgentObjCollection = null;
	private static ActivityReportMetric arMetric = null;
	
	private MQMonitorAgentsMonitor (IModuleFeedbackChannel feedback) {
		mqMonitorAgentNamesMap = new HashMap();
		logger = feedback;
		// The metric must be set before loading, because loading may call setAllMQMonitored, which
		// writes to it.
		arMetric = ActivityReportMetric.getInstance();
		loadMQMonitorAgentDetails();
	}

	/**
	 * The feedback channel passed on the first call is kept; later arguments are ignored.
	 */
	public static synchronized MQMonitorAgentsMonitor getInstance (IModuleFeedbackChannel feedback) {
		if (mqMonitorAgentsHolder == null) {
			mqMonitorAgentsHolder = new MQMonitorAgentsMonitor(feedback);
		}

		return mqMonitorAgentsHolder;
	}
	
	public void run () {
		while (true) {
			//Reloading properties thread
			try {
				logger.debug(handshakeModule, "Reloading properties thread going to sleep for 1800000 milliseconds");
				// An interrupt only ends the sleep early, and the loop never exits.
				Thread.sleep(1800000L);
				logger.debug(handshakeModule, "Reloading properties thread came out of sleep ");
			} catch (InterruptedException e) {
				//ignore
			}
			reloadMQMonitorAgentDetails();
		}
	}
	
	private void reloadMQMonitorAgentDetails() {
		// The properties are reloaded first so that the load below reads the fresh agent list.
		TraceProperties.getInstance().reload();
		loadMQMonitorAgentDetails();
	}
	
	private void loadMQMonitorAgentDetails() {
		String mqMonitorAgentList = TraceProperties.HANDSHAKE_MQCLIENT_AGENT_NAMES_VALUE;
		ArrayList mqMonitorAgentNames = null;
		if (mqMonitorAgentList != null && mqMonitorAgentList.length() > 0 && "" != mqMonitorAgentList) {

			logger.info(handshakeModule, "Loading MQMonitor agent names: " + mqMonitorAgentList);
			StringBuffer tempMsg = null;
			StringTokenizer st = new StringTokenizer(mqMonitorAgentList, ",");
			// A list made only of commas, such as ",,", yields no tokens, so the names list stays
			// null and only the cleanup at the end runs.
			if (st != null && st.countTokens() > 0) {
				mqMonitorAgentNames = new ArrayList();	
				String id = null;
				boolean duplicate = false;
				while (st.hasMoreTokens()) {
					id = st.nextToken().trim();
					int size = mqMonitorAgentNames.size();
					// Every earlier copy of the name is compared, so for "A, B, A" the list
					// becomes [A, B] and tempMsg holds "A ".
					for (int k=0; k < size; k++) {
						if (id.equals(mqMonitorAgentNames.get(k))) {
							if (tempMsg == null) {
								tempMsg = new StringBuffer();
							}
							duplicate = true;
							tempMsg.append(id).append(" ");
						}
					}
					// The flag is reset on each token so one duplicate does not drop the tokens
					// that follow it.
					if (duplicate) {
						//ignore. Don't include it.
						//set duplicate flag to false
						duplicate = false;
					} else {
						mqMonitorAgentNames.add(id);
					}
				}
			}
			if (tempMsg != null) {
				logger.warn(handshakeModule, "Duplicate ids: " + tempMsg + ". Ensure that all ids are unique and all agent id(s) are given.");
			}
			
			if (mqMonitorAgentNames != null && mqMonitorAgentNames.size() > 0) {
				String agentName = null; 
				HandshakeMQMonitorAgent agentObj = null;
				
				// A fresh map is built so that names removed from the properties drop out, while
				// agents that stay keep their existing object and reported status.
				HashMap m = new HashMap();
				for (int i=0; i < mqMonitorAgentNames.size(); i++) {
					agentName = (String)mqMonitorAgentNames.get(i);

					agentObj = null;
					if (mqMonitorAgentNamesMap == null) {
						mqMonitorAgentNamesMap = new HashMap();
					}

					//load all the agentObject(s) into the list and load them in the hashmap
					//Note: while loading the hashmap, check whether agent with instance Name is been already loaded.
					//If it is already loaded just update with existing object instead of creating new object
					agentObj = (HandshakeMQMonitorAgent)mqMonitorAgentNamesMap.get(agentName);
					if (agentObj == null) {
						agentObj = new HandshakeMQMonitorAgent(agentName);
						// A newly listed agent counts as not monitoring all queue managers until
						// it reports otherwise.
						agentObj.setAllQMMonitoredFlag(false);
					}
					
					m.put(agentName, agentObj);
				}
				
				mqMonitorAgentNamesMap = m;
				mqMonitorAgentObjCollection = mqMonitorAgentNamesMap.values();

				//If no agents were configured before, clear the flag and wake up threads waiting on the lock.
				if (isMQMonitorAgentNamesEmpty()) {
					synchronized (HandshakeNotifier.LOCKOBJECT) {
						setMQMonitorAgent_Configured_Flag(false);
						HandshakeNotifier.LOCKOBJECT.notifyAll();
					}
				} else {
					setMQMonitorAgent_Configured_Flag(false);
				}
			}
		} else {
			//At this time the value is default "" set. Check whether user has provided the MQMonitor agent names
			logger.warn(handshakeModule, "\n***********************************************" +
			"\nNo MQMonitor agent configured for property: mqmonitor.mqagent.id.list in MQAgent.properties. All MQMonitor agents name are required to prevent pilling up of Activity report in case they are not consumed by running MQMonitor agent(s). " +
			"No value here means that all MQMonitors will always be able to consume activity reports and thus no need for handshake. Keep trace always on. Recommendation: For better control on MQ transaction trace " +
			"provide MQMonitor(s) handshake.mqagent.id value. " +
			"This property will be read and reloaded at interval of 1800000 milliseconds.\n***********************************************");

			// With no names configured, handshake is not needed, so all agents are treated as
			// monitoring everything.
			setMQMonitorAgent_Configured_Flag(true);
			logger.info(handshakeModule, "Setting the ALLMQMONITOR flag to True ");
			setAllMQMonitored(true, ActivityReportMetric.VALUE_STATUS_MESSAGE_MQMONITORLIST_NOT_SET);
			
		}

		// Clears the map whenever no names loaded, including the comma-only case, so status
		// updates are skipped until a later reload adds names.
		if (mqMonitorAgentNames == null || mqMonitorAgentNames.size() <= 0) {
			mqMonitorAgentNamesMap = null;	
			mqMonitorAgentObjCollection = null;
		}
	}
	
	/**
	 * Only the exact text "ALL_QM_MONITORED" counts as true; any other text or null counts as
	 * false.
	 */
	public synchronized void setMQMonitorAgentStatus(String agentName, String statusMsg) {
		
			boolean newStatusFlag = getBooleanEquivalent(statusMsg);
			setMQMonitorAgentStatus(agentName, newStatusFlag);
	}
	
	public synchronized void setMQMonitorAgentStatus(String agentName, boolean newStatusFlag) {
		
		// Messages from agents not in the current list are logged and dropped, so an unlisted
		// agent cannot affect the shared flag.
		if (mqMonitorAgentNamesMap != null) {
			HandshakeMQMonitorAgent agentObj = (HandshakeMQMonitorAgent)mqMonitorAgentNamesMap.get(agentName);
			if (agentObj != null) {
				//check agentObj status
				if (newStatusFlag != agentObj.isAllQMMonitored()) {
					logger.debug(handshakeModule, "Status of MQMonitor agent: " + agentObj.getAgentName() + " was " + agentObj.isAllQMMonitored() + " and new status is " + newStatusFlag + ". So updating the status of MQMonitor agent " + agentObj.getAgentName() + " in the list.");
					// A change of status also refreshes the timestamp, then the shared flag is
					// recomputed from this agent.
					agentObj.setAllQMMonitoredFlagAndTimestamp(newStatusFlag);
					mqMonitorAgentNamesMap.put(agentName, agentObj);
					mqMonitorAgentObjCollection = mqMonitorAgentNamesMap.values();
					computeAllQMMonitoredFlag(agentObj);
				} else {
					logger.debug(handshakeModule, "Status of MQMonitor agent: " + agentObj.getAgentName() + " was " + agentObj.isAllQMMonitored() + " and new status is " + newStatusFlag + ". Since there is no change in status of MQMonitor agent " + agentObj.getAgentName() + " hence no point in changing the status in the list.");
					// An unchanged status still refreshes the timestamp, which marks the agent as
					// recently heard from.
					agentObj.setTimestamp(System.currentTimeMillis());
				}
			} else {
				logger.debug(handshakeModule, "Skipping the handshake message received from a  MQMonitor agent: " + agentName + " since this is no more in the my list of MQMonitor agents.");
			}
		} else {
			logger.debug(handshakeModule, "Skipping the handshake message received from a  MQMonitor agent: " + agentName + " since this is no more in the my list of MQMonitor agents.");
		}

	}
	
	/**
	 * Acts only when this agent's flag differs from the shared flag: a true shared flag falls to
	 * false at once, while a false one turns true only after every agent reports true.
	 */
	private void computeAllQMMonitoredFlag(HandshakeMQMonitorAgent agentObj) {
		boolean isAllQMMonitored = agentObj.isAllQMMonitored();
		
		if (allMQMonitored != isAllQMMonitored) {
			if (allMQMonitored && !isAllQMMonitored) {
				//Means that earlier All MQ were being monitored but now some of the agent are telling that they don't monitor all the QMs 
				//which earlier they was monitoring. So disabling the allMQmonitored flag.
				setAllMQMonitored(false, ActivityReportMetric.VALUE_STATUS_MESSAGE_ALL_QM_NOT_MONITORED);
				logger.debug(handshakeModule, "Setting ALLMQMONITOR flag to False ");
			} else {
				//Means that earlier all Queue managers were not being monitored and now the status of all MQClientAgents is True.
				//So checking for all agent agent status
				boolean allMQMonitoredNow = areAllQMsGettingMonitored();
				if (allMQMonitoredNow) {
					setAllMQMonitored(true, ActivityReportMetric.VALUE_STATUS_MESSAGE_ALL_MQMONITOR_RUNNING);
					logger.debug(handshakeModule, "Setting ALLMQMONITOR flag to True ");
				} else {
					logger.debug(handshakeModule, "All MQMonitor Agent status is not True");	
				}
			}
		}
	}
	
	/**
	 * This method is for periodic scanning to find out status of all the MQMonitor agents.
	 */
	public synchronized void computeAllQMMonitoredFlag() {
		
		// Works on a snapshot array, so the check sees the agent set as it stood when this call
		// began.
		HandshakeMQMonitorAgent[] agentObjs = getMQMonitorAgentsArray();
		if (agentObjs != null && agentObjs.length > 0) {
			for (int i=0; i < agentObjs.length; i++) {
				HandshakeMQMonitorAgent agentObj = agentObjs[i];
				// The first agent that is not monitoring all queue managers sets the shared flag
				// false and ends the scan.
				if (!agentObj.isAllQMMonitored()) {
					setAllMQMonitored(false, ActivityReportMetric.VALUE_STATUS_MESSAGE_ALL_QM_NOT_MONITORED);
					return;
				}
			}
			setAllMQMonitored(true, ActivityReportMetric.VALUE_STATUS_MESSAGE_ALL_MQMONITOR_RUNNING);
		} else {
			// An empty or missing agent list counts as all monitored, matching the case of no
			// names configured.
			setAllMQMonitored(true, ActivityReportMetric.VALUE_STATUS_MESSAGE_MQMONITORLIST_NOT_SET);
		}
	}
	
	public synchronized HandshakeMQMonitorAgent[] getMQMonitorAgentsArray() {
		
		if (mqMonitorAgentObjCollection != null && mqMonitorAgentObjCollection.size() > 0) {
			int size = mqMonitorAgentObjCollection.size();
			// The typed array passed in makes the result a HandshakeMQMonitorAgent[], so the cast
			// below holds.
			Object[] oarray = mqMonitorAgentObjCollection.toArray(new HandshakeMQMonitorAgent[size]);
			HandshakeMQMonitorAgent[] agents = (HandshakeMQMonitorAgent[])oarray;
			return agents;
		}
		
		// Returns null rather than an empty array, so callers must check for null.
		return null;
	}
	
	public boolean isAllMQMonitored() {
		return allMQMonitored;
	}
	
	public synchronized void setAllMQMonitored(boolean allQMMonitored, String statusMessage) {
			allMQMonitored = allQMMonitored;
			if (allMQMonitored) {
				// The metric value is 0 when all are monitored and 1 when they are not, with the
				// status message alongside it.
				arMetric.setMetric(0, statusMessage);
			} else {
				arMetric.setMetric(1, statusMessage);
			}
	}
	
	private boolean getBooleanEquivalent (String statusMsg) {
		if (statusMsg != null) {
			if ("ALL_QM_MONITORED".equals(statusMsg)) {
				return true;
			} else {
				return false;
			}
		}
		
		return false;
	}
	
	private boolean areAllQMsGettingMonitored() {
		HandshakeMQMonitorAgent[] mqMonitorAgentsArray = getMQMonitorAgentsArray();
		if (mqMonitorAgentsArray != null) {
			for (int i=0; i < mqMonitorAgentsArray.length; i++) {
				HandshakeMQMonitorAgent agentObj = mqMonitorAgentsArray[i];
				if (!agentObj.isAllQMMonitored()) {
					return false;
				}
			}
			
			return true;
		}
		
		// A missing list counts as not all monitored here, unlike in the periodic scan, which
		// treats it as all monitored.
		return false;
	}
	
	public static boolean isMQMonitorAgentNamesEmpty() {
		return no_mqMonitorAgent_configured;
	}

	public static void setMQMonitorAgent_Configured_Flag(boolean flag) {
		no_mqMonitorAgent_configured = flag;
	}

}
