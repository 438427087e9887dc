/*
 * Sets up an agent whose profile turns on map dependency tracing and header decoration, registers
 * a blame-stack plugin that prints each reported transaction, then serves one GET request twice,
 * once per decorator security mode. serve wraps the servlet call in a decorator tracer and a map
 * tracer, and OrderServlet's doGet wraps a backend touch in a second map tracer, so the frontend
 * component is added before the backend one and removed after it. Request and response are dynamic
 * proxies backed by plain maps, so any header set through setHeader during the request lands in
 * the map serve returns. The static agent field is shared with OrderServlet, so main must assign
 * it before any request runs.
 */
package com.dorratra.examples;

import com.dorratra.introscope.agent.ACommonAgent;
import com.dorratra.introscope.agent.blame.ComponentTracer;
import com.dorratra.introscope.agent.extensions.KIntroscopeExtensionConstants;
import com.dorratra.introscope.agent.extensions.service.MapTracingService;
import com.dorratra.introscope.agent.extensions.trace.MapEnablingTracer;
import com.dorratra.introscope.agent.extensions.transactiontrace.BoundaryOnlyBlameStack;
import com.dorratra.introscope.agent.probe.net.DefaultBackendFeatureFactory;
import com.dorratra.introscope.agent.servletheaderdecorator.DecoratorStartup;
import com.dorratra.introscope.agent.servletheaderdecorator.ServletHeaderDecorator;
import com.dorratra.introscope.agent.servletheaderdecorator.TranInfoPayload;
import com.dorratra.introscope.agent.servletheaderdecorator.common.ThreadLevelReentrancyDelegator;
import com.dorratra.introscope.agent.trace.ITracer;
import com.dorratra.introscope.agent.trace.ITracerFactory;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.ProbeIdentification;
import com.dorratra.util.properties.AttributeListing;
import com.dorratra.util.properties.IndexedProperties;

import java.lang.reflect.Proxy;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Plays the agent for parts 004 and 006: starts the map tracing and decorator services, builds the
 * tracers as the agent does and runs them around a servlet request that reads from a database,
 * then prints the response headers and the dependency edges the blame stack reported.
 */
public class ServletMapExample
{
    /**
     * Null until main builds the agent; mapTracer and OrderServlet read it, so neither may run
     * before that.
     */
    static ACommonAgent agent;

    public static void main(String[] args) throws Exception
    {
        IndexedProperties profile = new IndexedProperties();
        profile.setProperty(KIntroscopeExtensionConstants.kSoaMapDependencyEnablingProperty, "true");
        // The loop below rewrites this same property on this same profile object before each
        // request.
        profile.setProperty("introscope.agent.decorator.security", "clear");
        profile.setProperty(TranInfoPayload.kstKeyProperty, "example passphrase");
        agent = new ACommonAgent(profile);
        // The factory lambda builds a new BoundaryOnlyBlameStack on each call, whose callback
        // prints each transaction reported; it is registered before the services start.
        agent.IAgent_getExtensionsTraceController().addBlameStackPlugin(MapTracingService.fBlameStackPluginType,
            () -> new BoundaryOnlyBlameStack(agent.IAgent_getModuleFeedback(), agent.IAgent_getStringLocalizer(),
                transaction -> System.out.println("reported: " + transaction), 10000, 30000L));
        new MapTracingService().IAgentService_startService(agent, new HashMap());
        new DecoratorStartup().IAgentService_startService(agent, new HashMap());

        for (String mode : new String[] { "clear", "encrypted" })
        {
            profile.setProperty("introscope.agent.decorator.security", mode);
            System.out.println("--- request, decorator security " + mode);
            // A fresh OrderServlet and a fresh header map per mode, so the two runs share no
            // response state.
            Map<String, String> headers = serve(new OrderServlet());
            headers.forEach((name, value) -> System.out.println("response header " + name + ": " + value));
        }
    }

    /** What the agent does around the servlet's service(request, response). */
    static Map<String, String> serve(HttpServlet servlet) throws Exception
    {
        // Insertion order is kept, so headers print in the order setHeader was called; a repeated
        // name keeps its first position and its last value.
        Map<String, String> headers = new LinkedHashMap<String, String>();
        Map<String, Object> attributes = new HashMap<String, Object>();
        // JVM method descriptor of service(HttpServletRequest, HttpServletResponse) returning
        // void.
        ProbeIdentification probe = new ProbeIdentification(OrderServlet.class.getName(), "service", "(Ljavax/servlet/http/HttpServletRequest;Ljavax/servlet/http/HttpServletResponse;)V");
        InvocationData data = new InvocationData(probe, servlet, new Object[] { request(attributes), response(headers) });

        AttributeListing decoratorParameters = new AttributeListing();
        decoratorParameters.setAttribute(ThreadLevelReentrancyDelegator.kstDelegateClassParamName, ServletHeaderDecorator.class.getName());
        // The delegate class is named through a parameter, and allocateTracer below yields the
        // tracer used around this one call.
        ITracerFactory decorator = new ThreadLevelReentrancyDelegator(agent, decoratorParameters, probe, servlet);
        MapEnablingTracer map = mapTracer("Servlets|{classname}", probe);

        ComponentTracer components = agent.IAgent_getComponentTracer();
        // Added before either tracer starts and removed only after both finish, so the frontend
        // component surrounds the whole traced call.
        components.addComponent("Frontends|Apps|OrderServlet");
        ITracer decoratorTracer = decorator.ITracerFactory_allocateTracer(0, data);
        decoratorTracer.ITracer_startTrace(0, data);
        // Started after the decorator with index 1, and finished before it; index 0 belongs to the
        // decorator.
        map.ITracer_startTrace(1, data);

        // HttpServlet.service dispatches on getMethod, which the request proxy answers with "GET",
        // so this reaches OrderServlet.doGet.
        servlet.service((HttpServletRequest) data.getInvocationParameterAsObject(0), (HttpServletResponse) data.getInvocationParameterAsObject(1));

        map.ITracer_finishTrace(1, data);
        decoratorTracer.ITracer_finishTrace(0, data);
        // Released only after its finishTrace, returning the tracer the factory allocated.
        decorator.ITracerFactory_releaseTracer(0, decoratorTracer);
        components.removeComponent("Frontends|Apps|OrderServlet");
        return headers;
    }

    static MapEnablingTracer mapTracer(String name, ProbeIdentification probe)
    {
        AttributeListing parameters = new AttributeListing();
        parameters.setAttribute("name", name);
        // Passed through as a string; the tracer reads both attributes from this listing.
        parameters.setAttribute("nodeType", "1");
        return new MapEnablingTracer(agent, parameters, probe, null);
    }

    /** The servlet API's response, recording the headers set on it. */
    static HttpServletResponse response(Map<String, String> headers)
    {
        return (HttpServletResponse) Proxy.newProxyInstance(HttpServletResponse.class.getClassLoader(),
            new Class[] { HttpServletResponse.class }, (proxy, method, args) -> {
                // Only setHeader is recorded; addHeader and other setters are ignored.
                if (method.getName().equals("setHeader")) headers.put((String) args[0], (String) args[1]);
                // isCommitted returns boolean, and a proxy handler returning null for a primitive
                // return type throws NullPointerException, so it answers FALSE; every other method
                // returns null.
                return method.getName().equals("isCommitted") ? Boolean.FALSE : null;
            });
    }

    /** The servlet API's GET request, keeping its attributes. */
    static HttpServletRequest request(Map<String, Object> attributes)
    {
        return (HttpServletRequest) Proxy.newProxyInstance(HttpServletRequest.class.getClassLoader(),
            new Class[] { HttpServletRequest.class }, (proxy, method, args) -> {
                // Any other method with a primitive return type would throw NullPointerException,
                // since the handler then returns null.
                if (method.getName().equals("getMethod")) return "GET";
                if (method.getName().equals("getAttribute")) return attributes.get(args[0]);
                // Attributes set during the request are kept in the map from serve, so a later
                // getAttribute in the same request sees them.
                if (method.getName().equals("setAttribute")) attributes.put((String) args[0], args[1]);
                return null;
            });
    }
}

/** The application's servlet: reads the order from its database (a backend the agent traces). */
class OrderServlet extends HttpServlet
{
    protected void doGet(HttpServletRequest request, HttpServletResponse response)
    {
        // The probe names a JDBC statement's executeQuery(String) with its descriptor; no
        // statement is run.
        ProbeIdentification probe = new ProbeIdentification("org.postgresql.jdbc.PgStatement", "executeQuery", "(Ljava/lang/String;)Ljava/sql/ResultSet;");
        InvocationData data = new InvocationData(probe, null, new Object[] { "select * from orders" });
        MapEnablingTracer map = ServletMapExample.mapTracer("Backends|orders-db", probe);
        ComponentTracer components = ServletMapExample.agent.IAgent_getComponentTracer();
        map.ITracer_startTrace(0, data);
        // Added only after the map tracer starts and removed before it finishes, so the backend
        // component wraps just the touch.
        components.addComponent("Backends|orders-db");
        // Records the host and port on the current thread's backend feature while the backend
        // component is current.
        DefaultBackendFeatureFactory.getFeatureForCurrentThread().touchBackend("orders-db.local", 5432);
        components.removeComponent("Backends|orders-db");
        map.ITracer_finishTrace(0, data);
    }
}
