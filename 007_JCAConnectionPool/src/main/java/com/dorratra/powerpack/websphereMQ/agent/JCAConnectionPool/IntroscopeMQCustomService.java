package com.dorratra.powerpack.websphereMQ.agent.JCAConnectionPool;

import com.ibm.websphere.management.AdminService;
import com.ibm.websphere.runtime.CustomService;
import com.dorratra.introscope.agent.AgentShim;
import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.service.ServiceAdministrator;
import com.dorratra.introscope.agent.transactiontrace.websphere.WebSpherePlatformCrossProcessDataHelper;
import com.dorratra.powerpack.websphereMQ.agent.JCAConnectionPool.jmx.IJMXCustomizer;
import com.dorratra.powerpack.websphereMQ.agent.JCAConnectionPool.jmx.IMBeanServerLocator;
import com.dorratra.powerpack.websphereMQ.agent.JCAConnectionPool.jmx.JMXDelegatingService;
import com.dorratra.powerpack.websphereMQ.agent.JCAConnectionPool.jmx.JMXService;
import com.dorratra.powerpack.websphereMQ.agent.JCAConnectionPool.jmx.StandardMBeanServerLocator;
import com.dorratra.powerpack.websphereMQ.agent.JCAConnectionPool.pmi.MQPMIDelegatingService;
import com.dorratra.powerpack.websphereMQ.agent.JCAConnectionPool.websphere.AdminServiceBean;
import com.dorratra.util.feedback.IModuleFeedbackChannel;
import com.dorratra.util.feedback.Module;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import javax.management.Notification;
import javax.management.NotificationFilterSupport;
import javax.management.NotificationListener;
import javax.management.ObjectName;

/**
 * <p>
 * This class acts as the &quot;outer&quot; shell of the PMI framework, and has
 * the responsibility for starting up the JMX Delegating Service and the
 * PMI Delegating Service.
 */

public final class IntroscopeMQCustomService implements CustomService {

    private static final String   kJMXUsernamePropKey = "jmxusername";

    private static final String   kJMXPasswordPropKey = "jmxpassword";

    private IAgent                agent;

    private ServiceAdministrator  serviceAdministrator;

    /**
     * WebSphere appserver will call this to prepare this custom service class
     * to start the JMX and PMI Delegating Services.
     *
     * @see com.ibm.websphere.runtime.CustomService#initialize(java.util.Properties)
     * @param configProperties Properties set up in the Introscope custom
     * service definition
     */
    public void initialize(Properties configProperties) throws Exception {
        // The agent must be obtained first, since the listener built below reads its feedback
        // channel in its constructor.
        agent = (IAgent) AgentShim.getAgentShim().IAgentShim_getAgent();
        // Set before the listener may run: it registers the JMX service through it.
        serviceAdministrator = agent.IAgent_getServiceAdministrator();
        // Either credential may be null; a null in either makes the listener skip the login and
        // register JMX unauthenticated.
        String username = configProperties.getProperty(kJMXUsernamePropKey);

        String password = configProperties.getProperty(kJMXPasswordPropKey);

        AdminServiceNotificationListener listener = new AdminServiceNotificationListener(username, password,
                configProperties, agent);
        boolean wasHandlerRegistered;
        // When registration succeeds, JMX registration is deferred until WebSphere sends the
        // server-running notification.
        wasHandlerRegistered = registerNotificationListener(listener);
        // Without a registered listener nothing would ever trigger JMX registration, so it is run
        // here with null arguments; isConfigured stays false, so no Subject is attached.
        if (!wasHandlerRegistered) {
            // call the listener directly if it failed to register.. Use UnAuthenticated access.
            listener.handleNotification(null, null);
        } else {
            agent.IAgent_getModuleFeedback().debug("Successfully registered WebSphere appserver startup listener.");
        }

        // Initialize PMI Delegating Service
        // Registration is asynchronous and independent of the JMX path above, so the PMI service
        // starts whether or not the listener registered.
        serviceAdministrator.registerServiceAsync(agent, "MQPMI", new MQPMIDelegatingService(), new HashMap());

        // check if cross process transaction tracing is enabled
        boolean enableCrossJVMTracing = agent.IAgent_getIndexedProperties().getBooleanProperty(
                "introscope.agent.websphere.crossjvm");
        // Cross-process data is added only when the agent property is true.
        if (enableCrossJVMTracing) {
            WebSpherePlatformCrossProcessDataHelper helper = new WebSpherePlatformCrossProcessDataHelper(agent
                    .IAgent_getModuleFeedback());
            agent.addCrossProcessDataHelper(helper);
        }
    }

    /**
     * There's nothing to shut down for this service.
     *
     * @see com.ibm.websphere.runtime.CustomService#shutdown()
     */
    public void shutdown() throws Exception {
    }

    /**
     * Register an AdminService notification callback to handle server startup.
     *
     *
     * @param listener
     * @return true if callback was successfully registered. returns false if it
     * could not be registered for any reason. This implies that the listener should be called
     * directly to register the JMX service.
     */
    private boolean registerNotificationListener(AdminServiceNotificationListener listener) {

        boolean result = false;

        String notificationType = getNotificationConstant();

        // A null type means the WebSphere constant could not be read, so no filter can be built
        // and false is returned.
        if (notificationType != null) {
            try {
                // query for the server MBeans of this process
                String queryString = "WebSphere:type=Server,process=" + AdminServiceBean.getAdminServiceProcessName() + ",*";

                ObjectName query = new ObjectName(queryString);
                NotificationFilterSupport filter = new NotificationFilterSupport();
                // Only the running-state notification type passes the filter, so the listener
                // fires once the server is up rather than on every server event.
                filter.enableType(notificationType);

                AdminService as = (AdminService) AdminServiceBean.getAdminService();
                as.addNotificationListenerExtended(query, listener, filter, null);
                // Marked only after addNotificationListenerExtended returned without throwing, so
                // a failed registration leaves the listener unauthenticated.
                listener.setConfigured();
                result = true;
            } catch (Exception e) {
                agent.IAgent_getModuleFeedback().error(
                        "An error occurred while trying to register a notification listener in WebSphere");
                agent.IAgent_getModuleFeedback().debug(e);
            }
        }
        return result;
    }

    /**
     * This tries to get the NotificationConstants.TYPE_J2EE_STATE_RUNNING
     * constant using reflection.
     *
     * If the class or constant is not available, this returns null, which
     * implies that we cannot register a notification listener.
     *
     * @return the notification type, or null if it is not available
     */
    private String getNotificationConstant() {
        String result = null;

        try {
            // Looked up reflectively so the class loads even where this WebSphere constant class
            // is absent; that case yields null.
            Class c = Class.forName("com.ibm.websphere.management.NotificationConstants");
            Field f = c.getField("TYPE_J2EE_STATE_RUNNING");
            result = (String) f.get(null);
        } catch (Exception e) {
            agent.IAgent_getModuleFeedback().error(e);
            result = null;
        }
        return result;
    }

    /**
     * Registers the JMX delegating service when notified, or when called
     * directly because no notification listener could be registered.
     *
     */
    private class AdminServiceNotificationListener implements NotificationListener {

        /**
         * False until setConfigured; decides whether the JMX service receives WebSphere security
         * keys.
         */
        private boolean               isConfigured = false;

        private String                username;

        private String                password;

        private IAgent                agent;

        private IModuleFeedbackChannel feedback;

        private Properties            configProps;

        public AdminServiceNotificationListener(String username, String password, Properties configProps, IAgent agent) {
            this.username = username;
            this.password = password;
            this.agent = agent;
            this.feedback = agent.IAgent_getModuleFeedback();
            this.configProps = configProps;
        }

        /**
         * If notifications were enabled successfully, setConfigured is called,
         * and the handleNotification method will be invoked by WebSphere.
         *
         * If not, setConfigured is not called, and handleNotification will be
         * invoked directly with null arguments.
         *
         */
        public void setConfigured() {
            isConfigured = true;
        }

        /**
         * Register the JMX service; if the listener was registered with
         * WebSphere, the service is given the Subject from a login with the
         * configured credentials.
         */
        public void handleNotification(Notification notUsedNot, Object notUsedHandle) {

            IJMXCustomizer customizer = new WebSphereJMXCustomizer();
            Map serviceProps = new HashMap();
            // The custom service properties are copied so keys added below never alter the
            // caller's Properties.
            serviceProps.putAll(configProps);

            // The three security keys are added together; the Subject value may still be null when
            // login was skipped or failed.
            if (isConfigured) { // run JMX under the WebSphere login Subject
                Object shouldBeSubject = getSubjectFromLogin();
                serviceProps.put(JMXService.kIntroscopeJMXSecurityClassNameKey,
                        "com.ibm.websphere.security.auth.WSSubject");
                serviceProps.put(JMXService.kIntroscopeJMXPrivelegedMethodNameKey, "doAs");
                serviceProps.put(JMXService.kIntroscopeJMXSecuritySubjectKey, shouldBeSubject);
            }

            // The customizer is passed as an object under this key, not as a class name.
            serviceProps.put(IJMXCustomizer.kJMXCustomizerKey, customizer);
            serviceAdministrator.registerServiceAsync(agent, "JMX", new JMXDelegatingService(), serviceProps);
        }

        // get javax.security.auth.Subject using reflection with password and
        // username.
        public Object getSubjectFromLogin() {
            Object result = null;
            Module module = new Module("JMX.WebSphere");
            boolean debugOn = feedback.isDebugEnabled(module);

            // Checked before any reflection, so missing credentials never attempt a login.
            if (username == null || password == null) {
                feedback.info(module,
                        "No username or password configured for JMX, will try to get JMX metrics unauthenticated");
                return null;
            }

            try {
                // Fails fast into the catch, returning null, where JAAS is not present.
                Class.forName("javax.security.auth.Subject");
                if (debugOn) {
                    feedback.debug(module, "Will attempt to get Subject from login");
                }
                Class wsSecurityHelperCls = Class.forName("com.ibm.websphere.security.WSSecurityHelper");
                Method wsIsGlobalEnabledMethod = wsSecurityHelperCls.getDeclaredMethod("isGlobalSecurityEnabled", null);
                Object booleanResult = wsIsGlobalEnabledMethod.invoke(null, null);
                Boolean typedResult = (Boolean) booleanResult;

                // With global security off no login is done and null is returned.
                if (typedResult.booleanValue()) {
                    if (debugOn) {
                        feedback.debug(module, "Global security is enabled in WebSphere");
                    }

                    // class com.ibm.websphere.security.auth.callback.WSCallbackHandlerImpl
                    Class cbhCls = Class.forName("com.ibm.websphere.security.auth.callback.WSCallbackHandlerImpl");
                    Class cbhArgTypes[] = { String.class, String.class };
                    Constructor cbhCtor = cbhCls.getConstructor(cbhArgTypes);
                    Object cbhCtorArgs[] = { username, password };
                    Object handler = cbhCtor.newInstance(cbhCtorArgs);

                    // class javax.security.auth.login.LoginContext
                    Class lcCls = Class.forName("javax.security.auth.login.LoginContext");
                    Class cbhJDKCls = Class.forName("javax.security.auth.callback.CallbackHandler");
                    Class lcCtorArgTypes[] = { String.class, cbhJDKCls };
                    Constructor lcCtor = lcCls.getConstructor(lcCtorArgTypes);
                    // "WSLogin" names the JAAS login configuration entry the LoginContext uses.
                    Object lcCtorArgs[] = { "WSLogin", handler };
                    Object loginCtx = lcCtor.newInstance(lcCtorArgs);
                    Method loginMethod = loginCtx.getClass().getMethod("login", null);
                    // A failed login throws through invoke into the catch, so result stays null.
                    loginMethod.invoke(loginCtx, null);

                    if (debugOn) {
                        feedback.debug(module, "Successfully logged in with provided credentials");
                    }

                    // now we have a login context -- if we actually logged in
                    // successfully --- then get the subject object from it
                    Method getSubjMethod = loginCtx.getClass().getMethod("getSubject", null);
                    Object subjObj = getSubjMethod.invoke(loginCtx, null);

                    if (subjObj != null) {
                        if (debugOn) {
                            feedback.debug(module,
                                    "Got a Subject, will attempt to access JMX metrics with provided credentials.");
                        }
                        result = subjObj;
                    }
                }
            } catch (Exception e) {
                // Login failures are logged only at debug level and the caller proceeds with a
                // null Subject.
                feedback.debug(e);
            }

            return result;
        }
    }

    /**
     * Customizes the selection of MBeanServers in WebSphere; only the
     * StandardMBeanServerLocator is used.
     */
    private class WebSphereJMXCustomizer implements IJMXCustomizer {

        /**
         * Created once per customizer; every call returns this same array.
         */
        private final IMBeanServerLocator[] locators = new IMBeanServerLocator[] { new StandardMBeanServerLocator() };

        public WebSphereJMXCustomizer() {
        }

        public IMBeanServerLocator[] getMBeanServerLocators(IAgent agent) {
            return locators;
        }

        public String[] modifyFilters(IAgent agent, String[] filterKeys) {
            // Filters are returned unchanged.
            return filterKeys;
        }
    }
}
