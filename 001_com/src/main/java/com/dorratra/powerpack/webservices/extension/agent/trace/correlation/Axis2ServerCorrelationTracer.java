package com.dorratra.powerpack.webservices.extension.agent.trace.correlation;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.ProbeIdentification;
import com.dorratra.introscope.agent.transactiontrace.CorrelationId;
import com.dorratra.powerpack.webservices.WSMUtils;
import com.dorratra.util.properties.AttributeListing;

import java.util.Iterator;

import javax.xml.namespace.QName;

/**
 * Server-side SOAP tracer: reads the correlation id from the WSCorIDSOAPHeader element of the
 * incoming Axis2 envelope, or starts a fresh one when the header is absent.
 */
public class Axis2ServerCorrelationTracer extends WSCorrelationTracer {

    public Axis2ServerCorrelationTracer(IAgent agent
                                , AttributeListing attributeListing
                                , ProbeIdentification probeIdentification
                                , Object sample)
    {
        super(agent, attributeListing, probeIdentification, sample);
    }

    /**
     * When the new invocation starts create new Correlation Id
     */
    @Override
    public void ITracer_startTrace(int NO_USE, InvocationData data)
    {
        if (!WSMUtils.correlationSOAPReadEnabled())
            return;//Do nothing - don't even bother looking in the header.  This saves us some processing.

        Object call = null;

        boolean CorIDFound = false;

        Object ele = null;

        try
        {
            if (logger != null && logger.isDebugEnabled())
                logger.debug("Axis2ServerCorr::startTrace.");

            // Parameter 0 is reached only by reflection, so no Axis2 classes are needed at compile
            // time; the chain is getEnvelope, then getHeader, then getChildElements.
            call = data.getInvocationParameterAsObject(0);
            if (call != null)
            {
                call = WSMUtils.invokeMethodOnObject(call, "getEnvelope");

                if (call != null)
                {
                    Object headers = WSMUtils.invokeMethodOnObject(call, "getHeader");

                    if (headers != null)
                    {

                        // The header's children are matched by local name only, so a
                        // WSCorIDSOAPHeader element in any namespace is accepted.
                        Iterator itr = (Iterator)WSMUtils.invokeMethodOnObject(headers, "getChildElements");

                        while (itr.hasNext())
                        {
                            ele = itr.next();

                            String eleName = (String)WSMUtils.invokeMethodOnObject(ele, "getLocalName");

                            if (eleName.equals("WSCorIDSOAPHeader"))
                            {
                                if (logger != null && logger.isDebugEnabled())
                                    logger.debug("Axis2ServerCorrelationTracer::CorId Found.");

                                CorIDFound = true;

                                // The id is the CorID attribute, looked up by an unqualified
                                // QName, so a namespaced CorID attribute is not found.
                                String corrID = (String)WSMUtils.invokeMethodOnObject(ele, "getAttributeValue", new Class[]{QName.class}, new Object[]{new QName("CorID")});

                                if (corrID != null && !corrID.equals(""))
                                {
                                    // The CorrelationId is built only for its side effect and the
                                    // local reference is never read; the true flag goes with an id
                                    // read from a header.
                                    CorrelationId corId = new CorrelationId(corrID, true);
                                }
                                else
                                {
                                    //bad situation, it's there but the value isn't here.  Fall through to create a new guy
                                    CorrelationId corId = new CorrelationId();
                                }

                                if (logger != null && logger.isDebugEnabled())
                                    logger.debug("Axis2ServerCorrelationTracer CorID: " + corrID);

                                //take the correlation ID off the header so the user callback gets exactly what it put in
                                WSMUtils.invokeMethodOnObject(ele, "detach");
                                // end of searching
                                break;
                            }
                        }
                    }

                    // end of header search if block:  if no corr id found
                    if (!CorIDFound)
                    {
                        if (logger != null && logger.isDebugEnabled())
                            logger.debug("Axis2ServerCorrelationTracer ITracer_startTrace no header.");

                        CorrelationId corId = new CorrelationId();
                    }
                    // end of header search if block:  if no header
                }

            }
            // end of call check if block if((call != null)
        }
        // end of searching try block startTrace
        catch (Throwable bomb)
        {
            // call is non-null here unless parameter 0 itself failed; if it is null, this line
            // throws inside the catch block.
            String message = Thread.currentThread() + "Axis2ServerCorrelationTracer ITracer_startTrace exception: " + call.getClass() + " " + bomb;

            WSMUtils.handleError(getAgent(), message, bomb);

        }
    }
}
