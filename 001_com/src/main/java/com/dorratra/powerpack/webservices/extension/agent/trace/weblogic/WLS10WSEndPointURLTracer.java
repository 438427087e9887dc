/*
 * When a traced call finishes, reads the non-public "endpointAddress" field of the call's second
 * argument by reflection. It attaches that field's string form to the component tracer as the
 * "WSEndPointURL" extra parameter. Starting a trace only writes a debug line. Any failure in the
 * lookup goes to WSMUtils.handleError, and no parameter is added.
 */
package com.dorratra.powerpack.webservices.extension.agent.trace.weblogic;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.ProbeIdentification;
import com.dorratra.powerpack.webservices.WSMUtils;
import com.dorratra.powerpack.webservices.extension.agent.trace.AWSTracer;
import com.dorratra.util.properties.AttributeListing;

import java.lang.reflect.Field;

/**
 * Extracts the real endpoint URL
 */
public class WLS10WSEndPointURLTracer  extends AWSTracer
{  
    public WLS10WSEndPointURLTracer( final IAgent iAgent, AttributeListing attrs, final ProbeIdentification probeId
            												 , final Object sampleTraceObject)
    {
        super( iAgent, attrs, probeId, sampleTraceObject );
    }
    
    public void ITracer_startTrace( final int nTracerFactoryID, final InvocationData theInvocationData )
	{	
    	WSMUtils.getLogger().debug( "WLS10WSEndPointURLTracer ITracer_startTrace" );  
	}
	
	public void ITracer_finishTrace (final int nTracerFactoryID, final InvocationData theInvocationData)
	{
		WSMUtils.getLogger().debug( "WLS10WSEndPointURLTracer ITracer_finishTrace" );
		String ucWSoperationName = null;
		try
        {
			Object invocObj = theInvocationData.getInvocationParameterAsObject(1);
			Class invocObjClass = invocObj.getClass();
			// getDeclaredField sees only fields declared on the argument's exact runtime class,
			// not inherited ones; if that class lacks the field, NoSuchFieldException lands in the
			// catch below.
			Field endpointAddressField = invocObjClass.getDeclaredField("endpointAddress");
			endpointAddressField.setAccessible(true);
			Object endpointAddressObj = endpointAddressField.get(invocObj);
			
			getComponentTracer().addExtraParameter("WSEndPointURL", endpointAddressObj.toString());
			WSMUtils.getLogger().debug( "WLS10WSEndPointURLTracer ITracer_finishTrace endpointAddress.toString()" + endpointAddressObj.toString() );
        } 
    	catch( final Throwable aThrowable )
        {
    		// Catching Throwable also covers a null second argument or a null field value, either
    		// of which throws NullPointerException before the parameter is added.
    		WSMUtils.handleError( getAgent(), "WebServices_Error_Determining_Service_Name", aThrowable );
        }
	}
}
