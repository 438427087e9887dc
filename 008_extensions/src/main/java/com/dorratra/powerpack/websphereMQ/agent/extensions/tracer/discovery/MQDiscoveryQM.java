/*
 * Blocks until the discovery connector returns a queue manager, retrying every 60 seconds and
 * logging failures at a reduced rate. It also passes its logger on to MQDiscoveryConnector.
 */
package com.dorratra.powerpack.websphereMQ.agent.extensions.tracer.discovery;

import com.dorratra.util.feedback.IModuleFeedbackChannel;

public final class MQDiscoveryQM implements MQDiscoveryConstants {

	private static IModuleFeedbackChannel logger = null;

	public static void setIModuleFeedbackChannel(IModuleFeedbackChannel feedback)
	{
		// Only the first non-null logger is kept, and only that call forwards it to the connector.
		if( MQDiscoveryQM.logger == null )
		{
			MQDiscoveryQM.logger = feedback;
			MQDiscoveryConnector.setIModuleFeedbackChannel(feedback);
		}
	}
	
	/**
	 * Synchronized, so concurrent callers wait in turn; error logging covers attempts 1 to 9 and
	 * then attempts 10, 70, 130 and so on, roughly hourly at one attempt per minute.
	 */
	public static synchronized Object establishAutoDiscoveryQM() {
		Object autoDiscoverQM = null;

		long countQueueConnection = 0;
		// Retries until a queue manager connection is acquired, sleeping between attempts
		while (true) {
			countQueueConnection++;
			autoDiscoverQM = MQDiscoveryConnector.getQueueManager();

			if (autoDiscoverQM != null) {
				countQueueConnection = 0;
				return autoDiscoverQM;
			}

			try {
				if(countQueueConnection < 10)
				{
					logger.error(discoveryModule, "Attempt #"+ countQueueConnection  +". " +
						"Problem in getting connection to queue manager for handshake. " +
						"Going to sleep for " + MILLISECONDS_BEFORE_ATTEMPTING_CONNECTION + " milliseconds before trying again.");
				}
				else if((countQueueConnection % 60) == 10)
				{
					logger.error(discoveryModule, "******************** Attempt #"+ countQueueConnection + ". " +
						"Problem in getting connection to queue for handshake. " +
						"Going to sleep for " + MILLISECONDS_BEFORE_ATTEMPTING_CONNECTION + " milliseconds before trying again." +
						" Will not print this message for every attempt. Message will be printed for every next 60th attempt ~ at 1 hour interval." +
						"**********************");
				}
				// Exceptions here, including an interrupt, are swallowed, so the loop keeps
				// retrying.
				Thread.sleep(MILLISECONDS_BEFORE_ATTEMPTING_CONNECTION);
			} catch (Exception e) {
			}
		}
	}
	
}
