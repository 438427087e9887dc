package com.dorratra.powerpack.websphereMQ.agent.extensions.tracer.handshake;

import com.dorratra.powerpack.websphereMQ.agent.extensions.metrics.ActivityReportMetric;
import com.dorratra.powerpack.websphereMQ.agent.extensions.tracer.TraceProperties;
import com.dorratra.powerpack.websphereMQ.agent.extensions.tracer.discovery.MQDiscoveryQM;
import com.dorratra.util.feedback.IModuleFeedbackChannel;

/**
 * Singleton thread that sends handshake messages to MQMonitor agents that have gone quiet, plus a
 * periodic keep-alive to all of them. Like the reader, it reconnects from the outer loop after any
 * failure.
 */
public final class HandshakeWriter  extends Thread  implements HandshakeConstants
{
    private IModuleFeedbackChannel logger = null;
    private static String queuename = TraceProperties.HANDSHAKE_QUEUE_NAME_VALUE;    //Handshake queuename
    
    /**
     * Open options passed unchanged to the queue open call for put.
     */
    private static Integer OPEN_WRITE_OPTIONS = new Integer(8240);
   
    private String agentName = null;
    
    private static Object writeQueue = null;
    private static HandshakeWriter instance = null;
    private HandshakePacket keepAliveMsg = null;
    
    private MQMonitorAgentsMonitor mqMonitorAgents = null;         
    /**
     * Counts 6-minute write rounds; on the 230th round, about 23 hours, a keep-alive goes to every
     * agent.
     */
    private int count = 0;
    
    private HandshakeWriter(String agentName,String threadName, IModuleFeedbackChannel feedback)
    {
    	super(threadName);
    	logger = feedback;
    	this.agentName = agentName;
    	
    	MQDiscoveryQM.setIModuleFeedbackChannel(feedback);
    	keepAliveMsg = HandshakePacket.getInstance(agentName,feedback);
    	mqMonitorAgents = MQMonitorAgentsMonitor.getInstance(logger);
    	
    	// Now, start a thread which periodically reloads the MQMonitor agent list
    	// from the properties and reports any changes.
    	Thread t = new Thread(mqMonitorAgents,"MQAgentPropertiesReLoaderThread");
		// The constructor runs only once through getInstance, so only one reloader thread is
		// started.
		t.start();
    }
    
    public void setAgentName(String agentName)
    {
    	this.agentName = agentName;
    	keepAliveMsg.setAgentName(agentName);
    }
    
    /**
     * Synchronized so two callers cannot build two writers and two reloader threads. Later calls
     * ignore their arguments and return the first instance.
     */
    public static synchronized HandshakeWriter getInstance(String agentName,String threadName, IModuleFeedbackChannel feedback)
    {
    	if(instance == null)
		{
			instance = new HandshakeWriter(agentName, threadName,feedback);	
		}
		return instance;
    }
    
    public void run()
    {    	
        logger.info(handshakeModule, "Started the handshake writer thread ");
		Object handshakeQM = null;		 	
		
    	while(true){
    		// Unlike the reader, closing the old connection here does not clear the all-monitored
    		// flag.
    		if( handshakeQM != null )
    		{
    			try
				{
    				logger.info(handshakeModule, "Closing old handshake queuemanager connection for writer");
					Reflection.closeMQQueueManager(handshakeQM);
				}catch (Exception ignored)
				{}
    		}
        	if( MQMonitorAgentsMonitor.isMQMonitorAgentNamesEmpty() )  //No MQMonitor agent name data read from MQAgent.properties
        	{
            	while (true) {
    		        try {
    		             synchronized (HandshakeNotifier.LOCKOBJECT) 
	    		        {
		    		        if (MQMonitorAgentsMonitor.isMQMonitorAgentNamesEmpty())
		    		        {
		    		        		HandshakeNotifier.LOCKOBJECT.wait();
		    		        		// This log message says reader although it runs in the writer.
		    		        		logger.info(handshakeModule, "MQMonitor name provided in the list." +
										" Continuing with the handshake reader process" );
		    		        }
	    		        	break;
	    		        }
    		        
    		        } catch (InterruptedException e) {
    		        		if(!MQMonitorAgentsMonitor.isMQMonitorAgentNamesEmpty())
 		    		        {
    		        			logger.info(handshakeModule, "MQMonitor name provided in the list." +
										" Continuing with the handshake writer process" );	
    		        			//Leave the waiting loop and proceed with the processing.
    		        			break;
    		        		}

    		        }
		        }
        	}
			handshakeQM = MQDiscoveryQM.establishAutoDiscoveryQM();
			if(handshakeQM != null)
			{
				boolean successfulQueueConn = createQueueHandle(handshakeQM);
				if(successfulQueueConn)
				{
					while ( true )
				    {
						if( MQMonitorAgentsMonitor.isMQMonitorAgentNamesEmpty() )  //No MQMonitor agent name data read from MQAgent.properties
			        	{
							//Come out of the current inner loop and go back to enclosed outer loop.
			        		break;
			        	}
						// Returns false only if an exception occurs while sending. A put that
						// returns false is just logged and does not force a reconnect.
						boolean done = writeMessageToMQMonitorAgents();
						if(!done)  //Failed in sending the messages.
						{
							if( writeQueue != null )  //Check and close the write Queue and connect again.
							{
								try
								{	
									Reflection.closeMQQueue(writeQueue);

								}catch (Exception ignored)
								{}
							}
							//come out of this loop and try to open and establish queue manager and queue connection.
							break;
						}
						// The keep-alive result is ignored, so a failure there is only seen on the
						// next round.
						count++;
							  if(count >=  230)
							  {
								  writeKeepAliveMessageToMQMonitorAgents();
								  count = 0;
							  }
						
						  try
						  {
							  // This 360000 ms round interval matches the staleness threshold in
							  // writeMessageToMQMonitorAgents, so each silent agent gets at most
							  // about one message per round.
							  sleep(360000L);
						
						  }catch (InterruptedException e)
						  {
							  logger.debug(handshakeModule, "Handshake writer thread is interrupted in sleep. "
											+ "Shouldn't have happened, though no problem because of this. "  );
						  }
					}
				
				}//End of if( successfulQueueConn )
				else
				{
					// The message text says reading, but this path is the write queue.
					logger.warn(handshakeModule,"Problem in getting queue connection for reading from handshake queue: " + 
							TraceProperties.HANDSHAKE_QUEUE_NAME_VALUE+  	" but, queue manager connection was fine. " +
							"Check if the queue exist in the queuemanager or queuename given " +
							"in the property files is correct. " + " Going to sleep for " + 
							60000 + " milliseconds before trying again." );
				
					try
					{
						sleep(60000L);
					}catch (InterruptedException e)
					{
						logger.debug(handshakeModule, "Handshake writer thread is interrupted in sleep. "
									+ "Shouldn't have happened, though no problem because of this. " );
					}
				}
			}//End of If( HandshakeQM != null)
    	}// End of while(true)
    	
    }
    
    /**
     * Writes the static writeQueue, which the sends and getWriteQueue then use.
     */
    private synchronized boolean createQueueHandle(Object handshakeQM)
    {
		try {
			writeQueue = Reflection.createMQQueuePut(handshakeQM, queuename, OPEN_WRITE_OPTIONS);
			logger.info(handshakeModule, "Successful write connection to queue: " + queuename + " for handshake");
			return true;
		} catch (Exception e) {
			logger.warn(handshakeModule, "Problem in creating write connection to queue: " + queuename +
								" for handshake. " + e.getMessage());
			logger.debug(e);
			return false;
		} 
    }
    
    //Sends a handshake message to every MQMonitor agent whose last status update is older than
    //the heartbeat interval, and marks that agent as not monitored.
    private boolean writeMessageToMQMonitorAgents()
    {
    	// One time sample is used for every agent in this pass.
    	long currentTimeInMillis = System.currentTimeMillis();
    	HandshakeMQMonitorAgent[] mqMonitorAgentArray = mqMonitorAgents.getMQMonitorAgentsArray();
    	if( (mqMonitorAgentArray != null) && (mqMonitorAgentArray.length > 0) ) //Validate the mqMonitor agent names array before its use
    	{
    		try
    		{
    			for(int i = 0; i < mqMonitorAgentArray.length ; i++ )
    			{
    				HandshakeMQMonitorAgent mqMonitorAgent = mqMonitorAgentArray[i];
    				
    				//The time elapsed since the last status update of this agent decides
    				//whether or not to send a handshake message to it.
    				long timestampLastStatusUpdate = mqMonitorAgent.getTimestamp();
    				long elapsedTime = currentTimeInMillis - timestampLastStatusUpdate;
    		
    				String mqMonitorAgentName=mqMonitorAgent.getAgentName();
    			
    				
    				//Time elapsed between the current time and last status update time is greater than specified 
    	    		//threshold value, then send a handshake message to MQMonitor agent.
    				if(elapsedTime >= 360000L)
    		    		
    		    		{
    		    			logger.debug(handshakeModule,"Message has to be sent to MQMonitor agent " + mqMonitorAgentName
    		    					+ " since the last handshake message was received " + elapsedTime + " milliseconds back from this MQMonitor agent. " +
    		    					"That is greater than the heartbeat interval " + 360000 +
    		    					" milliseconds for message update.");
    		  
    		    			mqMonitorAgents.setMQMonitorAgentStatus(mqMonitorAgentName,false);
    		    			logger.warn(handshakeModule, "Setting ALLMQMONITOR flag to False since heartbeat message from MQMonitor client: " + 
    		    												mqMonitorAgentName + " not received within " + 360000 +
    		    													" millisecond interval.");
    		    			mqMonitorAgents.setAllMQMonitored(false, ActivityReportMetric.VALUE_STATUS_MESSAGE_ALL_QM_NOT_MONITORED);  	
    		    			
    		    			Object message = keepAliveMsg.createMessageForMQMonitorAgent(mqMonitorAgentName);
    		    			
    		    			
    		    			logger.debug(handshakeModule,"Sending handshake message to " + mqMonitorAgentName + " with its own agentname: " + agentName );
    		    			Object pmo = Reflection.getPMO(); 
    		    			boolean msgSentFlag = Reflection.putMessageToQueue(writeQueue, message, pmo);
    		    			
    		        		if( msgSentFlag ){
    		        			logger.debug(handshakeModule,"After Sending handshake message to " + mqMonitorAgentName + " with its own agentname: " + agentName );
    		    			} else {
    		    				logger.warn(handshakeModule,"Failed to send handshake message to " + mqMonitorAgentName + " with its own agentname: " + agentName );
    		    			}
    		        		
    		    		}//End of heartbeat interval check
    		    		else
    		    		{
    		    			logger.debug(handshakeModule,"Message not to be sent to MQMonitor agent " + mqMonitorAgentName 				+
    		    					" since the last handshake message was received " + elapsedTime + " milliseconds back from this MQMonitor agent. " +
    		    					"That is less than the heartbeat interval " + 360000 +
    		    					" milliseconds for message update.");
    		    		}
    			
    			}//end of for
    		}catch (Exception e)
    		{
    			logger.warn(handshakeModule, "Problem in sending handshake message to queue: "  + queuename + ". " );
    			logger.debug(e);
    			//The caller reconnects the handshake writer.
    		
    			return false;
    		}
    	
        	return true;
        	
    	}
    	else  //No MQMonitor agent configured for any system.
    	{
    	
    		logger.warn(handshakeModule,"\n***********************************************" +
    				"\nNo MQMonitor agent configured for property: " + "mqmonitor.mqagent.id.list" + 
    				" in MQAgent.properties. That is there is no MQMonitor agent configured in the System. " +
    				"Ensure that if any MQMonitor agent is running in the system  then provide that agent's " +
    				"name to this property.  This property will be read and reloaded at interval of " + 1800000 +
    				" milliseconds." +
    				"\n***********************************************");
    		
    		// An empty or null list is not a failure, so the connection is kept. The run loop's
    		// empty-name check then breaks out on the next round.
    		return true;  //Proceed with next round of writing. If any mqMonitor is added to this 
    					  //list in MQAgent.properties, then it will be picked up by handshake.
    	}

    }
    
    /**
     * Sends to every agent no matter how recent its timestamp, and changes no status flags.
     */
    private boolean writeKeepAliveMessageToMQMonitorAgents()
    {
    	HandshakeMQMonitorAgent[] mqMonitorAgentArray = mqMonitorAgents.getMQMonitorAgentsArray();
    	if( (mqMonitorAgentArray != null) && (mqMonitorAgentArray.length > 0) ) //Validate the mqMonitor agent names array before its use
    	{

    			try
    			{
        			for(int i = 0; i < mqMonitorAgentArray.length ; i++ )
        			{
        				HandshakeMQMonitorAgent mqMonitorAgent = mqMonitorAgentArray[i];
        				String mqMonitorAgentName=mqMonitorAgent.getAgentName();
        			
                		logger.debug(handshakeModule,"Sending MQClient agent heartbeat message to MQMonitor agent " + 
        																mqMonitorAgentName);
        			
                		Object message = keepAliveMsg.createMessageForMQMonitorAgent(mqMonitorAgentName);
                		
                		Object pmo = Reflection.getPMO();
                		logger.debug(handshakeModule,"Sending handshake message to " + mqMonitorAgentName + " with its own agentname: " + agentName );
                		boolean msgSentFlag = Reflection.putMessageToQueue(writeQueue, message, pmo);
    		    			
                		if( msgSentFlag ){
                			logger.debug(handshakeModule,"After Sending handshake message to " + mqMonitorAgentName + " with its own agentname: " + agentName );
                		} else {
                			logger.warn(handshakeModule,"Failed to send handshake message to " + mqMonitorAgentName + " with its own agentname: " + agentName );
                		}
    		        		
                    }
    			} catch (Exception e)
    			{
    				logger.warn(handshakeModule, "Problem in writing to queue: " + queuename + " for "
    								+ "handshake. "+ e.getMessage());
    				logger.debug(e);
    				return false;
    			}
    		
    		return true;
    	} else 	{ //No MQMonitor agent configured for any system.
      	
    		logger.debug(handshakeModule,"No MQClient agent yet registered to me - agent: " + agentName + 
    				". So not sending message to any MQClient agent");
    		
    	
    		return true;  //Proceed with next round of writing.
    	}

    }
    
    public static Object getWriteQueue()
    {
    	return writeQueue;
    }

}
