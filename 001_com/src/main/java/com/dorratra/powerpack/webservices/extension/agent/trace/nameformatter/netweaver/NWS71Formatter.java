/*
 * Builds metric names for NetWeaver web service client calls by filling the {namespace},
 * {servicename} and {operationname} placeholders in a name template. Every value comes from the
 * first invocation parameter, a client configuration context, and is reached only through
 * reflection on its runtime class via WSMUtils.getMethodForObject, so none of those client types
 * are referenced directly. INameFormatter_format calls getNamespace, getServiceName and
 * getOperationName, and the latter two of these lookups in turn call getJavaOperationName.
 * Resolved values are cached in the InvocationData under fixed keys so later format calls on the
 * same data reuse them. Failures are logged and replaced by placeholder strings rather than
 * thrown.
 */
package com.dorratra.powerpack.webservices.extension.agent.trace.nameformatter.netweaver;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.trace.INameFormatter;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.powerpack.webservices.KConstants;
import com.dorratra.powerpack.webservices.WSMUtils;
import com.dorratra.util.StringUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * Name formatter for NetWeaver web service clients.
 * <p>
 * Resolves the namespace, service name and operation name from the client configuration
 * context passed as the first invocation parameter.
 * 
 * @see com.dorratra.introscope.agent.trace.InvocationData
 */
public class NWS71Formatter implements INameFormatter, KConstants
{
    /**
     * Keys passed as string arguments to the reflective getSubContext, getProperty and writeTo
     * calls below; kDocument is the style returned when none can be read.
     */
    private static final String kInput = "input";
    private static final String kOperationName = "operationName";
    private static final String kEndpointUrl = "endpointUrl";
    private static final String kBindingConfig = "bindingConfig";
    private static final String kFeatureConfig = "featureConfig";
    private static final String kTypeMapping = "typeMapping";
    private static final String kNamespace = "namespace";
    private static final String kStyle = "style";
    private static final String kWriteTo = "writeTo";
    private static final String kEnvelope = "Envelope";
    private static final String kBody = "Body";
    private static final String kDocument = "document";
    private static final String kRPC = "rpc";
    private static final String kInitDeserializationMode = "initDeserializationMode";
    private static final String kGetSoapBody = "getSoapBody";

    /**
     * Agent given to the constructor; it is handed to WSMUtils.setClassLoader whenever a class has
     * to be loaded.
     */
    private final IAgent fAgent;

    public NWS71Formatter(IAgent agent)
    {
        fAgent = agent;
    }

    /**
     * Delegates to WSMUtils.setClassLoader with the given loader and agent; the returned loader,
     * which may be null, is the one getClassFromInvocationObjectLoader loads from.
     */
    public ClassLoader setClassLoader(ClassLoader cl,IAgent agent){
        WSMUtils.getLogger().debug("anameformatter.setClassLoader()");
        return WSMUtils.setClassLoader(cl,agent);
    }
    /**
     * Loads a class by name through a loader derived from the invocation object's own class
     * loader, and caches the Class in the InvocationData under the class name itself so later
     * calls with the same data skip the load. Throws ClassNotFoundException if the loader cannot
     * find the class, and returns null without caching when setClassLoader yields null.
     */
    protected Class getClassFromInvocationObjectLoader(String className, InvocationData data) throws ClassNotFoundException
    {

        // The InvocationData doubles as a cache keyed by the plain class name; the cast expects
        // only a Class to have been stored under that key.
        Class clazz = (Class) data.get(className);

        if (clazz == null)
        {
            String classNameString = data.getInvocationObject().getClass().getName();
            // The loader that defined the invocation object's class is the starting point for the
            // search.
            ClassLoader cl = data.getInvocationObject().getClass().getClassLoader();
            // When the invocation object's class name contains "com.dorratra", the parent of its
            // loader is used instead of that loader itself.
            if (classNameString.indexOf("com.dorratra")>=0){         
                cl = cl.getParent();
            }
            WSMUtils.getLogger().debug("anameformatter.getClassFromInvocationObjectLoader(): "+data.getInvocationObject().getClass().getName());

            ClassLoader classLoader = setClassLoader(cl,getAgent());
            if(classLoader!=null) { 
                clazz = classLoader.loadClass(className);   
                
                // Only a loaded class is cached, so after a null loader the next call tries the
                // whole lookup again.
                data.put(className,clazz);
            }else{
                WSMUtils.getLogger().error("anameformatter, wsdmclassloader is null");
            }       
         }

        return clazz;
    }

    protected IAgent getAgent()
    {
        return fAgent;
    }

    /**
     * Replaces the placeholders in the order namespace, servicename, operationname. Each value is
     * first read from the InvocationData and is looked up afresh only when absent or equal to its
     * unknown marker; it is then made resource-safe and written back, so several format calls
     * sharing one InvocationData resolve each value once. A null name is returned unchanged.
     * Example: "WS|{servicename}|{operationname}" becomes "WS|S|op", where S and op are the
     * resource-safe forms of the looked-up service and operation names.
     */
    public String INameFormatter_format(String name, InvocationData data)
    {
        String namespace = null;
        String operationName = null;

        if (name != null)
        {
            // indexOf from position 0 serves as a plain contains test, so a lookup happens only
            // when the template actually uses the placeholder.
            if (name.indexOf("{namespace}", 0) >= 0)
            {
                namespace = (String) data.get("com.dorratra.powerpack.webservices.trace.NamespaceKey");
                // A cached "UnknownService" counts as unresolved and triggers a fresh reflective
                // lookup.
                if (namespace == null || namespace.equals("UnknownService"))
                {
                    namespace = getNamespace(data);
                    if (namespace == null)
                    {
                        namespace = "UnknownService";
                    }
                }

                namespace = WSMUtils.formatToBeResourceSafe(namespace);

                //store the resolved namespace in the InvocationData object
                data.put("com.dorratra.powerpack.webservices.trace.NamespaceKey", namespace);

                // The value has already been written back under NamespaceKey; the {servicename}
                // step below caches its own value under a separate key.
                name = StringUtils.replace(name, "{namespace}", namespace);
            }

            if (name.indexOf("{servicename}", 0) >= 0)
            {
                namespace = (String) data.get("com.dorratra.powerpack.webservices.trace.ServiceNameKey");
                // The namespace variable is reused to hold the service name; its earlier value has
                // already been substituted into name.
                if (namespace == null || namespace.equals("UnknownService"))
                {
                    namespace = getServiceName(data);
                    if (namespace == null)
                    {
                        namespace = "UnknownService";
                    }
                }
                namespace = WSMUtils.formatToBeResourceSafe(namespace);
                // The value cached here is already resource-safe, so a later call that reads it
                // back passes it through formatToBeResourceSafe once more.
                data.put("com.dorratra.powerpack.webservices.trace.ServiceNameKey", namespace);
                name = StringUtils.replace(name, "{servicename}", namespace);
            }
            
            if (name.indexOf("{operationname}", 0) >= 0)
            {
                operationName = (String) data.get("com.dorratra.powerpack.webservices.trace.OperationNameKey");
                // A cached "UnknownOperationName" is treated like a missing entry and looked up
                // again.
                if (operationName == null || operationName.equals("UnknownOperationName"))
                {
                    // getOperationName turns any failure or empty result into
                    // "UnknownOperationName" itself.
                    operationName = getOperationName(data);
                    if (operationName == null)
                    {
                        operationName = "UnknownOperationName";
                    }
                }
                operationName = WSMUtils.formatToBeResourceSafe(operationName);
                //store the resolved operation name in the InvocationData object
                data.put("com.dorratra.powerpack.webservices.trace.OperationNameKey", operationName);
                name = StringUtils.replace(name, "{operationname}", operationName);
            }
        }

        return name;
    }

    /**
     * Retrieves the binding configuration sub-context of the client configuration context.
     * @throws NoSuchMethodException
     * @throws SecurityException
     * @throws IllegalArgumentException
     * @throws IllegalAccessException
     * @throws InvocationTargetException
     */
    private Object getBindingConfig(InvocationData data) throws NoSuchMethodException, SecurityException, IllegalArgumentException,
            IllegalAccessException, InvocationTargetException
    {

        // get getSubContext(kBindingConfig) 
        Object invObj = data.getInvocationParameterAsObject(0);
        // Reflection exceptions are declared rather than caught here, so getWSDLStyle and
        // queryBindingConfig wrap this call in their own try blocks.
        Method subContextMethod = WSMUtils.getMethodForObject(invObj, "getSubContext", new Class[] {String.class});
        // load the binding config for this operation
        Object configObj = subContextMethod.invoke(invObj, new Object[] {kBindingConfig});

        return configObj;
    }

    /**
     * Retrieves the WSDL operation name 
     */   
    public String getOperationName(InvocationData data) 
    { 
 
        String opName = null;
        // Walks client context, then static context, then interface data, then the operation
        // mapping for the Java operation name, and finally reads its WSDL operation name, each
        // step by reflection on the runtime object.
        Object clientCongurationContextObj = data.getInvocationParameterAsObject(0);
        // Catching Throwable means a missing method, a null intermediate object or a failing call
        // all end in a logged error and the UnknownOperationName fallback.
        try 
        { 
                //Look up the operation by its Java operation name.
                String javaOpName = getJavaOperationName(data); 
 
	              //Get interface data from the client configuration context 
                Method getStaticContextMethod = WSMUtils.getMethodForObject(clientCongurationContextObj, "getStaticContext", null); 
                Object stcCtx = getStaticContextMethod.invoke(clientCongurationContextObj); 
                Method getInterfaceDataMethod = WSMUtils.getMethodForObject(stcCtx, "getInterfaceData", null);      
                Object infData = getInterfaceDataMethod.invoke(stcCtx); 
 
                //Call getOperationByJavaName in Interface data with the Java operation name. 
                Method getOperationByJavaNameMethod = WSMUtils.getMethodForObject(infData, "getOperationByJavaName", new Class[]{String.class}); 
                // If getJavaOperationName failed, the string "UnknownOperationName" is passed here
                // as the Java name.
                Object opMap = getOperationByJavaNameMethod.invoke(infData, javaOpName); 
 
                //Call the method on this object 
                Method getWSDLOperationNameMethod = WSMUtils.getMethodForObject(opMap, "getWSDLOperationName", null); 
                // A result that is not a String raises ClassCastException, which is caught below
                // like any other failure.
                opName = (String)getWSDLOperationNameMethod.invoke(opMap);              
        } 
        catch (Throwable e) 
        {               
                WSMUtils.getLogger().error("NWS6Formatter::getOperationName.Unable to getOperationName:"+e);
        } 
        // Empty results as well as null map to the marker, so callers never receive null.
        return StringUtils.isEmpty(opName)? "UnknownOperationName" : opName;         
    } 

    /**
     * Retrieves the Java operation name from the client configuration context
     */   
    public String getJavaOperationName(InvocationData data) 
    {
        String name = null;
    
        // The same parameter 0 is read here, so this must be the client configuration context for
        // the lookup to succeed.
        Object clientCongurationContextObj = data.getInvocationParameterAsObject(0);        
        try {
              // getOperationName on the context gives the Java-side name, which getOperationName
              // and getNamespace use as the key into the interface data.
              Method getOperationNameMethod = WSMUtils.getMethodForObject(clientCongurationContextObj, "getOperationName", null); 
              name = (String)getOperationNameMethod.invoke(clientCongurationContextObj);               
        } 
        catch (Throwable e)
        { 
            WSMUtils.getLogger().error("NWS71Formatter::getJavaOperationName.Unable to getOperation from client configuration context:"+e);
        }
        // Null, empty or failed lookups all yield "UnknownOperationName".
        return StringUtils.isEmpty(name)? "UnknownOperationName" : name;        
     }
 
    /**
     * This retrieves the service name from the service context of the client configuration context.
     */
    public String getServiceName(InvocationData data)
    {    
      String name = null; 
      Object clientCongurationContextObj = data.getInvocationParameterAsObject(0); 
           
      try 
      { 
            //From the client configuration context, get the service context 
            //and call getServiceName on it. 
            Method getServiceContextMethod = WSMUtils.getMethodForObject(clientCongurationContextObj, "getServiceContext", null); 
            // From the service context the service name object is taken and treated as a qualified
            // name, with its namespace URI and local part read separately.
            Object svcContext =  getServiceContextMethod.invoke(clientCongurationContextObj); 
            Method getServiceNameMethod = WSMUtils.getMethodForObject(svcContext, "getServiceName", null);      
            Object svcQName = getServiceNameMethod.invoke(svcContext);             
 
            Method getNamespaceURIMethod = WSMUtils.getMethodForObject(svcQName, "getNamespaceURI", null);  
            String svcNameSpaceURI = (String) getNamespaceURIMethod.invoke(svcQName);             
 
            Method getLocalPartMethod = WSMUtils.getMethodForObject(svcQName, "getLocalPart", null);  
            // The URI and local part are joined with no separator, e.g. "ns/" and "Svc" give
            // "ns/Svc" before formatURLToBeResourceSafe is applied.
            String svcName = (String) getLocalPartMethod.invoke(svcQName);             
 
            //Generate the servicename in the desired format(URL format) 
            name = WSMUtils.formatURLToBeResourceSafe(svcNameSpaceURI + svcName);             
      } 
      catch (Throwable e) 
      { 
              // The fallback is set here and again through the isEmpty check below, so failures
              // and empty results both give "UnknownService".
              name = "UnknownService"; 
              WSMUtils.getLogger().error("NWS6Formatter.getServiceName().Unable to get Servicename:"+e);
      } 
      return (StringUtils.isEmpty(name)) ? "UnknownService" : name;               
    } 

    /**
     * This retrieves the namespace from the Interface data. 
     */
    public String getNamespace(InvocationData data)
    { 
        
        String namespace =null; 
        Object clientCongurationContextObj = data.getInvocationParameterAsObject(0);     
        // Follows the same chain as getOperationName up to the operation mapping, then reads the
        // mapping's "InputNamespace" property instead of calling a method on it.
        try 
        {               
              //Look up the operation by its Java operation name.
              String javaOpName = getJavaOperationName(data);               
 
              //Get interface data from the client configuration context 
              Method getStaticContextMethod = WSMUtils.getMethodForObject(clientCongurationContextObj, "getStaticContext", null); 
              Object stcCtx = getStaticContextMethod.invoke(clientCongurationContextObj); 
              Method getInterfaceDataMethod = WSMUtils.getMethodForObject(stcCtx, "getInterfaceData", null);      
              Object infData = getInterfaceDataMethod.invoke(stcCtx); 
 
              //Call getOperationByJavaName in Interface data with the Java operation name. 
              Method getOperationByJavaNameMethod = WSMUtils.getMethodForObject(infData, "getOperationByJavaName", new Class[]{String.class}); 
              Object opMap = getOperationByJavaNameMethod.invoke(infData, javaOpName);             
 
              //Call the method on this object to get namespace for this operation 
              Method getPropertyMethod = WSMUtils.getMethodForObject(opMap, "getProperty", new Class[]{String.class}); 
              namespace = (String)getPropertyMethod.invoke(opMap, "InputNamespace");     
              
        } 
        catch (Throwable e) 
        { 
          WSMUtils.getLogger().error("NWS6Formatter::getNamespace.Unable to getNamespace:"+e);              
        }         
        // Null, empty or failed lookups yield "UnknownNamespace".
        return StringUtils.isEmpty(namespace)? "UnknownNamespace" : namespace;               
    } 
 
 
    /**
     * from the webservice binding configuration is retrieved the operation style (RPC or DOCUMENT)
     */
    private String getWSDLStyle(InvocationData data)
    {
        // Reads the style property of the binding config. Only Exception is caught here, unlike
        // the Throwable catches above; on a missing property or a caught failure "document" is
        // returned.
        String style = null;
        try
        { //Get binding config
            Object configObj = getBindingConfig(data); 
            //get style
            Method method = WSMUtils.getMethodForObject(configObj, "getProperty", new Class[]
            { String.class });
            style = (String) method.invoke(configObj, new Object[]
            { kStyle });            
        }catch (Exception e)
        { 
            WSMUtils.getLogger().error("NWS6Formatter::getWSDLStyle.Unable to getWSDLStyle:"+e);
        }
        return (style == null) ? kDocument : style;
    }

    
    /**
     * Reads the operationName or the namespace property from the input sub-context of the binding
     * config, choosing between them by a case-insensitive match on the name argument. Any other
     * name, or a failure before the property call, returns the argument itself: "OperationName"
     * returns the stored operation name, while "style" comes back as "style".
     */
    private String queryBindingConfig(InvocationData data,String name)
    {
        try
        {
            //Get binding config
            Object configObj = getBindingConfig(data);
            //subcontext input for configObj
            Method method = WSMUtils.getMethodForObject(configObj, "getSubContext", new Class[]
            { String.class });
            Object inputObj = method.invoke(configObj, new Object[]
            { kInput });
            //get property for inputObj
            method = WSMUtils.getMethodForObject(inputObj, "getProperty", new Class[]
            { String.class });
            //get operationName or namespace property from inputObj
            if (name != null && name.equalsIgnoreCase(kOperationName))
            {
                name = (String) method.invoke(inputObj, new Object[]
                { kOperationName });
            } else
            {
                if (name != null && name.equalsIgnoreCase(kNamespace))
                {
                    name = (String) method.invoke(inputObj, new Object[]
                    { kNamespace });
                }
            }
        } catch (Exception e)
        {
            WSMUtils.getLogger().error("NWS6Formatter::queryBindingConfig.Unable to queryBindingConfig:"+e);
        }
        return name;
    }

    /**
     * Serializes parameter 0 by calling its writeTo(OutputStream) reflectively into an in-memory
     * buffer, and returns the bytes decoded with the platform default charset, or null if the call
     * fails.
     */
    private String getSOAPRequestMessage(InvocationData data)
    {
        ByteArrayOutputStream soapStream = null;
        String message = null;
        try
        {
            soapStream = new ByteArrayOutputStream();
            Object invObj = data.getInvocationParameterAsObject(0);
            //writeTo SOAPRequestMessage to the soapStream object
            Method method = WSMUtils.getMethodForObject(invObj, kWriteTo, new Class[]
            { OutputStream.class });
            method.invoke(invObj, new Object[]
            { soapStream });

            // ByteArrayOutputStream.toString() decodes with the platform default charset, so
            // non-ASCII content depends on that setting.
            message = soapStream.toString();
        } catch (Exception e)
        {
            WSMUtils.getLogger().error("NWS6Formatter::getSOAPRequestMessage.Unable to getSOAPRequestMessage:"+e);
        } finally
        {
            try {
            // Closing a ByteArrayOutputStream has no effect, so the empty IOException handler only
            // satisfies the checked signature.
            soapStream.close();
            }catch (IOException e){
            };
        }
        return message;
    }
}
