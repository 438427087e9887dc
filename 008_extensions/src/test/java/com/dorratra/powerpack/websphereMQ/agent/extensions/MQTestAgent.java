package com.dorratra.powerpack.websphereMQ.agent.extensions;

import com.dorratra.introscope.agent.ACommonAgent;
import com.dorratra.introscope.agent.trace.ITracer;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.ProbeIdentification;
import com.dorratra.util.properties.IndexedProperties;

import java.io.File;
import java.io.FileWriter;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * Plays the agent in the tests: an agent on the given profile with MQAgent.properties holding the given text (null: the
 * shipped file), and traced calls run as the agent runs them (every tracer started, the real call, every tracer finished).
 */
public class MQTestAgent {

	public static ACommonAgent start(String mqAgentProperties, IndexedProperties profile) throws Exception {
		// With null, the shipped file is found through the profile's common directory. Otherwise
		// the system property names a temporary file, and that file takes precedence. The property
		// stays set for later tests in the same JVM.
		if (mqAgentProperties == null) {
			// the shipped file, in the common directory that the profile names
			profile.setProperty("introscope.agent.common.directory",
					new File(MQProperties.class.getResource("/agent-home/common/" + MQConstants.PROPERTIES_FILE).toURI()).getParent());
		} else {
			File file = File.createTempFile("MQAgent", ".properties");
			file.deleteOnExit();
			try (FileWriter writer = new FileWriter(file)) {
				writer.write(mqAgentProperties);
			}
			System.setProperty(MQConstants.SYSTEM_PROPERTY_MQAGENTPROFILE, file.getPath());
		}
		ACommonAgent agent = new ACommonAgent(profile);
		// Trace propagation is on, as the tracers under test expect.
		agent.IAgent_getComponentTracer().setCurrentTracePropagated(true);
		return agent;
	}

	public static ProbeIdentification probe(Object target, String method) {
		return new ProbeIdentification(target.getClass().getName(), method, "");
	}

	/** Runs target.method(arguments) (the overload taking the arguments' classes, Integer as int) between the tracers. */
	public static InvocationData call(Object target, String method, Object[] arguments, ITracer... tracers) throws Exception {
		// One InvocationData goes to every tracer's start and finish, so what a tracer stores at
		// start is there at finish.
		InvocationData data = new InvocationData(probe(target, method), target, arguments);
		for (ITracer tracer : tracers) {
			tracer.ITracer_startTrace(0, data);
		}
		Class<?>[] types = new Class<?>[arguments.length];
		for (int i = 0; i < arguments.length; i++) {
			// getMethod matches exact parameter types. Only Integer is mapped to its primitive. A
			// null argument throws NullPointerException here.
			types[i] = arguments[i] instanceof Integer ? int.class : arguments[i].getClass();
		}
		Method called = target.getClass().getMethod(method, types);
		try {
			data.setInvocationReturnValue(called.invoke(target, arguments));
		} catch (InvocationTargetException e) {
			// The method's exception is recorded, not rethrown, so every tracer still finishes.
			data.setInvocationThrownException(e.getCause());
		}
		// The tracers finish in the same order they started.
		for (ITracer tracer : tracers) {
			tracer.ITracer_finishTrace(0, data);
		}
		return data;
	}
}
