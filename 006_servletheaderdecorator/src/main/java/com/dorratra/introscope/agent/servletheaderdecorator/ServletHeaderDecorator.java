package com.dorratra.introscope.agent.servletheaderdecorator;

import com.dorratra.introscope.agent.AgentNotAvailableException;
import com.dorratra.introscope.agent.AgentShim;
import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.blame.ComponentTracer;
import com.dorratra.introscope.agent.blame.IBlameStack;
import com.dorratra.introscope.agent.servletheaderdecorator.common.GUIDUtilsReflected;
import com.dorratra.introscope.agent.servletheaderdecorator.common.MutableInteger;
import com.dorratra.introscope.agent.servletheaderdecorator.common.PPSimpleTracer;
import com.dorratra.introscope.agent.servletheaderdecorator.common.SimpleMethodCache;
import com.dorratra.introscope.agent.trace.BTThreadLocalAdministrator;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.ProbeIdentification;
import com.dorratra.introscope.agent.trace.ReentrancyLevel;
import com.dorratra.util.properties.AttributeListing;

import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidParameterSpecException;
import java.util.Iterator;
import java.util.TreeSet;

/**
 * Servlet Header Decorator tagging implementation
 * Records identifying information into response header for a servlet.
 *
 */
public class ServletHeaderDecorator extends PPSimpleTracer
{
  /**
   * Tracer that writes a correlation GUID and servlet details (server IP, agent name, response
   * time, backends) into response headers, using the methods in methodNames through reflection.
   */
  private static final boolean g_kbDebugMsg = false;

  // Constants

  private static final String kstTranInfoParamName = "com.dorratra.decorator.traninfo";

  //
  // Agent Profile property constants
  //

  // optional  (default:true)
  //   whether this feature is turned on.
  // possible values: true | false
  static final String kstAgentProfileProperty_Enabled = "introscope.agent.decorator.enabled";

  // optional  (default: encrypted)
  // defines whether info values are clear, obfuscated, base64 encoded, or encrypted.
  // possible values: clear | obfuscated | base64 | encrypted.
  static final String kstAgentProfileProperty_Security = "introscope.agent.decorator.security";

  // possible values for introscope.agent.decorator.security
  static final String kstDecoratorSecurity_Clear = "clear";
  static final String kstDecoratorSecurity_Base64= "base64";
  static final String kstDecoratorSecurity_Encrypt1 = "encrypted";
    static final String kstDecoratorSecurity_Obfuscated= "obfuscated";

  // Overridden method constants
  public static final int kiMethod_getAttribute = 0;
  /**
   * The kiMethod_ values index into methodNames and overrideClassName, so all three must stay in
   * step.
   */
  public static final int kiMethod_setAttribute = 1;
  public static final int kiMethod_IAgent_getName = 2;
  public static final int kiMethod_IAgent_getHostProcessAgentTriplet = 3;
  public static final int kiMethod_setHeader = 4;
  public static final int kiMethod_isCommitted = 5;

  // Overridden method names
  public static final String [] methodNames = {
      "getAttribute", 
      "setAttribute", 
      "IAgent_getName", 
      "IAgent_getHostProcessAgentTriplet",
      "setHeader",
      "isCommitted"
  };

  // Overridden method parameter types
  public static final String [] overrideClassName = {
   "javax.servlet.http.HttpServletRequest",
   "javax.servlet.http.HttpServletRequest",
   null,   // ignore for target "overriding"
   null,   // ignore for target "overriding"
   "javax.servlet.http.HttpServletResponse",
   "javax.servlet.http.HttpServletResponse",
  };
  
    // Name of tracer
    public String getTracerName()
    {
        return kstTracerName;
    }

  /**
   * Never set to true here, so init runs again on every startTrace.
   */
  private static boolean g_bInitialized = false;

  private static boolean g_bEnabled = true;
  private static int g_iSecurityMode = 2;

  /**
   * Which agent name method is available: 0 not yet checked, 1 IAgent_getName,
   * 2 IAgent_getHostProcessAgentTriplet, -1 neither
   */
  private static int g_iGetAgentNameState = 0;

    public static final String kstTracerName = "ServletHeaderDecorator";

    // This variable is used to track the "level" of reentrancy for _this_ tracer.  Because processes such as getParameter end up
    // nesting traces within the tracer, we use this value to track that.
    private static ThreadLocal stackDepthLocal;

  /**
   * @param introscopeAgent the agent
   * @param attributeListing property attribute listing
   * @param probeIdentification probe name, etc...
   * @param tracerUniqueIdentifier may be something like an Actions object
   * @throws com.dorratra.introscope.agent.AgentNotAvailableException if the agent wasn't available during construction
   */
  public ServletHeaderDecorator(IAgent introscopeAgent, AttributeListing attributeListing,
                                ProbeIdentification probeIdentification, Object tracerUniqueIdentifier)
          throws AgentNotAvailableException
  {
    super(introscopeAgent, attributeListing, probeIdentification, tracerUniqueIdentifier);
  }

  /**
   * Local IP string, looked up on the first startTrace of each tracer instance and reused after
   * that.
   */
  String serverIp;
  {
      serverIp = null;
  }

  static {
    // Built once for the class, with one slot per entry in methodNames.
    m_methodCache = new SimpleMethodCache(methodNames.length, methodNames, overrideClassName);

        // initialize the stack depth local
        stackDepthLocal = new ThreadLocal() {
            public Object initialValue() {
                // Nesting depth for this thread, so only the outermost servlet on the thread
                // writes headers.
                return new MutableInteger(); 
            }
        };
  }

  /**
   * Security mode is only read when the decorator is enabled.
   */
  private void init(IAgent agent)
  {
    init_enabled(agent);
    if (!g_bEnabled)
      return;

    init_security(agent);
  }

  private void init_enabled(IAgent agent)
  {
    try
    {
      String enabledString = agent.IAgent_getIndexedProperties().getProperty(kstAgentProfileProperty_Enabled);
      if (enabledString == null || enabledString.length() == 0)
      {
        // Keep the default value of g_bEnabled
        return;
      }
      // Any value other than "true" (ignoring case), for example "yes", disables the decorator.
      g_bEnabled = Boolean.valueOf(enabledString).booleanValue();
    }
    catch (Exception e)
    {
      agent.IAgent_safeReportError("Decorator: " + getTracerName() + ": Could not check for global Decorator shutoff", e);

    }
  }

  private void init_security(IAgent agent)
  {
    try
    {
      // When the property is absent this yields "encrypted", so the mode becomes 2.
      String securityString = agent.IAgent_getIndexedProperties().getProperty(kstAgentProfileProperty_Security, 
              kstDecoratorSecurity_Encrypt1);
      if (securityString == null || securityString.length() == 0)
      {
        // Keep the default value of g_iSecurityMode
        return;
      }
      if (securityString.equals(kstDecoratorSecurity_Clear))
      {
        g_iSecurityMode = 0;
      }
      else if (securityString.equals(kstDecoratorSecurity_Obfuscated))
      {
        g_iSecurityMode = 1;
      }
      else if (securityString.equals(kstDecoratorSecurity_Base64))
      {
        g_iSecurityMode = 3;
      }
      else if (securityString.equals(kstDecoratorSecurity_Encrypt1))
      {
        g_iSecurityMode = 2;
      }
      else
      {
        // An unknown mode turns the decorator off rather than writing headers in an unexpected
        // form.
        agent.IAgent_safeReportError("Decorator: " + getTracerName() + ": Invalid Decorator security mode. Disabling Decorator.", null);
        g_bEnabled = false;
      }
    }
    catch (Exception e)
    {
      agent.IAgent_safeReportError("Decorator: " + getTracerName() + ": Could not get Decorator security mode. Disabling Decorator.", e);
      g_bEnabled = false;
    }
  }


  // No context is needed, so we return a reentrancy that avoids
  // saving the context in a local variable to reduce performance 
  // impact.
  public ReentrancyLevel ITracerFactory_getReentrancyLevel()
  {
    return ReentrancyLevel.kNone;
  }

  public boolean ITracerFactory_isShutoff()
  {
    return false;
  }

  /**
   * Here we grab an existing header or generate a new one, set it on the http response object, and make a single payload object
   * to be placed in the invocation data for future handling.
   *
   * @param traceType     the trace type
   * @param invocationData a single instance of invocation data
   */
  public void ITracer_startTrace(int traceType, InvocationData invocationData)
  {
    // 1.  See if the tracer is enabled.
    if (!g_bInitialized)
      init(getAgent());

    // Returns before the depth counter is touched. finishTrace makes the same check, so the
    // counter stays balanced as long as g_bEnabled does not change between the two calls.
    if (g_bEnabled == false)
    {
      return;
    }

    // prevents reentrancy to the tracer,  but still allows nested instrumentation (servlets calling other servlets)
    MutableInteger stackDepth = (MutableInteger) stackDepthLocal.get();

    // increment the stack depth and dont set header if > 1
    stackDepth.inc();
    // Nested calls return here after incrementing, and finishTrace decrements before its own depth
    // check, so depth returns to 0 when the outer servlet ends.
    if(stackDepth.getValue() > 1) return;

    // set timer metrics for the servlet
    invocationData.storeWallClockStartTime();

    // 2.  Grab the response parameter/object.
      Object response = getParameter(invocationData, 1);  // 1 - HttpServletResponse

    // 3.  Create the decorator info payload.
    TranInfoPayload infoPayload = new TranInfoPayload();

    Object request = getParameter(invocationData, 0);

    // 4.  Actually put the GUID in the info payload and set it on the http response
    String guidString = GUIDUtilsReflected.findOrGenerateAndSetGuidWithReflection(request, response, invocationData);

    // The GUID goes into x-wily-info, and servlet details go into a separate payload under
    // x-wily-servlet.
    infoPayload.addParameter(0, guidString);  // GUID

    // set a guid on the response and add it as a root parameter 
    // for the given tracer...
    try
    {
        setResponseHeader(response, infoPayload, invocationData, "x-wily-info");
        // add the GUID as a root parameter of the blame stack
        ComponentTracer componentTracer = getAgent().IAgent_getComponentTracer();
        // The GUID is also published as blame stack root parameter "CorGUID" and in the
        // thread-local administrator, so other components can correlate with it.
        IBlameStack stack = invocationData.getStack(componentTracer, false);
        componentTracer.addRootParameter(stack, "CorGUID", guidString);
        BTThreadLocalAdministrator.getInstance().insert("CorGUID", guidString);
    }
    catch(ThreadDeath td)
    {
        throw td;
    }
    catch(Throwable t)
    {
        // A failure to write the header or publish the GUID is logged, and the servlet header is
        // still attempted below.
        getAgent().IAgent_getModuleFeedback().error("SHD: " + getTracerName() + ": error in setting WilyInfo header", t);
    }

    // 5.  The servlet information goes on a separate payload object, which is also kept in the invocationData.
    TranInfoPayload servletPayload = new TranInfoPayload();
    servletPayload.setEncoding(g_iSecurityMode);

      // 5a.Include the name of the servlet...
        ProbeIdentification pid = invocationData.getProbeInformation().getProbeIdentification();
        String servletName = pid.getRuntimeSimpleClassName();
        servletPayload.addParameter(3, servletName);  // servlet class name

    // 5b.  Specify the IP of the server that the servlet is running on, cached after the first lookup.
    try
    {
       // The lookup runs once per instance. If it fails, parameter 1 is left out of the payload.
       if(serverIp == null){
         InetAddress ina = InetAddress.getLocalHost();

           serverIp = ina.getHostAddress();
       }
      servletPayload.addParameter(1, serverIp);  // server name
    }
    catch (UnknownHostException e)
    {
        getAgent().IAgent_getModuleFeedback().error("SHD: " + getTracerName() + ": Could not figure out my own IP", e);
    }

    // 5c.  Grab the Introscope agent name.
    if (g_iGetAgentNameState == 0)
    {
      // Detected once and stored in a static. The triplet method is preferred when both methods
      // are present.
      boolean present_getTriplet = isMethodPresent(getAgent(), kiMethod_IAgent_getHostProcessAgentTriplet, kEmptyClassArray);
      boolean present_getName = isMethodPresent(getAgent(), kiMethod_IAgent_getName, kEmptyClassArray);
      if (present_getTriplet)
      {
        g_iGetAgentNameState = 2;  // triplet style
      }
      else if (present_getName)
      {
        g_iGetAgentNameState = 1;  // name style
      }
      else
      {
        // Neither method exists, so the agent name is never added.
        g_iGetAgentNameState = -1;
      }
    }

    switch (g_iGetAgentNameState)
    {
      case 1: // name style
        String agentName = (String)getObjectResult(getAgent(), null, kiMethod_IAgent_getName);
        if (agentName != null && agentName.length() > 0)
          servletPayload.addParameter(2, agentName);  // agent process name
        break;

      case 2: // triplet style
        String [] agentTriplet = (String [])getObjectResult(getAgent(), null, kiMethod_IAgent_getHostProcessAgentTriplet);
        if (agentTriplet == null)
          break;
        // Triplet slots 0, 1 and 2 map to payload parameters 9 (host), 10 (domain) and 2
        // (process). Empty or null slots are skipped.
        if (agentTriplet[0] != null && agentTriplet[0].length() > 0)
          servletPayload.addParameter(9, agentTriplet[0]);  // host name
        if (agentTriplet[1] != null && agentTriplet[1].length() > 0)
          servletPayload.addParameter(10, agentTriplet[1]);  // domain name
        if (agentTriplet[2] != null && agentTriplet[2].length() > 0)
          servletPayload.addParameter(2, agentTriplet[2]);  // agent process name
        break;
    }

    // 6.  Add the servlet payload to the invocation data for finishTrace.
    invocationData.put(kstTranInfoParamName, servletPayload);

    // Written at start as well as at finish, because the response may already be committed by
    // finishTrace, and setResponseHeader does not set headers on a committed response.
    try
    {
        // 6a.  Finally, actually stamp this servlet's information into the wily servlet header.
        setResponseHeader(response, servletPayload, invocationData, "x-wily-servlet");

    }
    catch(ThreadDeath td)
    {
        throw td;
    }
    catch(Throwable t)
    {
        getAgent().IAgent_getModuleFeedback().error("SHD: " + getTracerName() + ": error in setting WilyServlet header (startTrace)", t);
    }
  }


  /**
   * We fetch the TranInfo payload that was previously put inside the invocation data, update the "resp" variable,
   * and set the header
   *
   * @param traceType     the type of trace
   * @param invocationData the invocation data holding the tran info payload
   */
  public void ITracer_finishTrace(int traceType, InvocationData invocationData)
  {
    if (g_bEnabled == false)
      return;

    // prevents reentrancy to the tracer,  but still allows nested instrumentation (servlets calling other servlets)
    MutableInteger stackDepth = (MutableInteger) stackDepthLocal.get();

    // Decrement current depth and dont add the header iff > 0
    stackDepth.dec();
    // Only the outermost call on the thread, where depth reaches 0, adds response time and
    // backends and writes the header again.
    if(stackDepth.getValue() > 0) return;

    // 1.  Grab the response parameter/object.
    Object response = getParameter(invocationData, 1);

      // 2.  Just grab the transaction info payload.  In theory this should have all the servlet information
      // set into it, so it would suck if it didn't exist.  For that reason we log an error and return.
      TranInfoPayload payload = (TranInfoPayload) invocationData.get(kstTranInfoParamName);
      // A missing payload means startTrace did not store one for this invocation, for example when
      // it returned early.
      if (payload == null)
      {
          getAgent().IAgent_getModuleFeedback().error("SHD: " + getTracerName() + ": cannot fetch TranInfoPayload from invocationData.  " +
                  "This means startTrace and finishTrace aren't communicating properly.");
          return;
      }

        // 3. Stamp the response time into the servlet header payload
        String servletResponseTime = String.valueOf(invocationData.getWallClockElapsedTimeAsInt());
        // Response time comes from the wall-clock start stored in startTrace.
        payload.addParameter(4, servletResponseTime);  // servlet response time
        // Backends are added before the header is written so that the final x-wily-servlet value
        // includes parameter 8.
        addBackends(payload);

        try
        {
            // 4.  Set the servlet header.
            setResponseHeader(response, payload, invocationData, "x-wily-servlet");

        }
        catch(ThreadDeath td)
        {
            throw td;
        }
        catch(Throwable t)
        {
            getAgent().IAgent_getModuleFeedback().error("SHD: " + getTracerName() + ": error in setting WilyServlet header (finishTrace)", t);

        }
  }

    // Add backends to the response header if they exist.
    private void addBackends(TranInfoPayload payload)
    {
        // Parameter 8 is always set, and is an empty string when no backend was recorded.
        StringBuilder backendListBuf = new StringBuilder();

        DecoratorBackendFeature decoFeature = DecoratorBackendFeatureFactory.getFeatureForCurrentThread();

        // Give the feature one more chance to record.
        decoFeature.recordBackend();

        TreeSet backendSet = decoFeature.getTrackedBackends();

        // If the tree is null or empty, insert an empty string.
        if (backendSet != null)
        {
            // TreeSet order gives a stable list sorted by host then port, for example
            // "db1:1521,db1:5432,mq:61616".
            Iterator iter = backendSet.iterator();
            boolean firstFlag = true;

            while (iter.hasNext())
            {
                if (firstFlag)
                    firstFlag = false;
                else
                    backendListBuf.append(',');

                TrackedBackendInfo curElem = (TrackedBackendInfo) iter.next();

                backendListBuf.append(curElem.getHost());
                backendListBuf.append(':');
                backendListBuf.append(curElem.getPort());
            }
        }

        payload.addParameter(8, backendListBuf.toString());  // related backends
    }

  /**
   * Writes the payload under the given header name through reflective setHeader, and only while
   * isCommitted reports false.
   */
  private void setResponseHeader(Object response, TranInfoPayload tranInfoPayload, InvocationData invocationData, String localKeyServletHeader)
          throws Exception
  {
    Object [] argArray = new Object[2];  // key and string value
    Class [] argClassArray = new Class[2];
    argArray[0] = localKeyServletHeader;
    argClassArray [0] = String.class;
    argClassArray [1] = String.class;

    final Object [] isCommittedArgArray = new Object[0];
    final Class [] isCommittedClassArray = new Class[0];

    try
    {
    // Encoding happens inside the try, so crypto failures from toPayloadString are reported
    // through the catches below.
    argArray[1] = tranInfoPayload.toPayloadString();

        // the header is only set while the response is not yet committed
        Boolean isCommittedResult = invokeReturnsBoolean(response, invocationData, kiMethod_isCommitted, isCommittedArgArray, isCommittedClassArray);
        boolean isCommitted = isCommittedResult.booleanValue();

        if (!isCommitted)
      invokeReturnsVoid(response, invocationData, kiMethod_setHeader, argArray, argClassArray);
    }
    catch (InvalidKeyException e)
    {
        AgentShim.handleError(getTracerName() + ": Invalid key.", e);
    }
    catch (UnsupportedEncodingException e)
    {
        AgentShim.handleError(getTracerName() + ": Unsupported encoding.", e);
    }
    catch (NoSuchAlgorithmException e)
    {
        AgentShim.handleError(getTracerName() + ": No such algorithm.  Your JCE provider does not support the required algorithms.  Try clear text mode.", e);
    }
    catch (InvalidParameterSpecException e)
    {
        AgentShim.handleError(getTracerName() + ": Invalid parameter spec.", e);
    }
    catch (InvalidAlgorithmParameterException e)
    {
        AgentShim.handleError(getTracerName() + ": Invalid algorithm parameter.", e);
    }
    catch (Exception e)  // javax.crypto exceptions are matched by class name
    {
      // The crypto exceptions are matched by class name instead of their types. Exceptions other
      // than the three named here are rethrown to the caller.
      String exceptionName = e.getClass().getName();
      if (exceptionName.equals("javax.crypto.BadPaddingException"))
      {
          AgentShim.handleError(getTracerName() + ": Bad padding.", e);
      }
      else if (exceptionName.equals("javax.crypto.IllegalBlockSizeException"))
      {
          AgentShim.handleError(getTracerName() + ": Illegal block size.", e);
      }
      else if (exceptionName.equals("javax.crypto.NoSuchPaddingException"))
      {
          AgentShim.handleError(getTracerName() + ": No such padding.  Your JCE provider does not support the required padding.  Try clear text mode.", e);
      }
      else
      {
        throw e;
      }
    }
  }

}
