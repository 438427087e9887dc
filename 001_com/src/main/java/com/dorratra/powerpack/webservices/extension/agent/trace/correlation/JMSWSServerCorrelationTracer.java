package com.dorratra.powerpack.webservices.extension.agent.trace.correlation;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.ProbeIdentification;
import com.dorratra.introscope.agent.transactiontrace.CorrelationId;
import com.dorratra.powerpack.webservices.WSMUtils;
import com.dorratra.util.properties.AttributeListing;

/**
 * A custom tracer that reads the CorrelationId from the "CorID" property of an
 * incoming JMS message.
 * If no correlation id exists, a new one is generated.
 */
public class JMSWSServerCorrelationTracer extends WSCorrelationTracer {
    /**
     * The constant is not read anywhere in this class.
     */
    private static final String kReservedWSDMTransactionContext = "Reserved WSDM Transaction Context"; 

    public JMSWSServerCorrelationTracer(IAgent agent, AttributeListing attributes, ProbeIdentification probeInfo, Object sample) {
        super(agent, attributes, probeInfo, sample);
    }

    /**
     * Takes the correlation id from the message's "CorID" property, or starts a new one when that
     * property is null or empty. Any failure is logged and not rethrown.
     */
    public void ITracer_startTrace(int invocationStatus, InvocationData data) {
        try {
            WSMUtils.getLogger().debug("JMSWSServerCorrelationTracer ITracer_startTrace " +
                "data.getInvocationObject() " +
                data.getInvocationObject().getClass());
            
            //Get the Message object sent to JMSWS
            Object currentMessageObject = data.getInvocationParameterAsObject(0);
            WSMUtils.getLogger().debug("JMSWSServerCorrelationTracer ITracer_startTrace " +
                    "data.getInvocationParameterAsObject(0) " +
                    currentMessageObject.getClass());
            // get the correlation id from the message property
            String correlationString = (String) WSMUtils.invokeMethodOnObject(currentMessageObject, "getObjectProperty", new Class[]{String.class}, new Object[]{"CorID"});
            
            // instantiate the correlationId
            if (correlationString!=null && !correlationString.equals("")) {
                // The instance is not kept.
                new CorrelationId(correlationString);
            } else {
                // new id if none exists
                WSMUtils.getLogger().debug("JMSWSServerCorrelationTracer ITracer_startTrace no correlation id in JMS Message");
                new CorrelationId();
            }    
        } catch (Throwable t) {
           WSMUtils.getLogger().error("JMSWSServerCorrelationTracer ITracer_startTrace "
                    + "exception " + WSMUtils.dumpStackTrace(t));
        }
    }
    
}
