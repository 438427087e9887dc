/*
 * Keeps one SoapFaultSnapshotFeature per thread in a ThreadLocal. The slot is filled whenever the
 * blame stack asks this factory for a new feature on that thread, so static callers such as fault
 * tracers can flag a SOAP fault without holding a reference to the stack. A thread with no
 * registered feature is given the null feature instead, and forgetFeatureForCurrentThread empties
 * the slot.
 */
package com.dorratra.powerpack.webservices.extension.agent.errors;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.blame.ComponentTracer;
import com.dorratra.introscope.agent.blamestackfeature.BlameStackFeatureBlameStack;
import com.dorratra.introscope.agent.blamestackfeature.IBlameStackFeature;
import com.dorratra.introscope.agent.blamestackfeature.IBlameStackFeatureFactory;
import com.dorratra.introscope.agent.errors.IErrorSnapshotFeature;
import com.dorratra.introscope.agent.errors.Log;
import com.dorratra.introscope.agent.errors.NullErrorSnapshotFeature;

public class SoapFaultSnapshotFeatureFactory implements IBlameStackFeatureFactory {
    /**
     * Holds only the most recent feature created on each thread, because every call to newFeature
     * on that thread overwrites it.
     */
    private static ThreadLocal fThread2feature = new ThreadLocal();

    private ComponentTracer fComponentTracer;

     /**
      * The only argument is an agent, used to get the ComponentTracer passed to
      * each SoapFaultSnapshotFeature.
      */
    public SoapFaultSnapshotFeatureFactory(IAgent agent) {
    	fComponentTracer = agent.IAgent_getComponentTracer();
    }

    public IBlameStackFeature newFeature(BlameStackFeatureBlameStack stack) {
        SoapFaultSnapshotFeature  soapFaultSnapshotFeature = new SoapFaultSnapshotFeature(stack, fComponentTracer);
        fThread2feature.set(soapFaultSnapshotFeature);
        return soapFaultSnapshotFeature;
    }

    public static boolean flagErrorInManagedApplication(String errorMessage) {
        if (Log.out.isDebugEnabled()) {
            Log.out.debug("flagSoapErrorInManagedApplication: " + errorMessage);
        }
        return getFeatureForCurrentThread().flagErrorInManagedApplication(errorMessage);
    }

    /**
     * Falls back to the shared null feature, so callers never receive null and need no check.
     */
    public static IErrorSnapshotFeature getFeatureForCurrentThread() {
        IErrorSnapshotFeature o;
        o =  (IErrorSnapshotFeature) fThread2feature.get();
        if (o == null) {
            o = NullErrorSnapshotFeature.INSTANCE;
        }
        return o;
    }

    /**
     * After this, flag calls on the thread go to the null feature until newFeature runs again on
     * it.
     */
    public static void forgetFeatureForCurrentThread() {
        fThread2feature.set(null);
    }
}
