/*
 * Agent service, version 2, started with a parameter map. It reads these optional entries: a
 * customizer, a security Subject, an AccessControlContext, a security class name and a privileged
 * method name. It logs whether the customizer and the context have the expected types, then logs
 * that JMX is activated. IntroscopeMQCustomService fills the customizer key and the three security
 * keys when its notification listener runs. A null map skips all reading, so only the activation
 * message is logged.
 */
package com.dorratra.powerpack.websphereMQ.agent.JCAConnectionPool.jmx;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.service.IAgentService;
import com.dorratra.util.feedback.Module;
import com.dorratra.util.text.IStringLocalizer;

import java.security.AccessControlContext;
import java.util.Map;

import javax.management.InstanceAlreadyExistsException;
import javax.management.MBeanRegistrationException;
import javax.management.NotCompliantMBeanException;

public final class JMXService implements IAgentService {

    /**
     * Map key for the Subject object. IntroscopeMQCustomService stores the result of its WebSphere
     * login here, which is null when the login yields no Subject.
     */
    public static final String          kIntroscopeJMXSecuritySubjectKey            = "com.dorratra.introscope.jmx.securitysubject";

    /**
     * Map key for the security class name; IntroscopeMQCustomService sets it to
     * com.ibm.websphere.security.auth.WSSubject.
     */
    public static final String          kIntroscopeJMXSecurityClassNameKey          = "com.dorratra.introscope.jmx.security.classname";

    /**
     * Map key for the privileged method name, which IntroscopeMQCustomService sets to doAs.
     */
    public static final String          kIntroscopeJMXPrivelegedMethodNameKey       = "com.dorratra.introscope.jmx.priveleged.methodname";

    /**
     * Map key for an optional AccessControlContext; a value of any other type is logged as an
     * error.
     */
    public static final String          kIntroscopeJMXAccessControllerKey           = "com.dorratra.introscope.jmx.accesscontroller";

    private static final Module         sModule                                     = new Module("JMXService");

    /**
     * The version number is used in the service administrator.
     *
     * @return - the service version, 2.
     */
    public final int IAgentService_getServiceVersion() {
        return 2;
    }

    /**
     * A value under the customizer key that is not an IJMXCustomizer is only logged as an error.
     * The method carries on and still logs activation.
     */
    public final void IAgentService_startService(IAgent agent, Map parameters) throws InstanceAlreadyExistsException,
            MBeanRegistrationException, NotCompliantMBeanException {

        Object shouldBeSubject = null;
        String securityClassName = null;
        String privelegedMethodName = null;
        AccessControlContext acc = null;

        if (parameters != null) {
            Object obj = parameters.get(IJMXCustomizer.kJMXCustomizerKey);
            if (obj != null) {
                IStringLocalizer localizer = agent.IAgent_getStringLocalizer();
                // The name comes from the runtime class, so the log shows the actual
                // implementation, such as IntroscopeMQCustomService$WebSphereJMXCustomizer.
                String className = obj.getClass().getName();
                if (obj instanceof IJMXCustomizer) {
                    String message = localizer.IStringLocalizer_getFormattedLocalizedString("Agent_JMX_Customizer_Class_Name_Message",
                            className);
                    agent.IAgent_getModuleFeedback().info(sModule, message);
                } else {
                    String message = localizer.IStringLocalizer_getFormattedLocalizedString(
                            "Agent_JMX_Customizer_Class_Name_Error_Message", className);
                    agent.IAgent_getModuleFeedback().error(sModule, message);
                }
            }
            // There is no type check here, so whatever object was stored is taken as is, including
            // null.
            shouldBeSubject = parameters.get(kIntroscopeJMXSecuritySubjectKey);

            // optional AccessControlContext passed in the parameters
            obj = parameters.get(kIntroscopeJMXAccessControllerKey);
            if (obj != null) {
                if (obj instanceof AccessControlContext) {
                    acc = (AccessControlContext) obj;
                    agent.IAgent_getModuleFeedback().debug(sModule, "Using java.security.AccessControlContext: " + acc);
                } else {
                    agent.IAgent_getModuleFeedback().error(sModule,
                            "Not an instance of java.security.AccessControlContext: " + obj);
                }
            }

            // These casts throw ClassCastException if a value that is not a String was stored
            // under either key.
            securityClassName = (String) parameters.get(kIntroscopeJMXSecurityClassNameKey);
            privelegedMethodName = (String) parameters.get(kIntroscopeJMXPrivelegedMethodNameKey);
        }

        agent.IAgent_getModuleFeedback().info(agent.IAgent_getStringLocalizer().IStringLocalizer_getLocalizedString("Agent_JMX_JMX_Activated_Message"));
    }

}
