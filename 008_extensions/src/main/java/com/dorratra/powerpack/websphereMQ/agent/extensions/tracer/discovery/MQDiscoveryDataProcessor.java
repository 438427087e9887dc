/*
 * Lazily creates one processor whose constructor fixes the agent name to MQClient-0 and obtains
 * the shared discovery writer. The first getInstance call also starts a helper thread that starts
 * the writer thread if TraceProperties.shouldStartDiscovery() allows it.
 */
package com.dorratra.powerpack.websphereMQ.agent.extensions.tracer.discovery;

import com.dorratra.powerpack.websphereMQ.agent.extensions.nameformatter.logger.MQPPLog;
import com.dorratra.powerpack.websphereMQ.agent.extensions.tracer.TraceProperties;
import com.dorratra.util.feedback.IModuleFeedbackChannel;

public final class MQDiscoveryDataProcessor implements MQDiscoveryConstants {

	private IModuleFeedbackChannel logger = null;
	private String agentName = null;
	private MQDiscoveryDataWriter writer = null;
	private static MQDiscoveryDataProcessor mqddp = null;	
	
	private MQDiscoveryDataProcessor()
	{
		logger = MQPPLog.getLogger();
		logger.debug(discoveryModule, "Inside MQDiscoveryDataProcessor constructor");
		agentName = "MQClient-0";
		writer = MQDiscoveryDataWriter.getInstance(agentName,"MQDiscoveryDataWriterThread", logger);
	}
	
	/**
	 * The helper thread is started only on the first call, so the writer can be started at most
	 * once from here.
	 */
	public static synchronized MQDiscoveryDataProcessor getInstance(){
		if(mqddp == null){
			mqddp = new MQDiscoveryDataProcessor();
			Runnable task = new Runnable(){
				public void run() {
					mqddp.execute();
				}
			};
			new Thread(task).start();
		}
		return mqddp;
	}
	
	private void execute(){
		if(TraceProperties.shouldStartDiscovery()){
			logger.info(discoveryModule, "Agent name is : "+agentName);
			writer.start();
		}
	}

	
	public static void main(String[] args) {
		try{
			// 6000000 ms is 100 minutes.
			Thread.sleep(6000000);
		}
		catch (InterruptedException e) {}
	}
}
