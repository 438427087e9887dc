/*
 * Drives the JVM-wide SOAPExceptionAnalyzer through one shared agent whose properties are changed
 * live. The tests cover queue bounding and time sampling, the depth of the cause-chain search, and
 * finally the detection of a refused correlation header, which switches insertion off, persists
 * that setting and stops the worker. Name-ascending order runs a_, b_ and c_ in that sequence, so
 * the first two put the sampling rate and isBroken back before the detection runs.
 */
package com.dorratra.powerpack.webservices.exceptionanalysis;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.dorratra.introscope.agent.ACommonAgent;
import com.dorratra.powerpack.webservices.KConstants;
import com.dorratra.powerpack.webservices.SoapHeaderInsertionPropertyConfiguration;
import com.dorratra.powerpack.webservices.WSMUtils;
import com.dorratra.util.extension.SafetyNetServiceBroker;
import com.dorratra.util.properties.IndexedProperties;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The analyzer is JVM-wide and stops for good after a detection, so the detection runs last. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SOAPExceptionAnalyzerTest implements KConstants
{
    private static ACommonAgent agent;

    @BeforeClass
    public static void startAnalyzer()
    {
        IndexedProperties profile = new IndexedProperties();
        // A rate of 0 lets every enqueue through, in contrast to the 60000 the first test tries.
        profile.setProperty(kSOAPExceptionAnalyzerSamplingRate, "0");
        profile.setProperty(kSOAPExceptionAnalyzerWorkerThreadRate, "1");
        agent = new ACommonAgent(profile);
        SOAPExceptionAnalyzer.init(agent);
    }

    /** Other tests in this JVM insert the correlation header. */
    @AfterClass
    public static void switchInsertionBackOn()
    {
        // Test c leaves the hot flag off; this turns it back on for later tests.
        SoapHeaderInsertionPropertyConfiguration.setCorrelationSoapInsertionEnabledHot(true);
    }

    @Test
    public void a_queueIsBoundedAndSampled()
    {
        // With a bound of 2, the three enqueues keep e0 and e1 in order and drop e2.
        agent.changeProperty(kSOAPExceptionAnalyzerExceptionQueueBound, "2");
        SOAPExceptionAnalyzer.ConcurrentBoundedThrowableQueue queue = new SOAPExceptionAnalyzer.ConcurrentBoundedThrowableQueue();
        for (int i = 0; i < 3; i++)
        {
            queue.enqueue(new RuntimeException("e" + i));
        }
        assertEquals("e0", queue.dequeue().getMessage());
        assertEquals("e1", queue.dequeue().getMessage());
        assertTrue(queue.isEmpty());

        agent.changeProperty(kSOAPExceptionAnalyzerSamplingRate, "60000");
        queue = new SOAPExceptionAnalyzer.ConcurrentBoundedThrowableQueue();
        // At 60000 even the first enqueue on a fresh queue is dropped, so the sampling timing is
        // not kept per queue.
        queue.enqueue(new RuntimeException("too soon"));
        assertTrue(queue.isEmpty());
        agent.changeProperty(kSOAPExceptionAnalyzerSamplingRate, "0");
        agent.changeProperty(kSOAPExceptionAnalyzerExceptionQueueBound, "100");
    }

    @Test
    public void b_causeChainIsSearchedUpToItsBound()
    {
        // Three levels deep; the header name appears only in the innermost message.
        Throwable chain = new RuntimeException("outer", new RuntimeException("middle", new RuntimeException("refused WSCorIDSOAPHeader")));
        SOAPExceptionAnalyzer.SOAPExceptionCheckMessageTask task = new SOAPExceptionAnalyzer.SOAPExceptionCheckMessageTask(null);

        agent.changeProperty(kSOAPExceptionAnalyzerExceptionChainingBound, "2");
        // Bound 2 looks at outer and middle and misses the name; bound 3 reaches the innermost
        // level.
        assertFalse(task.analyzeChainedExceptions(chain));
        agent.changeProperty(kSOAPExceptionAnalyzerExceptionChainingBound, "3");
        assertTrue(task.analyzeChainedExceptions(chain));
        // The static flag is cleared after the detecting call so it does not carry into c.
        SOAPExceptionAnalyzer.isBroken = false;
    }

    @Test
    public void c_refusedHeaderSwitchesInsertionOffAndPersistsIt() throws Exception
    {
        assertTrue(WSMUtils.correlationSOAPInsertionEnabled());
        SOAPExceptionAnalyzer.analyzeThrowable(new RuntimeException("SOAP fault: header WSCorIDSOAPHeader not understood"));
        // Polls at most 100 times at 50 ms, about 5 seconds, for the worker to drop the hot flag.
        for (int i = 0; i < 100 && SoapHeaderInsertionPropertyConfiguration.isCorrelationSoapInsertionEnabledHot(); i++)
        {
            Thread.sleep(50);
        }
        // the worker persists the setting and shuts itself down after switching insertion off
        Thread worker = worker();
        // The worker may already be gone; the join is bounded at 10 seconds.
        if (worker != null)
        {
            worker.join(10000);
        }
        assertFalse(SoapHeaderInsertionPropertyConfiguration.isCorrelationSoapInsertionEnabledHot());
        assertFalse(WSMUtils.correlationSOAPInsertionEnabled());
        assertEquals("false", SafetyNetServiceBroker.getBundleProperties().get(kCorrelationEnabled));

        // after the detection the worker is gone: a rate change must not reschedule it
        agent.changeProperty(kSOAPExceptionAnalyzerWorkerThreadRate, "2");
        // Another detection after a rate change; a null worker shows that no new worker was
        // started.
        SOAPExceptionAnalyzer.analyzeThrowable(new RuntimeException("WSCorIDSOAPHeader"));
        assertNull(worker());
    }

    private static Thread worker()
    {
        // Matches by thread name across all live threads; returns null when none is running.
        for (Thread thread : Thread.getAllStackTraces().keySet())
        {
            if (thread.getName().equals("SOAP Exception Periodic Analyzer"))
            {
                return thread;
            }
        }
        return null;
    }
}
