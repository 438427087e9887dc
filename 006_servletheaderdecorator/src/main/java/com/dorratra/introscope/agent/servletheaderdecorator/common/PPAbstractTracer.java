package com.dorratra.introscope.agent.servletheaderdecorator.common;

import com.dorratra.introscope.agent.AgentNotAvailableException;
import com.dorratra.introscope.agent.AgentShim;
import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.trace.ASingleInstanceTracerFactory;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.ProbeIdentification;
import com.dorratra.util.properties.AttributeListing;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * Abstract tracer. This is a helper class for implementing tracers: it looks up and invokes
 * methods reflectively through a shared method cache.
 */
public abstract class PPAbstractTracer extends ASingleInstanceTracerFactory {
  /**
   * Shared empty parameter-type array passed to the cache lookups for no-argument methods, so no
   * new array is built per call.
   */
  public final static Class[] kEmptyClassArray = new Class[]{};
  /**
   * Shared empty argument array for reflective calls to no-argument methods; callers must not
   * write into it.
   */
  public final static Object[] kEmptyObjectArray = new Object[]{};

  /**
   * Servlet types are named by string, never imported, so this class loads without the servlet API
   * on the agent's class path.
   */
  protected final static String kstClassName_HttpServletRequest = "javax.servlet.http.HttpServletRequest";
  protected final static String kstClassName_HttpServletResponse = "javax.servlet.http.HttpServletResponse";
  protected final static String kstClassName_HttpServletResponseWrapper = "javax.servlet.http.HttpServletResponseWrapper";

  public static final String kstTracerName = "PPAbstractTracer";
  /**
   * Separator placed between the parts of a metric path.
   */
  public static final char kchMetricComponentSeparator = '|';

  // shared cache of method names, extended by each PrivateMethodCache
  protected static AbstractMethodCache m_methodCache = null;

  public PPAbstractTracer(final IAgent agent, final AttributeListing attributes,
      final ProbeIdentification identification, final Object context) throws AgentNotAvailableException {
    super(agent, attributes, identification, context);
  }

  public abstract String getTracerName();

  /**
   * Utility method for getting a Method for an object, using any cache that may be available
   * to improve performance. 
   * 
   * @param objTarget (Object)  the object that the method will be invoked on
   * @param iMethodIndex (int) a 0-based index into a list of method names for this tracer
   * @param invocationData (InvocationData) contextual information about the tracing site for nicer errors
   * @param argClassArray (Class[]) array of parameter types for the overloaded method expected
   * 
   * @return Method for the specified objTarget, iMethodIndex and types
   */
  protected static Method getMethodCached(final Object objTarget, final int iMethodIndex,
      final InvocationData invocationData, final Class[] argClassArray) {
    // Every lookup reports under kstTracerName of this class, not the subclass's getTracerName(),
    // because the helper is static.
    return m_methodCache.getMethod(objTarget, iMethodIndex, invocationData, argClassArray, kstTracerName);
  }

  /**
   * Utility method for getting a Method for a class, using any cache that may be available
   * to improve performance. 
   * 
   * @param classObjTarget (Class)  the class on which the method will be found.
   * @param iMethodIndex (int) a 0-based index into a list of method names for this tracer
   * @param invocationData (InvocationData) contextual information about the tracing site for nicer errors
   * @param argClassArray (Class[]) array of parameter types for the overloaded method expected
   * 
   * @return Method for the specified class, iMethodIndex and types
   */
  protected static Method getMethodCachedForClass(final Class classObjTarget, final int iMethodIndex,
      final InvocationData invocationData, final Class[] argClassArray) {
    return m_methodCache.getMethodForClass(classObjTarget, iMethodIndex, invocationData, argClassArray,
        kstTracerName);
  }

  /**
   * determine if a method can be invoked in a given state. This is to check rather than run-and-fail 
   *  
   * @param objTarget (Object)  the object that the method will be invoked on
   * @param iMethodIndex (int) a 0-based index into a list of method names for this tracer
   * @param argClassArray (Class[]) array of parameter types for the overloaded method expected
   * 
   * @return boolean indicating whether the desired method is present or not
   */
  public static boolean isMethodPresent(final Object objTarget, final int iMethodIndex, final Class[] argClassArray) {
    // Probes for the method so a caller can choose another path instead of invoking and handling
    // the failure.
    return m_methodCache.isMethodPresent(objTarget, iMethodIndex, argClassArray, kstTracerName);
  }

  /**
   * Utility method for getting a parameter from an InvocationData
   * @param data (InvocationData) which contains invocation parameters
   * @param iParamPos 0-based position of the parameter
   * @return an Object which is the requested parameter
   */
  public final static Object getParameter(final InvocationData data, final int iParamPos) {
    // Parameters exist only when the probe point was set up to capture them; without them an error
    // is logged and null comes back, never an exception.
    if (!data.hasInvocationParametersAvailable()) {
      AgentShim.handleError("Error: PPAbstractTracer: no parameters available.  Have you used the right tracer?",
          null);
      return null;
    }

    // Position is 0-based, so a call with 2 parameters accepts only positions 0 and 1; position 2
    // logs an error and yields null.
    if (data.getInvocationParameterCount() <= iParamPos) {
      AgentShim.handleError("Error: PPAbstractTracer: there aren't that many parameters", null);
      return null;
    }

    Object result = data.getInvocationParameterAsObject(iParamPos);
    // A null argument is a normal runtime value, so it is logged at debug level only and the same
    // null is returned.
    if (result == null) {
      AgentShim.handleDebug("PPAbstractTracer: param " + iParamPos + " is null", null);
      return null;
    }
    return result;
  }

  /**
   * Get the java.lang.Object result returned by calling "objSource.methodName()"
   * where methodName is the method named by iMethodIndex
   *
   * @param objSource (Object)  The object on which the method should be invoked
   * @param data (InvocationData) so that if there's a problem, an error can be reported
   * @param iMethodIndex (int) index into the method name table
   * @return Object representing the result of invoking objSource.methodName() or <code>null</code> if there's an error
   */
  public static Object getObjectResult(final Object objSource, final InvocationData data, final int iMethodIndex) {
    // A null target returns null silently, leaving no trace in the log, unlike a missing method.
    if (objSource == null) { return null; }

    // Only a public no-argument method matches, because the lookup passes the empty parameter-type
    // array.
    Method targetMethod = getMethodCached(objSource, iMethodIndex, data, kEmptyClassArray);
    if (targetMethod == null) {
      AgentShim.handleError("Error: PPAbstractTracer no " + m_methodCache.getMethodName(iMethodIndex) + " method found",
          null);
      return null;
    }

    try {
      // A primitive return value arrives boxed, e.g. an int method gives an Integer.
      Object result = targetMethod.invoke(objSource, kEmptyObjectArray);
      return result;
    } catch (InvocationTargetException ite) {
      String classMethodName = "Unknown";
      // Without InvocationData the probe location is logged as "Unknown".
      if (data != null) {
        ProbeIdentification pid = data.getProbeInformation().getProbeIdentification();
        classMethodName = pid.getProbeClassName() + " " + pid.getProbeMethodName();
      }

      AgentShim.handleError("Error: PPAbstractTracer a problem occurred while accessing "
          + m_methodCache.getMethodName(iMethodIndex) + ": " + classMethodName, ite.getTargetException());
      return null;
    } catch (Exception e) {
      String classMethodName = "Unknown";
      if (data != null) {
        ProbeIdentification pid = data.getProbeInformation().getProbeIdentification();
        classMethodName = pid.getProbeClassName() + " " + pid.getProbeMethodName();
      }

      AgentShim.handleError("Error: PPAbstractTracer a problem occurred while accessing "
          + m_methodCache.getMethodName(iMethodIndex) + ": " + classMethodName, e);
      return null;
    }
  }

  /**
   * Method invoker utility with one argument whose class is specified - used when
   * calling overloaded methods; any return value is discarded
   * @param objSource Object on which the method should be invoked
   * @param data InvocationData which describes the tracer context
   * @param iMethodIndex method to be invoked
   * @param arg0 argument of type arg0Class
   * @param arg0Class class of arg0
   */
  protected static final void invoke1ArgReturnsVoid(final Object objSource, final InvocationData data,
      final int iMethodIndex, final Object arg0, final Class arg0Class) {
    if (objSource == null) { return; }

    // The single parameter type selects among overloads, so arg0Class must be the declared
    // parameter type, not merely the class of arg0.
    Class[] argClassArray = {arg0Class};

    // Lookup uses the declared arg0Class; a subclass of the parameter type will not match the
    // overload.
    Method targetMethod = getMethodCached(objSource, iMethodIndex, data, argClassArray);
    if (targetMethod == null) {
      AgentShim.handleError("Error: PPAbstractTracer no " + m_methodCache.getMethodName(iMethodIndex) + " method found",
          null);
      return;
    }

    try {
      Object[] args = new Object[1];
      args[0] = arg0;
      targetMethod.invoke(objSource, args);
      return;
    } catch (InvocationTargetException ite) {
      String classMethodName = "Unknown";
      if (data != null) {
        ProbeIdentification pid = data.getProbeInformation().getProbeIdentification();
        classMethodName = pid.getProbeClassName() + " " + pid.getProbeMethodName();
      }

      AgentShim.handleError("Error: PPAbstractTracer a problem occurred while accessing "
          + m_methodCache.getMethodName(iMethodIndex) + ": " + classMethodName, ite.getTargetException());
      return;
    } catch (Exception e) {
      String classMethodName = "Unknown";
      if (data != null) {
        ProbeIdentification pid = data.getProbeInformation().getProbeIdentification();
        classMethodName = pid.getProbeClassName() + " " + pid.getProbeMethodName();
      }

      AgentShim.handleError("Error: PPAbstractTracer a problem occurred while accessing "
          + m_methodCache.getMethodName(iMethodIndex) + ": " + classMethodName, e);
      return;
    }
  }

  /**
   * Method invoker utility with one argument whose class is specified - used when
   * calling overloaded methods
   * @param objSource Object on which the method should be invoked
   * @param data InvocationData which describes the tracer context
   * @param iMethodIndex method to be invoked
   * @param arg0 argument of type arg0Class
   * @param arg0Class class of arg0
   * @return an Object which is the result of the method, or <code>null</code>.
   */
  public static final Object invoke1ArgReturnsObject(final Object objSource, final InvocationData data,
      final int iMethodIndex, final Object arg0, final Class arg0Class) {
    // Same lookup and error handling as invoke1ArgReturnsVoid, but the invocation result is handed
    // back.
    if (objSource == null) { return null; }

    Class[] argClassArray = new Class[1];
    argClassArray[0] = arg0Class;
    Method targetMethod = getMethodCached(objSource, iMethodIndex, data, argClassArray);
    if (targetMethod == null) {
      AgentShim.handleError("Error: PPAbstractTracer no " + m_methodCache.getMethodName(iMethodIndex) + " method found",
          null);
      return null;
    }

    try {
      Object[] args = new Object[1];
      args[0] = arg0;
      return targetMethod.invoke(objSource, args);

    } catch (InvocationTargetException ite) {
      String classMethodName = "Unknown";
      if (data != null) {
        ProbeIdentification pid = data.getProbeInformation().getProbeIdentification();
        classMethodName = pid.getProbeClassName() + " " + pid.getProbeMethodName();
      }

      AgentShim.handleError("Error: PPAbstractTracer a problem occurred while accessing "
          + m_methodCache.getMethodName(iMethodIndex) + ": " + classMethodName, ite.getTargetException());
      return null;
    } catch (Exception e) {
      String classMethodName = "Unknown";
      if (data != null) {
        ProbeIdentification pid = data.getProbeInformation().getProbeIdentification();
        classMethodName = pid.getProbeClassName() + " " + pid.getProbeMethodName();
      }

      AgentShim.handleError("Error: PPAbstractTracer a problem occurred while accessing "
          + m_methodCache.getMethodName(iMethodIndex) + ": " + classMethodName, e);
      return null;
    }
  }

  /**
   * Method invoker utility without return value
   * @param objSource Object on which the method should be invoked
   * @param data InvocationData which describes the tracer context
   * @param iMethodIndex method to be invoked
   * @param args Object array of arguments for the method
   * @param argClassArray Class array of the actual arguments classes
   */
  public static final void invokeReturnsVoid(final Object objSource, final InvocationData data,
      final int iMethodIndex, final Object[] args, final Class argClassArray[]) {
    // args and argClassArray must line up one to one; the types select the method and the values
    // are passed unchanged to invoke.
    if (objSource == null) { return; }

    Method targetMethod = getMethodCached(objSource, iMethodIndex, data, argClassArray);
    if (targetMethod == null) {
      AgentShim.handleError("Error: PPAbstractTracer no " + m_methodCache.getMethodName(iMethodIndex) + " method found",
          null);
      return;
    }

    try {
      targetMethod.invoke(objSource, args);
      return;
    } catch (InvocationTargetException ite) {
      String classMethodName = "Unknown";
      if (data != null) {
        ProbeIdentification pid = data.getProbeInformation().getProbeIdentification();
        classMethodName = pid.getProbeClassName() + " " + pid.getProbeMethodName();
      }

      Throwable reportMe = ite.getTargetException();
      // A failure in a static initializer triggered by the call is unwrapped one more level so the
      // log shows the initializer's own exception.
      if (reportMe instanceof ExceptionInInitializerError) {
        reportMe = ((ExceptionInInitializerError) reportMe).getException();
      }

      AgentShim.handleError("Error: PPAbstractTracer a problem occurred while accessing "
          + m_methodCache.getMethodName(iMethodIndex) + ": " + classMethodName, reportMe);
      return;
    } catch (Exception e) {
      String classMethodName = "Unknown";
      if (data != null) {
        ProbeIdentification pid = data.getProbeInformation().getProbeIdentification();
        classMethodName = pid.getProbeClassName() + " " + pid.getProbeMethodName();
      }

      AgentShim.handleError("Error: PPAbstractTracer a problem occurred while accessing "
          + m_methodCache.getMethodName(iMethodIndex) + ": " + classMethodName, e);
      return;
    }
  }

  /**
   * Function invoker utility performing boolean return
   * @param objSource Object on which the method should be invoked
   * @param data InvocationData which describes the tracer context
   * @param iMethodIndex method to be invoked
   * @param args Object array of arguments for the method
   * @param argClassArray Class array of the actual arguments classes
   * 
   * @note This function takes care only of the safe call and object cast. It is responsibility of the caller to check that argClassArray,
   * args and data are representative of the needed method.
   */
  public static final Boolean invokeReturnsBoolean(final Object objSource, final InvocationData data,
      final int iMethodIndex, final Object[] args, final Class argClassArray[]) {
    // Every failure path, including a null target, answers FALSE, so a caller cannot tell "false"
    // apart from "could not call".
    if (objSource == null) { return Boolean.FALSE; }

    Method targetMethod = getMethodCached(objSource, iMethodIndex, data, argClassArray);
    if (targetMethod == null) {
      AgentShim.handleError("Error: PPAbstractTracer no " + m_methodCache.getMethodName(iMethodIndex) + " method found",
          null);
      return Boolean.FALSE;
    }

    try {
      // A primitive boolean return comes back boxed as a Boolean, so the cast below succeeds for
      // such methods.
      Object result = targetMethod.invoke(objSource, args);
      Boolean resultBoolean = Boolean.FALSE;

      try {
        // A method returning some other type lands in the catch below, is logged, and FALSE is
        // returned.
        resultBoolean = (Boolean) result;
      } catch (ClassCastException cce) {
        String classMethodName = "Unknown";
        if (data != null) {
          ProbeIdentification pid = data.getProbeInformation().getProbeIdentification();
          classMethodName = pid.getProbeClassName() + " " + pid.getProbeMethodName();
        }

        AgentShim.handleError("Error: PPAbstractTracer a problem occurred while accessing "
            + m_methodCache.getMethodName(iMethodIndex) + ": invalid return value (expected boolean):"
            + classMethodName, cce);
      }

      // A void method yields null here, and that null is passed on to the caller rather than
      // FALSE.
      return resultBoolean;
    } catch (InvocationTargetException ite) {
      String classMethodName = "Unknown";
      if (data != null) {
        ProbeIdentification pid = data.getProbeInformation().getProbeIdentification();
        classMethodName = pid.getProbeClassName() + " " + pid.getProbeMethodName();
      }

      Throwable reportMe = ite.getTargetException();
      if (reportMe instanceof ExceptionInInitializerError) {
        reportMe = ((ExceptionInInitializerError) reportMe).getException();
      }

      AgentShim.handleError("Error: PPAbstractTracer a problem occurred while accessing "
          + m_methodCache.getMethodName(iMethodIndex) + ": " + classMethodName, reportMe);
    } catch (Exception e) {
      String classMethodName = "Unknown";
      if (data != null) {
        ProbeIdentification pid = data.getProbeInformation().getProbeIdentification();
        classMethodName = pid.getProbeClassName() + " " + pid.getProbeMethodName();
      }

      AgentShim.handleError("Error: PPAbstractTracer a problem occurred while accessing "
          + m_methodCache.getMethodName(iMethodIndex) + ": " + classMethodName, e);
    }
    // Reached only after an invocation failure has been logged.
    return Boolean.FALSE;
  }

  /**
   * Function invoker utility performing Object return
   * @param objSource Object on which the method should be invoked
   * @param data InvocationData which describes the tracer context
   * @param iMethodIndex method to be invoked
   * @param args Object array of arguments for the method
   * @param argClassArray Class array of the actual arguments classes
   * 
   * @note This function takes care only of the safe call. It is responsibility of the caller to check that argClassArray,
   * args and data are representative of the needed method.
   */
  public static final Object invokeReturnsObject(final Object objSource, final InvocationData data,
      final int iMethodIndex, final Object[] args, final Class argClassArray[]) {
    // A null result is ambiguous: it may be the method's own return value, a void method, or any
    // logged failure.
    if (objSource == null) { return null; }

    Method targetMethod = getMethodCached(objSource, iMethodIndex, data, argClassArray);
    if (targetMethod == null) {
      AgentShim.handleError("Error: PPAbstractTracer no " + m_methodCache.getMethodName(iMethodIndex) + " method found",
          null);
      return null;
    }

    try {
      Object result = targetMethod.invoke(objSource, args);
      return result;
    } catch (InvocationTargetException ite) {
      String classMethodName = "Unknown";
      if (data != null) {
        ProbeIdentification pid = data.getProbeInformation().getProbeIdentification();
        classMethodName = pid.getProbeClassName() + " " + pid.getProbeMethodName();
      }

      Throwable reportMe = ite.getTargetException();
      if (reportMe instanceof ExceptionInInitializerError) {
        reportMe = ((ExceptionInInitializerError) reportMe).getException();
      }

      AgentShim.handleError("Error: PPAbstractTracer a problem occurred while accessing "
          + m_methodCache.getMethodName(iMethodIndex) + ": " + classMethodName, reportMe);
    } catch (Exception e) {
      String classMethodName = "Unknown";
      if (data != null) {
        ProbeIdentification pid = data.getProbeInformation().getProbeIdentification();
        classMethodName = pid.getProbeClassName() + " " + pid.getProbeMethodName();
      }

      AgentShim.handleError("Error: PPAbstractTracer a problem occurred while accessing "
          + m_methodCache.getMethodName(iMethodIndex) + ": " + classMethodName, e);
    }
    // Reached only after an invocation failure has been logged.
    return null;
  }

  /**
   * get the method signature specified by an InvocationData and an Object;
   * the Object is necessary to determine the method, since there may be many matching method
   * names for the object
   * 
   * @param objTarget (Object) the object whose class should be target for the method search
   * @param iMethodIndex index which specifies the desired method
   * @param data  InvocationData describing the method and class specification
   * @param argClassArray Array of the argument classes which can satisfy the required signature
   * @param bSilent true suppresses error messages when the method is not found
   * @return Method which implements the method signature at the specified index
   */
  static final Method getMethodSignature(final Object objTarget, final int iMethodIndex,
      final InvocationData data, final Class argClassArray[], final boolean bSilent) {
    // Unlike the invoke helpers, which return quietly on a null target, this reports an error.
    if (objTarget == null) {
      AgentShim.handleError("Error: PPAbstractTracer: object is null", null);
      return null;
    }

    // An override class name for this method index means the method is searched
    // on that class instead of on the class of the actual object
    if (m_methodCache.getOverrideClassName(iMethodIndex) != null
        && m_methodCache.getOverrideClassName(iMethodIndex).length() > 0) {
      // load the override class through the target object's class loader
      ClassLoader classLoader = objTarget.getClass().getClassLoader();
      // A name set for this index turns the search onto that class, so the target class need not
      // declare the method publicly itself; an empty string counts as no override.
      Class overriddenClass = null;

      try {
        // Loading through the target's own class loader lets the agent see application classes its
        // own loader cannot; passing true also runs the class's static initialization.
        overriddenClass = Class.forName(m_methodCache.getOverrideClassName(iMethodIndex), true, classLoader);
      } catch (ClassNotFoundException e) {
        // A missing override class is always reported, even when bSilent is true.
        AgentShim.handleError(
            "BRT: PPAbstractTracer: getMethodSignature: Unable find "
                + m_methodCache.getOverrideClassName(iMethodIndex), e);
        return null;
      }

      // Class is loaded - search it
      return getMethodSignatureForClass(overriddenClass, iMethodIndex, data, argClassArray, bSilent);
    }

    // try to get the Method using the class of the actual object passed
    return getMethodSignatureForClass(objTarget.getClass(), iMethodIndex, data, argClassArray, bSilent);
  }

  /**
   * get the method signature specified by an InvocationData and a Class.
   * 
   * @param classObjTarget (Class) the class which should be target for the method search
   * @param iMethodIndex index which specifies the desired method
   * @param data  InvocationData describing the method and class specification
   * @param argClassArray Array of the argument classes which can satisfy the required signature
   * @param bSilent true suppresses error messages when the method is not found
   * @return Method which implements the method signature at the specified index
   */
  static final Method getMethodSignatureForClass(final Class classObjTarget, final int iMethodIndex,
      final InvocationData data, final Class argClassArray[], final boolean bSilent) {
    // A null class is always reported, even when bSilent is true.
    if (classObjTarget == null) {
      AgentShim.handleError("Error: PPAbstractTracer: classObj is null", null);
      return null;
    }

    // get the method
    String methodName = m_methodCache.getMethodName(iMethodIndex);

    Method method = null;
    try {
      // Class.getMethod finds only public methods, including inherited ones, and needs an exact
      // parameter-type match; a missing method throws NoSuchMethodException, handled below.
      method = classObjTarget.getMethod(methodName, argClassArray);
    } catch (Exception e) {
      String classMethodName = "Unknown";
      if (data != null) {
        ProbeIdentification pid = data.getProbeInformation().getProbeIdentification();
        classMethodName = pid.getProbeClassName() + " " + pid.getProbeMethodName();
      }

      // bSilent suppresses only the lookup-failure message, which lets presence checks probe
      // without filling the log.
      if (!bSilent) {
        AgentShim.handleError("Error: PPAbstractTracer a problem occurred while getting signature of method: "
            + methodName + " at probe point: " + classMethodName, e);
      }
      return null;
    }

    // Left as a guard; getMethod throws rather than returning null.
    if (method == null) {
      if (!bSilent) {
        AgentShim.handleError("Error: PPAbstractTracer no " + methodName + " method found", null);
      }
      return null;
    }

    return method;
  }
}
