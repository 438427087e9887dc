package com.dorratra.introscope.agent.servletheaderdecorator.common;

import com.dorratra.introscope.agent.AgentShim;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.ProbeIdentification;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * Registers a block of method names in the shared cache and maps this block's 0-based client
 * indexes onto absolute positions in it.
 */
public class PrivateMethodCache {
	private int m_startIndex;

	/**
	 * Serializes registration so that two constructors cannot both read the same old cache and
	 * lose one block of names.
	 */
	static Object   g_PMCLockObj;
	static {
		// Starts the shared cache empty; PPAbstractTracer's helpers depend on this class having
		// been loaded first.
		PPAbstractTracer.m_methodCache = new SimpleMethodCache(0, new String[] {}, new String[] {});
		g_PMCLockObj = new Object();
	}
	
	/**
	 * Appends the given method names and override class names to the shared method cache;
	 * client indexes of this instance start at the end of the previous entries.
	 * 
	 * @param iMethodCount number of names to append
	 * @param astrMethodNames method names to append
	 * @param astrOverrides override class names to append, one per method name
	 */
	public PrivateMethodCache(int iMethodCount, String[] astrMethodNames, String[] astrOverrides) {
		synchronized (g_PMCLockObj) {
			// Existing entries keep their positions, so indexes handed out by earlier instances
			// stay valid after each append.
			int				iOldMethCount = PPAbstractTracer.m_methodCache.m_methodNames.length;
			int				iNewMethCount = iOldMethCount + iMethodCount;
			String[]		astrNewMethNames = new String[iNewMethCount];
			System.arraycopy(PPAbstractTracer.m_methodCache.m_methodNames, 0, astrNewMethNames, 0, iOldMethCount);
			// iMethodCount must not exceed the length of either input array, or arraycopy throws
			// and the cache is left unchanged.
			System.arraycopy(astrMethodNames, 0, astrNewMethNames, iOldMethCount, iMethodCount);
			
			String[]		astrNewOverrides = new String[iNewMethCount];
			System.arraycopy(PPAbstractTracer.m_methodCache.m_overrideClassNames, 0, astrNewOverrides, 0, iOldMethCount);
			System.arraycopy(astrOverrides, 0, astrNewOverrides, iOldMethCount, iMethodCount);
			
			// A new cache object is published instead of growing the old one, so a reader holds
			// either the old or the new cache, never a half-built one.
			PPAbstractTracer.m_methodCache = new SimpleMethodCache(iNewMethCount, astrNewMethNames, astrNewOverrides);

			// With 3 names already registered, a block of 2 gets start index 3, so client index 1
			// maps to position 4.
			m_startIndex = iOldMethCount;
		}
	}

	/**
	 * No bounds check: a client index past this block lands in another block's names or beyond the
	 * array.
	 */
	public int getActualIndex(int iMethodClientIndex) {
		return m_startIndex + iMethodClientIndex;
	}

	public Method getMethod(final Object objTarget, final int iMethodClientIndex,
		      final InvocationData invocationData, final Class[] argClassArray, String tracerName) {
		int			iActualIndex = getActualIndex(iMethodClientIndex);

		// Reads the current shared cache, so lookups see every block registered so far, not just
		// this one.
		return PPAbstractTracer.m_methodCache.getMethod(objTarget, iActualIndex, invocationData, argClassArray, tracerName);
	}

	public String getMethodName(int iMethodClientIndex) {
		return PPAbstractTracer.m_methodCache.getMethodName(getActualIndex(iMethodClientIndex));
	}
	/**
	 * Method invoker utility with one argument whose class is specified - used when
	 * calling overloaded methods
	 * @param data InvocationData which describes the tracer context
	 * @param iMethodIndex method to be invoked
	 * @param objSource Object on which the method should be invoked
	 * @param arg0 argument of type arg0Class
	 * @param arg0Class class of arg0
	 * @param callerName name used in error messages
	 * @return an Object which is the result of the method, or <code>null</code>.
	 */
	public Object invoke1ArgReturnsObject(final InvocationData data,
			final int iMethodIndex, final Object objSource, final Object arg0, final Class arg0Class, String callerName) {
		// Same as PPAbstractTracer.invoke1ArgReturnsObject, but takes a client index relative to
		// this block and puts callerName in messages.
		if (objSource == null) { return null; }

		Class[] argClassArray = new Class[1];
		argClassArray[0] = arg0Class;
		Method targetMethod = getMethod(objSource, iMethodIndex, data, argClassArray, callerName);
		if (targetMethod == null) {
			AgentShim.handleError("Error: " + callerName + " no " + getMethodName(iMethodIndex) + " method found",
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

			AgentShim.handleError("Error: " + callerName + " a problem occurred while accessing "
					+ getMethodName(iMethodIndex) + ": " + classMethodName, ite.getTargetException());
			return null;
		} catch (Exception e) {
			String classMethodName = "Unknown";
			if (data != null) {
				ProbeIdentification pid = data.getProbeInformation().getProbeIdentification();
				classMethodName = pid.getProbeClassName() + " " + pid.getProbeMethodName();
			}

			AgentShim.handleError("Error: " + callerName + " a problem occurred while accessing "
					+ getMethodName(iMethodIndex) + ": " + classMethodName, e);
			return null;
		}
	}
	/**
	 * Method invoker utility without return value
	 * @param data InvocationData which describes the tracer context
	 * @param iMethodIndex method to be invoked
	 * @param objSource Object on which the method should be invoked
	 * @param args Object array of arguments for the method
	 * @param argClassArray Class array of the actual arguments classes
	 * @param callerName name used in error messages
	 */
	public void invokeReturnsVoid(final InvocationData data, final int iMethodIndex, final Object objSource,
			final Object[] args, final Class argClassArray[], String callerName) {
		// Indexes are relative to this block; failures are logged under callerName and nothing is
		// rethrown.
		if (objSource == null) { return; }

		Method targetMethod = getMethod(objSource, iMethodIndex, data, argClassArray, callerName);
		if (targetMethod == null) {
			AgentShim.handleError("Error: " + callerName + " no " + getMethodName(iMethodIndex) + " method found",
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
			if (reportMe instanceof ExceptionInInitializerError) {
				reportMe = ((ExceptionInInitializerError) reportMe).getException();
			}

			AgentShim.handleError("Error: " + callerName + " a problem occurred while accessing "
					+ getMethodName(iMethodIndex) + ": " + classMethodName, reportMe);
			return;
		} catch (Exception e) {
			String classMethodName = "Unknown";
			if (data != null) {
				ProbeIdentification pid = data.getProbeInformation().getProbeIdentification();
				classMethodName = pid.getProbeClassName() + " " + pid.getProbeMethodName();
			}

			AgentShim.handleError("Error: " + callerName + " a problem occurred while accessing "
					+ getMethodName(iMethodIndex) + ": " + classMethodName, e);
			return;
		}
	}
  /**
   * Despite the throws clause, every exception is caught and logged here and null is returned; the
   * original exception is never passed to handleError.
   */
  public Object getObjectResult(InvocationData invocationData, Object objThis, int iMethodIndex, String callerName)
	      throws IllegalArgumentException, IllegalAccessException, InvocationTargetException, SecurityException, NoSuchMethodException {
		   try {
		// A method that is not found leaves m null, and the resulting NullPointerException is what
		// the final catch logs.
		Method m = getMethod(objThis,iMethodIndex,invocationData, new Class[]{}, callerName);
		return m.invoke(objThis);
		}
	  catch(IllegalArgumentException ex)
	  {AgentShim.handleError("getObjectResult: IllegalArgumentException",null);}
	  catch(IllegalAccessException ex){AgentShim.handleError("getObjectResult: IllegalAccessException",null);}
	  catch(InvocationTargetException ex){AgentShim.handleError("getObjectResult: InvocationTargetException",null);}
	  catch(SecurityException ex){AgentShim.handleError("getObjectResult: SecurityException",null);}
	  catch(Exception ex) {AgentShim.handleError("getObjectResult: Exception" + ex,null);ex.printStackTrace();}
		return null;
	  }
}
