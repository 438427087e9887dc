/*
 * Builds metric names for web service tracers by replacing the {DynamicParams...} section of a
 * tracer name with a pipe-separated namespace or service name plus an operation name.
 * INameFormatter_format looks for placeholder words in the name and reuses values cached in the
 * InvocationData. Otherwise it parses the schema text, lets a DynamicParamsProcessor extract a
 * property map from the invocation, and reads namespace, servicename and operationname from that
 * map. The parsed schema and the map are instance fields shared between calls, so
 * INameFormatter_format sets them up and reads them under a lock on the formatter.
 * removeFormatting then splices the result back into the name.
 */
package com.dorratra.powerpack.webservices.extension.agent.trace.nameformatter;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.trace.INameFormatter;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.powerpack.webservices.KConstants;
import com.dorratra.powerpack.webservices.WSMUtils;

import java.util.HashMap;

/**
 * <P>
 * This is the flexible name formatter class for the web service tracers.
 * </P>
 * 
 * 
 */
public class WSFlexibleNameFormatter implements INameFormatter, KConstants {

    public WSFlexibleNameFormatter(IAgent p_agent) {
        fAgent = p_agent;
    }

    /**
     * Always reports an unknown service. The dynamic lookup is done by the no-argument
     * getServiceName, which reads the property map.
     */
    public String getServiceName(InvocationData data) {
        return "UnknownService";
    }

    /**
     * Delegates to WSMUtils and returns the loader later used for loadClass. A null result makes
     * getClassFromInvocationObjectLoader log an error and return null.
     */
    public ClassLoader setClassLoader(ClassLoader cl, IAgent agent) {
        WSMUtils.getLogger().debug("WSFlexibleNameFormatter.setClassLoader()");
        return WSMUtils.setClassLoader(cl, agent);
    }

    /**
     * Obtain the specified class, and return it if available. Load the class using the
     * class loader used by the web service code
     *
     * @param className the name of the class to find
     * @param data data used to hold any associated class related data
     * @return the loaded class
     * @throws ClassNotFoundException if the class could not be loaded
     */
    protected Class getClassFromInvocationObjectLoader(String className, InvocationData data) throws ClassNotFoundException {
        // Loaded classes are cached in the InvocationData under their own name, so repeated
        // lookups for the same invocation skip class loading.
        Class clazz = (Class) data.get(className);
        if (clazz == null) {
            // Use the invocation object class loader for loading the Message
            // contexts etc...
            String classNameString = data.getInvocationObject().getClass()
                .getName();

            ClassLoader cl = data.getInvocationObject().getClass()
                                 .getClassLoader();
            // When the invocation object's class name contains com.dorratra, the search starts
            // from the parent of its loader instead of the loader itself.
            if (classNameString.indexOf("com.dorratra") >= 0) {
                cl = cl.getParent();
            }
            WSMUtils.getLogger().debug("WSFlexibleNameFormatter.getClassFromInvocationObjectLoader(): " + data.getInvocationObject().getClass().getName());
            ClassLoader classLoader = setClassLoader(cl, getAgent());

            if (classLoader != null) {
                clazz = classLoader.loadClass(className);
                data.put(className, clazz);
            } else {
            	// Something went badly wrong
				WSMUtils.getLogger().error("WSFlexibleNameFormatter, wsdmclassloader is null");
            }
        }

        return clazz;
    }

    protected IAgent getAgent() {
        return fAgent;
    }

    /**
     * Returns the text between "{DynamicParams" and the first following "}", so "A|{DynamicParams
     * xyz}|B" gives " xyz". A missing marker or a missing closing brace throws.
     */
    private final String getDynamicParamsString(String formattedName) throws Exception
    {
        String formattingName = null;
        int startIndex = formattedName.indexOf("{DynamicParams");
        if (startIndex != -1) {
            formattingName = formattedName.substring(startIndex);
            int finishIndex = formattingName.indexOf("}");
            if (finishIndex != -1) {
                formattingName = formattingName.substring("{DynamicParams".length(),finishIndex);
            } else {
                throw new Exception("'}' is missing in trace param schema. ");
            }
        } else {
            throw new Exception("'{DynamicParams' is missing in trace param schema. ");
        }
        return formattingName;
    }

    public final String getOperationName() throws Exception {
        String operationName = "";

        try {
            // If the property map has not been built or lacks the key, the resulting exception is
            // logged and the empty default becomes "UnknownOperationName".
            operationName = dynamicProperties.get("operationname").toString();
        } catch (Exception e) {
            WSMUtils.getLogger().error("WSFlexibleNameFormatter getOperationName exception " + WSMUtils.dumpStackTrace(e));
        }

        WSMUtils.getLogger().debug("WSFlexibleNameFormatter getOperationName operationName=" + operationName);

        return (operationName == null || operationName.trim().equals("")) ? "UnknownOperationName"
                : operationName;
    }

    public final String getNamespace() throws Exception {
        // Uses the same fallback as the operation name, ending in "UnknownNamespace". Anything
        // from the first '?' onward is cut, so "urn:svc?x=1" becomes "urn:svc".
        String namespace = "";
        try {
            namespace = dynamicProperties.get("namespace").toString();
            // Drop any query part
            int questionMarkPos = namespace.indexOf('?');
            if (questionMarkPos != -1) {
                namespace = namespace.substring(0, questionMarkPos);
            }

        } catch (Exception e) {
            WSMUtils.getLogger().error("WSFlexibleNameFormatter getNamespace exception " + WSMUtils.dumpStackTrace(e));
        }

        WSMUtils.getLogger().debug("WSFlexibleNameFormatter getNamespace namespace=" + namespace);

        return (namespace == null || namespace.trim().equals("")) ? "UnknownNamespace"
                : namespace;

    }

    public final String getServiceName() throws Exception {
        String serviceName = "";

        try {
            // A missing map or key is logged and leads to "UnknownService".
            serviceName = dynamicProperties.get("servicename").toString();
        } catch (Exception e) {
            WSMUtils.getLogger().error("WSFlexibleNameFormatter serviceName exception " + WSMUtils.dumpStackTrace(e));
        }

        WSMUtils.getLogger().debug("WSFlexibleNameFormatter getServiceName serviceName=" + serviceName);

        return (serviceName == null || serviceName.trim().equals("")) ? "UnknownService"
                : serviceName;
    }

    private String dynamicParamSyntax = null;

    /**
     * Property map produced by the DynamicParamsProcessor and read by the three no-argument
     * getters. It stays null until initialiseParams runs.
     */
    private HashMap dynamicProperties = null;

    /**
     * Extracts the schema from the tracer name, gets a DynamicParamsProcessor for it using the
     * agent's module feedback, and stores the map it derives from this invocation. Callers in
     * INameFormatter_format hold the formatter's lock, so another thread cannot replace the map
     * between this call and the getter that follows.
     */
    private final void initialiseParams(String name, InvocationData data) throws Exception {
        if (dynamicParamSyntax == null) {
            String dynamicParamSyntax = getDynamicParamsString(name);
            paramsSchema = DynamicParamsProcessor.getInstance(
                    getAgent().IAgent_getModuleFeedback(),
                    dynamicParamSyntax, null);
            dynamicProperties = paramsSchema.processDynamicParams(data);
        }
    }

    /**
     * Replaces the character before "{DynamicParams", and the section up to its first "}", with
     * formattedName: "A|B|{DynamicParams x}|C" with "|ns|op" becomes "A|B|ns|op|C". Without a
     * closing brace only the prefix "A|B" is returned. Without the marker, or with a null name,
     * the name comes back unchanged.
     */
    public final String removeFormatting(String name, String formattedName)
    {
        if (name != null) {
            int index = name.indexOf("{DynamicParams");
            if (index != -1) {
                String formattingName = name.substring(index);
                name = name.substring(0,index-1); // Make sure to remove "|" but not include '}'
                index = formattingName.indexOf("}");
                if (index != -1) {
                    String tailPart = formattingName.substring(index+1);
                    name = name + formattedName + tailPart;
                } else {
                    WSMUtils.getLogger().debug("WSFlexibleNameFormatter removeFormatting'}' is missing in trace param schema. ");
                }
            } else {
                WSMUtils.getLogger().debug("WSFlexibleNameFormatter removeFormatting'{DynamicParams' is missing in trace param schema. ");
            }
        }
        return name;
    }

    private DynamicParamsProcessor paramsSchema;

    private final IAgent fAgent;

    // Format the metric name according to the dynamic params schema
    public String INameFormatter_format(String name, InvocationData data) {

        String namespace = null;
        String operationName = null;
        String formattedName = null;
        String formattedComponent = null;
        try {
            WSMUtils.refreshLogLevels();

            // The placeholder words are found by plain substring search. Namespace is tested
            // before servicename, so a name containing both uses the namespace, and both values
            // share the NamespaceKey slot in the InvocationData.
            WSMUtils.getLogger().debug("WSFlexibleNameFormatter INameFormatter_format name=" + name);

            // Get the namespace (or the service name if requested)
            if (name.indexOf("namespace", 0) >= 0) {
                WSMUtils.getLogger().debug("WSFlexibleNameFormatter INameFormatter_format name.indexOf(kNamespacePlaceholder, 0) >= 0");
                namespace = (String) data.get("com.dorratra.powerpack.webservices.trace.NamespaceKey");
                // A cached value that is still "UnknownService" is treated as absent, so a later
                // call retries the lookup instead of keeping the fallback.
                if ((namespace == null) || namespace.equals("UnknownService") ) {
                    // Locking on the formatter keeps the shared property map consistent between
                    // its initialisation and the getter that reads it.
                    synchronized (this) {
                        initialiseParams(name, data);
                        namespace = getNamespace();
                    }
                    if( namespace==null ) {
                        namespace = "UnknownService";
                    }
                }
                // Make the name resource safe
                namespace = WSMUtils.formatToBeResourceSafe(namespace);
                // The resource-safe value is cached so that later format calls on the same
                // invocation skip the lookup.
                data.put("com.dorratra.powerpack.webservices.trace.NamespaceKey", namespace);
            } else if (name.indexOf("servicename", 0) >= 0) {
            	WSMUtils.getLogger().debug("WSFlexibleNameFormatter INameFormatter_format name.indexOf(kServiceNamePlaceholder, 0) >= 0");
                namespace = (String) data.get("com.dorratra.powerpack.webservices.trace.NamespaceKey");
                // The service name takes the place of the namespace
                if ((namespace == null) || namespace.equals("UnknownService") ) {
                    synchronized (this) {
                        initialiseParams(name, data);
                        namespace = getServiceName();
                    }
                    if( namespace==null ) {
                        namespace = "UnknownService";
                    }
                }
                // Make the name resource safe
                namespace = WSMUtils.formatToBeResourceSafe(namespace);
                data.put("com.dorratra.powerpack.webservices.trace.NamespaceKey", namespace);
            }
            // The component starts with a pipe so removeFormatting can append it directly after
            // the prefix; for example, namespace "ns" and operation "op" give "|ns|op".
            formattedComponent = "|" + namespace;
            // Get the operation
            if (name.indexOf("operationname", 0) >= 0) {
                WSMUtils.getLogger().debug("WSFlexibleNameFormatter INameFormatter_format name.indexOf(kOperationNamePlaceholder, 0) >= 0");
                operationName = (String) data.get("com.dorratra.powerpack.webservices.trace.OperationNameKey");
                // Unknown operation names are retried on each call in the same way as unknown
                // namespaces.
                if ((operationName == null) || operationName.equals("UnknownOperationName") ) {
                    synchronized (this) {
                        initialiseParams(name, data);
                        operationName = getOperationName();
                    }
                    if( operationName==null ) {
                        operationName = "UnknownOperationName";
                    }
                }
                // Make the name resource safe
                operationName = WSMUtils.formatToBeResourceSafe(operationName);
                data.put("com.dorratra.powerpack.webservices.trace.OperationNameKey", operationName);
                formattedComponent +=  "|" + operationName;

            }

            formattedName = removeFormatting(name, formattedComponent);

            WSMUtils.getLogger().debug("WSFlexibleNameFormatter INameFormatter_format formattedName =" + formattedName);

        } catch (Exception e) {
            WSMUtils.getLogger().error("WSFlexibleNameFormatter INameFormatter_format exception " + WSMUtils.dumpStackTrace(e));
        }

        // If anything above throws, the exception is logged and null is returned, because
        // formattedName is assigned only at the end.
        return formattedName;

    }

}
