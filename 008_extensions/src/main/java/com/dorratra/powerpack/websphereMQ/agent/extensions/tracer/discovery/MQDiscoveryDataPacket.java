/*
 * Holds the agent name used when building discovery messages and parses messages coming back from
 * the monitor agent. A single instance is shared: createMessageForMQMonitorAgent hands the packet
 * and current agent name to Reflection, while extractMQMonitorInformation splits a reply on the
 * delimiter and keeps every second token.
 */
package com.dorratra.powerpack.websphereMQ.agent.extensions.tracer.discovery;

import com.dorratra.powerpack.websphereMQ.agent.extensions.nameformatter.logger.MQPPLog;
import com.dorratra.powerpack.websphereMQ.agent.extensions.tracer.handshake.Reflection;
import com.dorratra.util.feedback.IModuleFeedbackChannel;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Pattern;

public final class MQDiscoveryDataPacket implements MQDiscoveryConstants {

	private IModuleFeedbackChannel logger = null;

	private static MQDiscoveryDataPacket instance = null;

	private String agentName = null;
	
	public static String MQDISCOVERY_AGENT_START_STRING = "MQDISCOVERY_AGENT_START_STRING";
	public static int MQMONITOR_AGENTNAME = 0;
	public static int MQMONITOR_HOST = 1;

	
	private MQDiscoveryDataPacket(String agentName, IModuleFeedbackChannel feedback)
	{
		this.agentName = agentName;
		this.logger = MQPPLog.getLogger();
	}
	
	/**
	 * Only the first call's agentName is stored; later calls return that instance unchanged, so
	 * setAgentName is the way to rename it.
	 */
	public static synchronized MQDiscoveryDataPacket getInstance(String agentName, IModuleFeedbackChannel feedback) {
		if (instance == null) {
			instance = new MQDiscoveryDataPacket(agentName, feedback);
		}
		return instance;
	}
	
	public void setAgentName(String agentName)
	{
		this.agentName = agentName;
	}
	
	/**
	 * Returns null when Reflection throws, after logging the error.
	 */
	public Object createMessageForMQMonitorAgent(QueuePacket queuePacket)
	{
		Object msg = null; 

		try{
			msg = Reflection.createMessageForMQMonitorAgent(queuePacket,agentName);
		}
		catch(Exception e)
		{
			logger.debug(e);
			logger.error(discoveryModule,e.getMessage()); 
		}
		return msg;
	}
	
	public String[] extractMQMonitorInformation(String text)
	{
		logger.debug(discoveryModule,"Received message text: "+text); 
		boolean messageFromMQMonitorAgentFlag = text.startsWith(MQDISCOVERY_AGENT_START_STRING);

		if(messageFromMQMonitorAgentFlag)
		{
			// Sized by text length, which can never be smaller than the number of tokens, so the
			// index cannot overflow; unused slots stay null.
			String[] s = new String[text.length()];
			// The whole DELIMETER sequence separates tokens; empty tokens are skipped.
			List<String> tokens = new ArrayList<String>();
			for (String t : text.split(Pattern.quote(DELIMETER)))
			{
				if (t.length() > 0)
					tokens.add(t);
			}
			Iterator<String> st = tokens.iterator();
			int count = 0;
			
			while(st != null && st.hasNext())
			{
				// Two tokens are read per pass, so an odd number of tokens makes the second
				// next throw NoSuchElementException.
				st.next(); // skipping the string
				// Example: "MQDISCOVERY_AGENT_START_STRING-|-A-|-K-|-H" gives tokens [start, A, K,
				// H], so s[0] is A and s[1] is H, matching MQMONITOR_AGENTNAME and MQMONITOR_HOST.
				s[count++] = st.next();
			}
			return s;
		}
		else
			return null;
	}
}
