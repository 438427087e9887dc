package com.dorratra.powerpack.webservices.extension.agent.trace.nameformatter.netweaver;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.powerpack.webservices.KConstants;
import com.dorratra.powerpack.webservices.WSMUtils;
import com.dorratra.powerpack.webservices.extension.agent.trace.nameformatter.IWSNameFormatter;
import com.dorratra.util.StringUtils;
import com.dorratra.util.feedback.IModuleFeedbackChannel;

/**
 * This class encapsulates the logic to retrieve the service name and namespace set via
 * the WSNameCache class that is available in the user application.
 *
 */
public class WSNameCacheFormatter implements IWSNameFormatter, KConstants
{

    private final IAgent fAgent;

    private final IModuleFeedbackChannel logger;

    public WSNameCacheFormatter(IAgent agent)
    {
        fAgent = agent;
        logger = agent.IAgent_getModuleFeedback();
    }

    /**
     * This retrieves the namespace set via the WSNameCache class that is available in the user application.
     */
    @Override
    public String getNamespace(InvocationData data)
    {

        String namespaceURI = null;

        try
        {         
            // WSNameCache is resolved through the invocation object's own class loader, so it is
            // found only if the application deploys it. Otherwise the load throws and
            // "UnknownNamespace" is returned.
            Class cache = data.getInvocationObject().getClass().getClassLoader().loadClass("com.dorratra.powerpack.webservices.extension.agent.trace.nameformatter.WSNameCache");

            //get the namespace URI from the wsNameCache class that may be present in the
            //user application deployment.

            namespaceURI = (String) WSMUtils.invokeMethodOnClass(cache,"getNamespaceURI");           
           
        } catch (Throwable e)
        {
            namespaceURI = "UnknownNamespace";
            WSMUtils.getLogger().error("WSNameCacheFormatter::getNamespace.Unable to getNamespace:" + e);
        }
        return (StringUtils.isEmpty(namespaceURI)) ? "UnknownNamespace" : namespaceURI;
    }

  
    /**
     * This retrieves the operation name.
     * It is the first invocation parameter.
     * @return String
     */
    @Override
    public String getOperationName(InvocationData data)
    {
        // Parameter 0 is assumed to be a String here. A non-String value throws
        // ClassCastException, which INameFormatter_format catches, leaving the remaining
        // placeholders unreplaced.
        String operationName = (String) data.getInvocationParameterAsObject(0);
        return StringUtils.isEmpty(operationName) ? "UnknownOperationName" : operationName;
    }

    /**
     * This retrieves the Servicename from the transport of the runtime context
     */
    @Override
    public String getServiceName(InvocationData data)
    {
        String webserviceName = null;

        try
        {
            //From the runtime context get the transport. 
            //From the transport get the Web service name as the entry point id.
            Object runtimeCtx = data.getInvocationParameterAsObject(3);
            Object transport = WSMUtils.invokeMethodOnObject(runtimeCtx,"getTransport");
            webserviceName = (String) WSMUtils.invokeMethodOnObject(transport,"getEntryPointID");
            webserviceName = WSMUtils.formatURLToBeResourceSafe(webserviceName);

        } catch (Throwable e)
        {
            webserviceName = "UnknownService";
            WSMUtils.getLogger().error("WSNameCacheFormatter::getServiceName.Unable to getWebserviceName:" + e);
        }

        return (StringUtils.isEmpty(webserviceName)) ? "UnknownService" : webserviceName;
    }

       
    protected IAgent getAgent()
    {
        return fAgent;
    }

    /**
     * Unlike NWS71Formatter, nothing is cached in the invocation data, so each placeholder is
     * resolved on every call. Service name is replaced first, then namespace, then operation name.
     */
    public String INameFormatter_format(String name, InvocationData data)
    {
        String namespace=null;
        String operationName = null;
        String webserviceName=null;

        try
        {
            if (name != null)
            {   
                if (name.indexOf("{servicename}", 0) >=0)
                {                  
                    webserviceName = getServiceName(data);
                    webserviceName = WSMUtils.formatToBeResourceSafe(webserviceName);
                    name = StringUtils.replace(name, "{servicename}", webserviceName);
                }

                if (name.indexOf("{namespace}", 0) >= 0)
                {                 
                    namespace = getNamespace(data);
                    namespace = WSMUtils.formatToBeResourceSafe(namespace);
                    name = StringUtils.replace(name, "{namespace}", namespace);
                }

                if (name.indexOf("{operationname}", 0) >= 0)
                {
                    operationName = getOperationName(data);
                    operationName = WSMUtils.formatToBeResourceSafe(operationName);
                    name = StringUtils.replace(name, "{operationname}", operationName);
                }
            }
        }catch (Exception e)
        {
            WSMUtils.getLogger().error("WSNameCacheFormatter.INameFormatter_format() Error:" + e);
        }

        return name;
    }
}
