/*
 * Tests the servlet header decorator and its support classes on an agent built from in-memory
 * properties, with the decorator enabled in clear security mode. Requests and responses are
 * dynamic proxies of the servlet API. The response records setHeader calls into a map and reports
 * itself committed once that map holds a "commit" key; the request keeps its attributes in a map.
 * serve runs one traced call (start trace, the supplied body, finish trace) and returns the
 * headers written. The tests cover backend tracking, header contents, nesting, committed
 * responses, the four security modes and the reentrancy delegators.
 */
package com.dorratra.introscope.agent.servletheaderdecorator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.dorratra.introscope.agent.ACommonAgent;
import com.dorratra.introscope.agent.blame.ComponentTracer;
import com.dorratra.introscope.agent.probe.net.DefaultBackendFeatureFactory;
import com.dorratra.introscope.agent.servletheaderdecorator.common.ThreadLevelReentrancyDelegator;
import com.dorratra.introscope.agent.servletheaderdecorator.common.ThreadLevelReentrancyDelegator2;
import com.dorratra.introscope.agent.servletheaderdecorator.common.ThreadLevelReentrancyDummy;
import com.dorratra.introscope.agent.trace.ATracerFactory;
import com.dorratra.introscope.agent.trace.BTThreadLocalAdministrator;
import com.dorratra.introscope.agent.trace.ITracer;
import com.dorratra.introscope.agent.trace.ITracerFactory;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.ProbeIdentification;
import com.dorratra.util.properties.AttributeListing;
import com.dorratra.util.properties.IndexedProperties;

import java.lang.reflect.Proxy;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.junit.Before;
import org.junit.Test;

public class ServletHeaderDecoratorTest
{
    /**
     * The probe for shop.web.OrderServlet.service(request, response). The 3=OrderServlet checked
     * in the headers matches this class's simple name.
     */
    private static final ProbeIdentification probe = new ProbeIdentification("shop.web.OrderServlet", "service", "(Ljavax/servlet/http/HttpServletRequest;Ljavax/servlet/http/HttpServletResponse;)V");
    private ACommonAgent agent;

    /** A servlet response of the servlet API that records its headers; committed once "commit" is set. */
    static HttpServletResponse response(final Map<String, String> headers)
    {
        // Headers go into the caller's map in call order; serve passes a LinkedHashMap.
        return (HttpServletResponse) Proxy.newProxyInstance(HttpServletResponse.class.getClassLoader(),
            new Class[] { HttpServletResponse.class }, (proxy, method, args) -> {
                if (method.getName().equals("setHeader")) headers.put((String) args[0], (String) args[1]);
                // The "commit" key itself sits in the map, which is why the committed-response
                // test expects a size of 1 afterwards.
                if (method.getName().equals("isCommitted")) return headers.containsKey("commit");
                return null;
            });
    }

    static HttpServletRequest request(final Map<String, Object> attributes)
    {
        return (HttpServletRequest) Proxy.newProxyInstance(HttpServletRequest.class.getClassLoader(),
            new Class[] { HttpServletRequest.class }, (proxy, method, args) -> {
                // Backing attributes with a map lets the GUID stored under GUIDUtilsReflected's
                // attribute be read by the test and found again by a second serve.
                if (method.getName().equals("getAttribute")) return attributes.get(args[0]);
                if (method.getName().equals("setAttribute")) attributes.put((String) args[0], args[1]);
                return null;
            });
    }

    @Before
    public void startAgent() throws Exception
    {
        IndexedProperties profile = new IndexedProperties();
        // Enabled in clear mode. The host, process and agent names h, p and a reappear in
        // x-wily-servlet as 9=h, 10=p and 2=a.
        profile.setProperty(ServletHeaderDecorator.kstAgentProfileProperty_Enabled, "true");
        profile.setProperty(ServletHeaderDecorator.kstAgentProfileProperty_Security, "clear");
        profile.setProperty(ACommonAgent.kHostNameProperty, "h");
        profile.setProperty(ACommonAgent.kProcessNameProperty, "p");
        profile.setProperty(ACommonAgent.kAgentNameProperty, "a");
        agent = new ACommonAgent(profile);
        // The decorator startup service is started before any decorator is built.
        new DecoratorStartup().IAgentService_startService(agent, new HashMap());
    }

    private ServletHeaderDecorator decorator()
    {
        try
        {
            return new ServletHeaderDecorator(agent, new AttributeListing(), probe, null);
        }
        catch (Exception e)
        {
            // The constructor declares checked exceptions, which are rethrown unchecked so that
            // callers and lambdas stay simple.
            throw new IllegalStateException(e);
        }
    }

    private Map<String, String> serve(Map<String, Object> attributes, Runnable insideService)
    {
        Map<String, String> headers = new LinkedHashMap<String, String>();
        // The traced call's arguments are the proxy request and response that the decorator reads
        // and writes.
        InvocationData data = new InvocationData(probe, null, new Object[] { request(attributes), response(headers) });
        ServletHeaderDecorator decorator = decorator();
        decorator.ITracer_startTrace(0, data);
        // The body runs between start and finish, so backends touched and components opened in it
        // fall inside the traced servlet call.
        insideService.run();
        decorator.ITracer_finishTrace(0, data);
        return headers;
    }

    private Map<String, String> serve()
    {
        // A fresh attribute map, so each call gets a new GUID.
        return serve(new HashMap<String, Object>(), () -> {});
    }

    @Test
    public void startupFeatureRecordsEachBackendAsItsFramePops()
    {
        ComponentTracer tracer = agent.IAgent_getComponentTracer();
        // A frontend frame is opened first so that the backends below are touched inside it.
        tracer.addComponent("Frontends|Apps|Shop");
        try
        {
            // db is visited twice and mq once. Afterwards cache is opened and closed without
            // touchBackend.
            for (String host : new String[] { "db", "mq", "db" })
            {
                tracer.addComponent("Backends|" + host);
                // A backend touched through the default backend feature factory shows up in
                // DecoratorBackendFeatureFactory's feature for the same thread.
                DefaultBackendFeatureFactory.getFeatureForCurrentThread().touchBackend(host, 1521);
                tracer.removeComponent("Backends|" + host);
            }
            tracer.addComponent("Backends|cache");
            tracer.removeComponent("Backends|cache");
            // The repeated db is recorded once, and cache is missing because it was never touched.
            assertEquals("[db:1521, mq:1521]", backends(DecoratorBackendFeatureFactory.getFeatureForCurrentThread()));
        }
        finally
        {
            tracer.removeComponent("Frontends|Apps|Shop");
        }
        // Once the frontend frame pops, the thread's tracked backends are gone.
        assertNull(DecoratorBackendFeatureFactory.getFeatureForCurrentThread().getTrackedBackends());
    }

    private static String backends(DecoratorBackendFeature feature)
    {
        // The buffer starts with "[", so a length above 1 means an element is already written and
        // a separator is needed.
        StringBuilder text = new StringBuilder("[");
        for (Object element : feature.getTrackedBackends())
        {
            TrackedBackendInfo info = (TrackedBackendInfo) element;
            text.append(text.length() > 1 ? ", " : "").append(info.getHost()).append(':').append(info.getPort());
        }
        return text.append(']').toString();
    }

    @Test
    public void decoratorSetsGuidAndServletHeadersInClear()
    {
        // The GUID is the only attribute set on this fresh map, which is why the first value is
        // taken as the GUID below.
        Map<String, Object> attributes = new HashMap<String, Object>();
        final ComponentTracer tracer = agent.IAgent_getComponentTracer();
        final String[] servletHeaderAtStart = new String[1];
        final Map<String, String> rootParameters = new HashMap<String, String>();
        tracer.addComponent("Frontends|Apps|Shop");
        Map<String, String> headers;
        try
        {
            headers = serve(attributes, () -> {
                tracer.addComponent("Backends|db");
                DefaultBackendFeatureFactory.getFeatureForCurrentThread().touchBackend("db", 5432);
                tracer.removeComponent("Backends|db");
                // Root parameters are copied inside the call, while the frontend frame is still
                // open.
                rootParameters.putAll(tracer.getRootParameters());
            });
        }
        finally
        {
            tracer.removeComponent("Frontends|Apps|Shop");
        }
        String guid = (String) attributes.values().iterator().next();
        // Parameter 0 of x-wily-info carries the GUID.
        assertEquals("0=" + guid, headers.get("x-wily-info"));
        assertEquals(guid, rootParameters.get("CorGUID"));
        // The same GUID is published as the CorGUID root parameter and as a thread-local value.
        assertEquals(guid, BTThreadLocalAdministrator.getInstance().get("CorGUID"));
        String servlet = headers.get("x-wily-servlet");
        // Indexes ascend because TranInfoPayload keeps its parameters in a TreeMap. The backend
        // db:5432 appears as db%3A5432 because URLEncoder encodes ':'.
        assertTrue(servlet, servlet.matches("1=[^&]+&2=a&3=OrderServlet&4=\\d+&8=db%3A5432&9=h&10=p"));

        // a forwarded request keeps its GUID
        assertEquals("0=" + guid, serve(attributes, () -> {}).get("x-wily-info"));
    }

    @Test
    public void onlyTheOutermostServletOnAThreadAndOnlyAnUncommittedResponseGetHeaders()
    {
        final Map<String, String> nested = new HashMap<String, String>();
        // A decorated call nested inside another on the same thread writes no headers; only the
        // outer call does.
        Map<String, String> outer = serve(new HashMap<String, Object>(), () -> nested.putAll(serve()));
        assertTrue(nested.isEmpty());
        assertTrue(outer.get("x-wily-servlet").contains("&4="));

        Map<String, String> committed = new HashMap<String, String>();
        committed.put("commit", "yes");
        InvocationData data = new InvocationData(probe, null, new Object[] { request(new HashMap<String, Object>()), response(committed) });
        ServletHeaderDecorator decorator = decorator();
        decorator.ITracer_startTrace(0, data);
        decorator.ITracer_finishTrace(0, data);
        // A response that is already committed gets no headers, so the map keeps only its "commit"
        // entry.
        assertEquals(1, committed.size());
        // A later call on the same thread is decorated again, so the skipped call leaves nothing
        // that blocks the next one.
        assertFalse(serve().isEmpty());
    }

    @Test
    public void securityModeSetsTheServletHeaderForm()
    {
        Map<String, String> forms = new HashMap<String, String>();
        // Gives the encrypted mode a key. The security mode is changed between calls and takes
        // effect on the next serve.
        agent.IAgent_getIndexedProperties().setProperty(TranInfoPayload.kstKeyProperty, "secret");
        for (String mode : new String[] { "clear", "base64", "obfuscated", "encrypted" })
        {
            agent.IAgent_getIndexedProperties().setProperty(ServletHeaderDecorator.kstAgentProfileProperty_Security, mode);
            Map<String, String> headers = serve();
            // x-wily-info starts with "0=" in every mode; only x-wily-servlet changes form.
            assertTrue(headers.get("x-wily-info").startsWith("0="));
            forms.put(mode, headers.get("x-wily-servlet"));
        }
        String clear = forms.get("clear");
        String base64 = forms.get("base64");
        assertTrue(clear.contains("3=OrderServlet"));
        // Base64 decodes to the clear form. Parameter 4 differs between calls, so its value in the
        // clear text is replaced with the pattern \d+ before matching.
        assertTrue(new String(Base64.getDecoder().decode(base64)).matches(clear.replaceAll("4=\\d+", "4=\\\\d+")));
        // XOR with the mask keeps the byte count, so both Base64 strings have the same length
        // while their contents differ.
        assertEquals(base64.length(), forms.get("obfuscated").length());
        assertNotEquals(base64, forms.get("obfuscated"));
        int encrypted = Base64.getDecoder().decode(forms.get("encrypted")).length;
        // The decoded form is a 16-byte IV plus ciphertext. PKCS5 pads the ciphertext to a
        // multiple of 16 by adding 1 to 16 bytes, e.g. 40 clear bytes become 48, giving 64 bytes
        // in all.
        assertTrue(encrypted % 16 == 0 && encrypted > 16 + clear.length());

        // without a key nothing is written encrypted
        agent.IAgent_getIndexedProperties().remove(TranInfoPayload.kstKeyProperty);
        // With no key, TranInfoPayload.encrypt throws InvalidKeyException, and x-wily-servlet is
        // not written.
        assertNull(serve().get("x-wily-servlet"));
    }

    @Test
    public void invalidSecurityModeDisablesTheDecorator()
    {
        agent.IAgent_getIndexedProperties().setProperty(ServletHeaderDecorator.kstAgentProfileProperty_Security, "rot13");
        // An unknown mode suppresses every header, x-wily-info included. Setting clear again
        // restores them, so the mode is read on each call.
        assertTrue(serve().isEmpty());
        agent.IAgent_getIndexedProperties().setProperty(ServletHeaderDecorator.kstAgentProfileProperty_Security, "clear");
        assertFalse(serve().isEmpty());
    }

    private ATracerFactory delegator(boolean perName, String name)
    {
        AttributeListing parameters = new AttributeListing();
        // The delegate is the decorator, named by its class, and the metric name is passed as the
        // factory's name parameter.
        parameters.setAttribute(ThreadLevelReentrancyDelegator.kstDelegateClassParamName, ServletHeaderDecorator.class.getName());
        parameters.setAttribute(ATracerFactory.kNameParameter, name);
        // perName selects ThreadLevelReentrancyDelegator2; the test below shows it tracks nesting
        // separately for each name.
        return perName ? new ThreadLevelReentrancyDelegator2(agent, parameters, probe, null)
                       : new ThreadLevelReentrancyDelegator(agent, parameters, probe, null);
    }

    @Test
    public void delegatorsHandTheDelegateOnlyTheOutermostCall()
    {
        for (boolean perName : new boolean[] { false, true })
        {
            ITracerFactory factory = delegator(perName, "Servlets|Order");
            for (int round = 0; round < 2; round++)
            {
                // The outer allocation on a thread gets a real decorator, while an allocation
                // nested inside it gets the shared dummy.
                ITracer outer = factory.ITracerFactory_allocateTracer(0, null);
                ITracer nested = factory.ITracerFactory_allocateTracer(0, null);
                assertTrue(outer instanceof ServletHeaderDecorator);
                assertSame(ThreadLevelReentrancyDummy.getInstance(), nested);
                // Released innermost first. The second round gets a real decorator again, which
                // shows that release undoes the nesting count.
                factory.ITracerFactory_releaseTracer(0, nested);
                factory.ITracerFactory_releaseTracer(0, outer);
            }
        }
        // per name: another metric name on the same thread is not nested
        ITracerFactory order = delegator(true, "Servlets|Order");
        ITracer outer = order.ITracerFactory_allocateTracer(0, null);
        // Allocated while Order's outer tracer is still held.
        assertTrue(delegator(true, "Servlets|Cart").ITracerFactory_allocateTracer(0, null) instanceof ServletHeaderDecorator);
        // Releasing Order's outer tracer brings its count back to zero.
        order.ITracerFactory_releaseTracer(0, outer);
    }
}
