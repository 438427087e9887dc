package com.dorratra.powerpack.websphereMQ.agent.extensions.tracer.handshake;

import com.dorratra.powerpack.websphereMQ.agent.extensions.metrics.ActivityReportMetric;
import com.dorratra.powerpack.websphereMQ.agent.extensions.tracer.TraceProperties;
import com.dorratra.powerpack.websphereMQ.agent.extensions.tracer.discovery.MQDiscoveryQM;
import com.dorratra.util.feedback.IModuleFeedbackChannel;

import java.io.IOException;

/**
 * Thread that keeps a read handle on the handshake queue and records each MQMonitor agent status
 * message it receives. It loops forever: whenever the agent name list is empty, the queue manager
 * is missing or a read fails, it drops back to the outer loop and reconnects.
 */
public final class HandshakeReader  extends Thread  implements HandshakeConstants
							         {
    
	/**
	 * Static but assigned in each constructor, so the feedback channel of the last reader built is
	 * used by every instance and by the static helpers.
	 */
	private static IModuleFeedbackChannel logger = null;
    private static String queuename = TraceProperties.HANDSHAKE_QUEUE_NAME_VALUE;               //Queue name
    
    /**
     * Open options passed unchanged to the queue open call in createQueueHandle.
     */
    private static Integer OPEN_READ_OPTIONS  = new Integer(8226);    //Open the queue to read messages
  
    private MQMonitorAgentsMonitor mqMonitorAgents =  null;         
    private HandshakePacket packet = null;
    private String agentName = null;
    /**
     * Static so getReadQueue can expose the current handle; it is replaced on every reconnect and
     * after a get-disabled reopen.
     */
    private static Object readQueue = null;
  
    public HandshakeReader(String agentName,String threadName, IModuleFeedbackChannel feedback)
    {
    	super(threadName);
    	logger = feedback;
    	this.agentName = agentName;
    	MQDiscoveryQM.setIModuleFeedbackChannel(feedback);
    	mqMonitorAgents = MQMonitorAgentsMonitor.getInstance(logger);
    	// The packet is shared through HandshakePacket.getInstance, so setAgentName below also
    	// changes the agent name it carries.
    	packet = HandshakePacket.getInstance(agentName,feedback);
    	
    }
    
    public void setAgentName(String agentName)
    {
    	this.agentName = agentName;
    	packet.setAgentName(agentName);
    }
    
    public void run()
    {     	
    	logger.info(handshakeModule, "Started the handshake reader thread ");
    	
		// Kept across iterations of the outer loop so the previous connection can be closed before
		// a new one is made.
		Object handshakeQM = null;		 	
    	while(true){
    		
    		// Close any pre-existing handshake queue manager
    		if( handshakeQM != null )
    		{
    			try
				{
    				logger.debug(handshakeModule, "Closing old handshake queuemanager connection for reader. ");
					Reflection.closeMQQueueManager(handshakeQM); 					
					// Once the connection is dropped, health cannot be observed, so the
					// all-monitored flag is cleared before reconnecting.
					mqMonitorAgents.setAllMQMonitored(false, ActivityReportMetric.VALUE_STATUS_MESSAGE_CONNECTION_FAILURE);
					logger.info(handshakeModule, "Setting the ALLMQMONITOR flag to False " +
							"since connection is not there hence cannot monitor health of MQMonitor " +
							"agents now. ");
				}catch (Exception ignored)
				{}
    		}

    		if( MQMonitorAgentsMonitor.isMQMonitorAgentNamesEmpty() )  //No MQMonitor agent name data read from MQAgent.properties
        	{
            	// Blocks until the agent name list is filled. The emptiness check is repeated
            	// inside the lock so a notify sent between the outer check and wait is not missed.
            	while (true) {
    		        try {
    		             synchronized (HandshakeNotifier.LOCKOBJECT) 
	    		        {
		    		        if (MQMonitorAgentsMonitor.isMQMonitorAgentNamesEmpty())
		    		        {
		    		        		HandshakeNotifier.LOCKOBJECT.wait();
		    		        		logger.info(handshakeModule, "MQMonitor name provided in the list." +
										" Continuing with the handshake reader process" );
		    		        }
	    		        	break;
	    		        }
    		        
    		        } catch (InterruptedException e) {
    		        		// An interrupt only ends the wait if names are present by then;
    		        		// otherwise the loop waits again.
    		        		if(!MQMonitorAgentsMonitor.isMQMonitorAgentNamesEmpty())
 		    		        {
    		        			logger.info(handshakeModule, "MQMonitor name provided in the list." +
										" Continuing with the handshake reader process" );	
    		        			//Leave the waiting loop and proceed with the processing.
    		        			break;
    		        		}

    		        }
		        }
        	}
    		
        	// Blocks until a connection is made, retrying once a minute.
        	handshakeQM = MQDiscoveryQM.establishAutoDiscoveryQM();
			if(handshakeQM != null)
			{
				readQueue = createQueueHandle(handshakeQM);
				if( readQueue != null )
				{
					// Recomputed on each new connection, since the flag was cleared when the
					// previous connection was closed.
					mqMonitorAgents.computeAllQMMonitoredFlag();

					try
					{
						while ( true )
						{
							// If the names are removed while reading, the loop breaks out and the
							// outer loop closes this connection and waits again.
							if( MQMonitorAgentsMonitor.isMQMonitorAgentNamesEmpty() )  //No MQMonitor agent name data read from MQAgent.properties
				        	{
								//Come out of the current inner loop and go back to enclosed outer loop.
				        		break;
				        	}

							Object message = null;
							try
							{
								message = readMessage(readQueue);
							}catch (Exception e)
							{
								Throwable mqExceptionObj = e.getCause();
								boolean iAmMQException = Reflection.getClassMQException().isInstance(mqExceptionObj);
								if (iAmMQException){
									
									int reasonCode = Reflection.getReasonCodeField().getInt(mqExceptionObj);
									int completionCode = Reflection.getCompletionCodeField().getInt(mqExceptionObj);
									
						        	// Completion code 2 with reason 2016 is the only failure
						        	// handled here: the reader waits 60 s, reopens the queue on
						        	// the same queue manager and keeps reading. Any other
						        	// exception ends the inner loop and triggers a full reconnect.
						        	if ( (completionCode == 2) && (reasonCode == 2016) )
						        	{
						        		//Queue is disabled for gets. Sleep before reopening the queue.
						        		try
										{
											sleep(60000L);
										}catch (InterruptedException e1)
										{
											logger.debug(handshakeModule, "Handshake reader thread is interrupted in sleep. "
													+ "Shouldn't have happened, though no problem because of this. " );
										}
						        		// If this close or the reopen throws, the outer catch
						        		// handles it like any other read failure and reconnects.
						        		Reflection.closeMQQueue(readQueue);
						        		readQueue = createQueueHandle(handshakeQM);
						        		
						        	}else
						        		throw e;
								}else
									throw e;
							}
					 		
							// A null message means nothing was read on this pass, so the loop
							// reads again straight away.
							if( message != null )
					 		{
						 		logger.debug(handshakeModule, "A Message read from handshake queue: " + queuename );  
								try
								{
									processMessage(message);
								} catch (IOException e) {
									// Only IOException is swallowed here, so one bad message does
									// not drop the connection.
									logger.warn(handshakeModule, "Wrong type of message received from queue: " + queuename + 
													" for handshake. Skipping the message." +
													" Make sure that no other application other the " +
													"CA Introscope uses the queue.");
									// continue reading messages from queue
								}
					 		} 
						}  //Inner while loop
					}catch (Exception e)
					{
						//Close the queue and reconnect from the start.
						if( readQueue != null )
						{
							try
							{
								Reflection.closeMQQueue(readQueue);
							}catch (Exception ignored)
							{}
						}
					}
				}//End of If( readQueue != null )
				else
				{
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
						logger.debug(handshakeModule, "Handshake reader thread is interrupted in sleep. "
										+ "Shouldn't have happened, though no problem because of this. " );
					}
				}
			}//End of HandshakeQM != null
    	}//while ( true )    	
	}

    // Message received can be either keep alive message or reply for the
	// registration process

	// throws IOException
	private void processMessage( Object message) throws IOException
    {
		// Get the message from the message buffer and extract the message packet
		// and its parameters from this packet.

		String text = Reflection.readLine(message);
		
		//Inside extractMQMonitorInformation, the message will be split into packets and its
		//relevant info will be populated in the array and returned.
		if( text != null)
		{
			// A null result means the text is not a handshake packet; that message is logged and
			// skipped.
			String mqMonitorAgentInfo[] = packet.extractMQMonitorInformation(text);
			
			if( mqMonitorAgentInfo != null)
			{
				String mqMonitorAgentName = mqMonitorAgentInfo[HandshakePacket.MQMONITOR_AGENTNAME];
				String mqMonitorAgentStatusMsg = mqMonitorAgentInfo[HandshakePacket.MQMONITOR_MESSAGE]; 
				
				//Register the MQMonitor agent status in the MQMonitor agents monitor.
				mqMonitorAgents.setMQMonitorAgentStatus(mqMonitorAgentName, mqMonitorAgentStatusMsg);
					
			}else
			{
				logger.warn(handshakeModule, "Wrong type of message received from queue: " + queuename +
										" for handshake. Skipping the message." +
										" Make sure that no other application is using the queue");
				return;
			}
		}
    }

    /**
     * Returns null instead of throwing, and the caller takes null as a cue to wait 60 s and retry.
     */
    private static Object createQueueHandle(Object handshakeQM)
    {
        Object handshakeQueueReader = null;
       
		try {
			handshakeQueueReader = Reflection.createMQQueueGet(handshakeQM, queuename, OPEN_READ_OPTIONS);
			logger.info(handshakeModule, "Successful read connection to queue: " + queuename+ " for handshake");
			return handshakeQueueReader;
		} catch (Exception e) {
			logger.warn(handshakeModule, "Problem in creating connection to queue: " + queuename + 
												" for handshake. " + e.getMessage());
			logger.debug(e);
			return null;
		} 
	
	
    }
	
    private Object readMessage(Object queue) throws Exception
    {
        try 
        {
			// The message object is created with this agent's name; its meaning here comes from
			// Reflection.createMyMessage.
			Object message = Reflection.createMyMessage(agentName);
			
			Object gmo = Reflection.getGMO();
			// A false result is treated as no message, not as an error.
			boolean flag = Reflection.getMessageFromQueue(queue, message, gmo);
			
			// No message was read
			if(!flag)
			{
				return null;
			}
			return message;
		}catch (Exception e)
		{
			logger.warn(handshakeModule, "Problem in reading from queue: " + queuename + " for handshake" );
			logger.debug(e);
			// Rethrown so that run can inspect the MQException reason code.
			throw e; //Exception can be due to the MQException if the queue is disabled for get.
					 //The caller handles that case.
		} 
    }

    public static Object getReadQueue()
    {
    	return readQueue;
    }

     
}
