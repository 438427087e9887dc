/*
 * Opens a client connection to a queue manager for discovery, using host, port, channel, SSL and
 * character set values copied from TraceProperties into static fields when the class loads.
 * getQueueManager puts these into a property table, loads the SSL key path when SSL is enabled,
 * and passes the table to Reflection.createMQQueueManager. If the configured channel throws or
 * yields null, it tries once more on SYSTEM.DEF.SVRCONN and, on success, keeps that channel for
 * later calls. setIModuleFeedbackChannel must have supplied a logger first, since every outcome is
 * logged through it.
 */
package com.dorratra.powerpack.websphereMQ.agent.extensions.tracer.discovery;

import com.dorratra.powerpack.websphereMQ.agent.extensions.tracer.TraceConstants;
import com.dorratra.powerpack.websphereMQ.agent.extensions.tracer.TraceProperties;
import com.dorratra.powerpack.websphereMQ.agent.extensions.tracer.handshake.HandshakeSSL;
import com.dorratra.powerpack.websphereMQ.agent.extensions.tracer.handshake.Reflection;
import com.dorratra.util.feedback.IModuleFeedbackChannel;

import java.util.Hashtable;

public final class MQDiscoveryConnector implements MQDiscoveryConstants {

	/**
	 * Stays null until setIModuleFeedbackChannel is called with a logger; getQueueManager
	 * dereferences it on every path.
	 */
	private static IModuleFeedbackChannel logger = null;

	private static String hostName = TraceProperties.HANDSHAKE_QM_HOST_VALUE; 
	private static String chlName = TraceProperties.HANDSHAKE_QM_CHANNEL_VALUE;
	private static Integer port =  TraceProperties.HANDSHAKE_QM_PORT_VALUE;
	private static String ssl = TraceProperties.HANDSHAKE_QM_SSL_VALUE;
	private static String cipher = TraceProperties.HANDSHAKE_QM_CHANNEL_CIPHERSPEC_VALUE;
	private static Integer characterSet =  TraceProperties.HANDSHAKE_QM_CHARACTER_SET_VALUE;
	
	/**
	 * Connection description built on the first getQueueManager call and reused in every later log
	 * message; the channel is appended separately each time, so a switch to the fallback channel
	 * still shows.
	 */
	private static StringBuffer sb = new StringBuffer();
	private static boolean sb_done = false;
	
	public static void setIModuleFeedbackChannel(IModuleFeedbackChannel feedback)
	{
		// Only the first non-null logger is kept; later calls leave it unchanged.
		if( MQDiscoveryConnector.logger == null )
		{
			MQDiscoveryConnector.logger = feedback;
		}
	}

	public static synchronized Object getQueueManager()
	{
		Object discoveryQM = null;

		Hashtable mqProps = new Hashtable();
		mqProps.put("hostname",hostName);
		mqProps.put("port", port);
		mqProps.put("channel",chlName);
		
		mqProps.put("transport","MQSeries Client");		

		if ( ! sb_done ){
			sb = new StringBuffer();
			sb.append(" hostName: ").append(hostName).append(" port: ").append(port);
		}
		if (TraceConstants.VALUE_HANDSHAKE_QM_SSL_ENABLE.equals( ssl )){
			mqProps.put("SSL Cipher Suite", cipher);
			HandshakeSSL.loadSSLKeyPath();
			if ( ! sb_done )
				sb.append(" cipher: ").append(TraceProperties.handshake_qm_channel_cipherspec_prop_value);
		}
		// A characterSet of -1 leaves CCSID out of the table, so no character set is requested.
		if (-1 != characterSet.intValue()){
			mqProps.put("CCSID", characterSet);
			if ( ! sb_done )
				sb.append(" characterSet: ").append(characterSet);
		}

		if ( ! sb_done )
			sb_done = true;

		try{
			discoveryQM = Reflection.createMQQueueManager("",mqProps);
			if(discoveryQM != null)
			{
				logger.debug(discoveryModule, "Successful connection to queue manager for discovery using "+ sb.toString() + " channel: "+chlName);
				return discoveryQM;
			}
			else
				logger.debug(discoveryModule, "Not able to create queue manager connection for discovery using "+ sb.toString() + " channel: "+chlName
				           + ". Will try with another channel.");
		}
		catch(Exception e){
			logger.debug(discoveryModule,  "Not able to create queue manager connection for discovery using "+ sb.toString() + " channel: "+chlName
			           + ". Will try with "+"SYSTEM.DEF.SVRCONN"+" channel. ");
			logger.debug(discoveryModule, e.getMessage(), e);
		}
		
		if(discoveryQM == null)
		{
			// Same table with only the channel replaced, so the SSL and CCSID settings carry over
			// to the fallback attempt.
			mqProps.put("channel","SYSTEM.DEF.SVRCONN");
			try{
				discoveryQM = Reflection.createMQQueueManager("",mqProps);
				if(discoveryQM == null)
				{
					logger.debug(discoveryModule,  "Not able to create queue manager connection for discovery using "+ sb.toString() + 
							                       " using different default channel: "+ "SYSTEM.DEF.SVRCONN" + ". Verify the discovery properties in " +
					                               "MQMonitor.properties. Connection is important for MQ transaction trace to start");
					return null;
				}
				else
				{
					// Storing the fallback makes every later call try SYSTEM.DEF.SVRCONN first,
					// and if that fails the retry uses the same channel again.
					chlName = "SYSTEM.DEF.SVRCONN";
					logger.debug(discoveryModule, "Successful connection to queue manager for discovery using "
					           + sb.toString() + " channel: "+chlName);
					return discoveryQM;
				}
			}
			catch (Exception e) {
				logger.debug(discoveryModule,  "Not able to create queue manager connection for discovery using different channel " +
					                           sb.toString() + " channel: "+"SYSTEM.DEF.SVRCONN" + ". Verify the discovery properties in " +
											   "MQMonitor.properties. Connection is important for MQ transaction trace to start. ");
				logger.debug(discoveryModule, e.getMessage(), e);
				return null;
			}
		}
		return null;
	}	
}
