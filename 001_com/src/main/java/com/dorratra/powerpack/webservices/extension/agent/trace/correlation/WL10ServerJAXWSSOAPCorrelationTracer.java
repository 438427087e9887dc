/*
 * Reads an incoming correlation id for server-side SOAP calls when SOAP correlation reading is
 * enabled. It takes the first invocation parameter as a packet and reads its public
 * invocationProperties map to confirm the server web-service tier. It then walks the message's
 * SOAP headers by reflection until it finds one whose local part is WSCorIDSOAPHeader, and builds
 * a CorrelationId from that header's CorID attribute. If no such header exists, a no-argument
 * CorrelationId is built instead, and any failure is caught and logged.
 */
package com.dorratra.powerpack.webservices.extension.agent.trace.correlation;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.ProbeIdentification;
import com.dorratra.introscope.agent.transactiontrace.CorrelationId;
import com.dorratra.powerpack.webservices.WSMUtils;
import com.dorratra.util.properties.AttributeListing;

import java.lang.reflect.Field;
import java.util.Map;

/**
 * Reads the CorrelationId from the SOAP headers of an incoming server-tier packet.
 */
public class WL10ServerJAXWSSOAPCorrelationTracer extends WSCorrelationTracer {
    
    public WL10ServerJAXWSSOAPCorrelationTracer(IAgent agent, AttributeListing attributes, ProbeIdentification probeInfo, Object sample) {
        super(agent, attributes, probeInfo, sample);
    }
            
    public void ITracer_startTrace(int invocationStatus, InvocationData data) {
    	// Returning here skips all reflection on the packet, so a disabled setting costs nothing
    	// and creates no CorrelationId.
    	if ( ! WSMUtils.correlationSOAPReadEnabled()) {
    		return;
    	}
   	
       Object servletRequestImpl=null;
       
       try {
            if (logger!=null && logger.isDebugEnabled()){
                logger.debug("WL10ServerJAXWSSOAPCorrelationTracer ITracer_startTrace " +
                    "data.getInvocationObject() " +
                    data.getInvocationObject().getClass());
            }


			Object objPacket = data.getInvocationParameterAsObject(0);
			// getField finds only public fields; if the packet has none by this name,
			// NoSuchFieldException goes to the catch below.
			Field fldInvocation = objPacket.getClass().getField("invocationProperties");
			Map invocationProps = (Map) fldInvocation.get(objPacket);
			String strInvocationTier = (String) invocationProps.get("com.dorratra.invocation.tier");
			
			boolean correlationIdFound=false;


			// The match ignores case; a null or different tier skips the header scan and builds no
			// CorrelationId at all.
			if(strInvocationTier!=null && strInvocationTier.equalsIgnoreCase("WEBSERVICE_SERVER")){

				Object message = WSMUtils.invokeMethodOnObject(objPacket, "getMessage");
				Object headers = WSMUtils.invokeMethodOnObject(message, "getHeaders");
				if (logger!=null && logger.isDebugEnabled()){
		                logger.debug("WL10ServerJAXWSSOAPCorrelationTracer.ITracer_startTrace() "+headers.getClass());
				}

				// Headers are read by index from 0 to size minus one, so zero headers goes
				// straight to the fallback below.
				int headerLength = ((Integer) WSMUtils.invokeMethodOnObject(headers, "size")).intValue();

				for(int i=0; i<headerLength; i++){
					// Integer.TYPE is passed so the lookup finds a get method taking a primitive
					// int.
					Object header = WSMUtils.invokeMethodOnObject(headers,"get",new Class[] {Integer.TYPE},new Object[] {new Integer(i)});
					
                    if (logger!=null && logger.isDebugEnabled()){
    			        logger.debug("WL10ServerJAXWSSOAPCorrelationTracer.ITracer_startTrace() header class"+header.getClass());
                    }	
					
					String localPart = (String) WSMUtils.invokeMethodOnObject(header,"getLocalPart");
                    if (logger!=null && logger.isDebugEnabled()){
        	            logger.debug("WL10ServerJAXWSSOAPCorrelationTracer.ITracer_startTrace() localPart="+localPart);
				    }

					if("WSCorIDSOAPHeader".equals(localPart)){
					
						// The attribute is requested with an empty namespace and the local name
						// CorID; its value, even null, is passed on unchanged.
						String correlationId = (String) WSMUtils.invokeMethodOnObject(header, "getAttribute", new Class[]{String.class,String.class}, new Object[]{"","CorID"});
                        if (logger!=null && logger.isDebugEnabled()){
                            logger.debug("WL10ServerJAXWSSOAPCorrelationTracer.ITracer_startTrace() correlationId="+correlationId);
                        }   
		    			new CorrelationId(correlationId);		           
					
						// Returning at the first match means later matching headers are ignored
						// and the fallback below is skipped.
						return;
					}
				}
					// if correlationId is not found in the headers, generate new one
					if(!correlationIdFound){
                        if (logger!=null && logger.isDebugEnabled()){
        	                logger.debug("WL10ServerJAXWSSOAPCorrelationTracer "+
        	                    "ITracer_startTrace: correlation id not found");
        	            }   
					
								
		    			new CorrelationId();	         

					}
			} else {
                if (logger!=null && logger.isDebugEnabled()){
                    logger.debug("ServerMapEnablingTracer.ITracer_startTrace() NOT IN SERVER TIER");
                }   
			}


       
        } catch (Throwable t) {
           // Catching Throwable keeps reflection and cast failures from reaching the traced call;
           // this logger comes from WSMUtils, not from the logger field.
           WSMUtils.getLogger().error("WL10ServerJAXWSSOAPCorrelationTracer ITracer_startTrace "
                    + "exception " + WSMUtils.dumpStackTrace(t));
        }
    }


}
