/*
 * Fills the {namespace}, {servicename} and {operationname} placeholders in a trace name from
 * values that concrete subclasses resolve for an invocation. Each resolved value is cached in the
 * InvocationData, so later formatting of the same invocation skips the lookup. Namespace and
 * service name also pass through one WebservicesGroupPropertyHandler shared by every instance. The
 * first constructor to run creates that handler and registers it as a configuration listener.
 * getClassFromInvocationObjectLoader loads a class through the invocation object's class loader
 * and also caches the resulting Class in the InvocationData.
 */
package com.dorratra.powerpack.webservices.extension.agent.trace.nameformatter;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.powerpack.webservices.KConstants;
import com.dorratra.powerpack.webservices.WSMUtils;
import com.dorratra.powerpack.webservices.metricgrouping.WebservicesGroupPropertyHandler;
import com.dorratra.util.StringUtils;

import java.util.concurrent.atomic.AtomicReference;

public abstract class ANameFormatter implements IWSNameFormatter, KConstants
{
   private final IAgent fAgent;
   /**
    * Static, so all formatters share one grouping handler. It stays null until the first
    * constructor runs, and format depends on it being set.
    */
   private static final AtomicReference<WebservicesGroupPropertyHandler> webservicesGroupPropertyHandlerHolder = new AtomicReference<WebservicesGroupPropertyHandler>();

   
   public ANameFormatter(IAgent agent) 
   {
      fAgent = agent; 
      
      // Must complete before any format call, because format reads the shared handler.
      setupWSNamespaceGroupingSettings(fAgent);
    }
   
   public String getServiceName(InvocationData data)
   {
      return "UnknownService";
   }
   
   public ClassLoader setClassLoader(ClassLoader cl, IAgent agent) 
   {
      WSMUtils.getLogger().debug("anameformatter.setClassLoader()");
      return WSMUtils.setClassLoader(cl, agent);
   }
   
   /**
    * Loads only when data holds no Class under className, and stores a loaded class back under
    * that key, so class names share the InvocationData key space with the name keys used in
    * format. ClassNotFoundException from loadClass propagates, and null is returned when
    * setClassLoader yields no loader.
    */
   protected Class getClassFromInvocationObjectLoader(String className, InvocationData data) throws ClassNotFoundException 
   {
      
      Class clazz = (Class) data.get(className);
      
      if (clazz == null) 
      {
         String classNameString = data.getInvocationObject().getClass().getName();
         
         ClassLoader cl = data.getInvocationObject().getClass().getClassLoader();
         
         // When the invocation object's class name contains "com.dorratra", its loader's parent is
         // used instead. A loader with no parent would make the next call fail with null.
         if (classNameString.indexOf("com.dorratra") >= 0) {
            
            cl = cl.getParent();

         }

         WSMUtils.getLogger().debug("anameformatter.getClassFromInvocationObjectLoader(): " + data.getInvocationObject().getClass().getName());        
         
         // Keep track of the instrumented classloader
         ClassLoader classLoader = setClassLoader(cl, getAgent());
                  
         if (classLoader != null) 
         {
             clazz = classLoader.loadClass(className);
             
             data.put(className, clazz);
         }
         else
         {
            WSMUtils.getLogger().error("anameformatter, wsdmclassloader is null");
         }
      }
      return clazz;
   }
   
    protected IAgent getAgent()
    {
      return fAgent;
    }
    
    public String INameFormatter_format(String name, InvocationData data) 
    {
      String namespace = null;
      String operationName = null;
      
      if (name != null) 
      {
         // A cached "UnknownService" counts as unresolved, so a later call asks getNamespace again
         // instead of keeping the placeholder.
         if (name.indexOf("{namespace}", 0) >= 0) 
         {
            namespace = (String) data.get("com.dorratra.powerpack.webservices.trace.NamespaceKey");  
            if (namespace == null || namespace.equals("UnknownService")) 
            {
               namespace = getNamespace(data);
               if (namespace == null) 
               {
                 namespace = "UnknownService";
               }
            }
            namespace = WSMUtils.formatToBeResourceSafe(namespace);
            // The cache holds only the resource-safe value. Grouping normalization is applied
            // afterwards and the normalized form is stored separately under
            // "normalized_namespace".
            data.put("com.dorratra.powerpack.webservices.trace.NamespaceKey", namespace);
            
            namespace = webservicesGroupPropertyHandlerHolder.get().getNormalizedPath(namespace);
            name = StringUtils.replace(name, "{namespace}", namespace);
            data.put("normalized_namespace", namespace);
         }
         // Reuses the namespace variable for the service name, which goes through the same cache,
         // retry and normalize steps under the ServiceNameKey.
         if (name.indexOf("{servicename}", 0) >= 0) 
         {
            namespace = (String) data.get("com.dorratra.powerpack.webservices.trace.ServiceNameKey"); 
            if (namespace == null || namespace.equals("UnknownService")) 
            {
               namespace = getServiceName(data);
               if (namespace == null) 
               {
                  namespace = "UnknownService";
               }
            }
            namespace = WSMUtils.formatToBeResourceSafe(namespace);
            data.put("com.dorratra.powerpack.webservices.trace.ServiceNameKey", namespace);
            
            namespace = webservicesGroupPropertyHandlerHolder.get().getNormalizedPath(namespace);
            name = StringUtils.replace(name, "{servicename}", namespace);
         }
         if (name.indexOf("{operationname}", 0) >= 0)
         {
            // The operation name is made resource safe and cached but not passed through the
            // grouping handler. A cached "UnknownOperationName" is resolved again.
            operationName = (String) data.get("com.dorratra.powerpack.webservices.trace.OperationNameKey"); 
            if (operationName == null || operationName.equals("UnknownOperationName")) 
            {
               operationName = getOperationName(data);
               if (operationName == null) 
               {
                  operationName = "UnknownOperationName";
               }
            }
            operationName = WSMUtils.formatToBeResourceSafe(operationName);
            data.put("com.dorratra.powerpack.webservices.trace.OperationNameKey", operationName);
            name = StringUtils.replace(name, "{operationname}", operationName);
         }
      }
      return name;
   }
   
   /**
    * get() is checked first so no handler is built once one exists. compareAndSet then lets only
    * one thread win, so a single handler is registered even if constructors race, and a losing
    * thread's handler is dropped unregistered.
    */
   private static void setupWSNamespaceGroupingSettings(IAgent agent){
      if(webservicesGroupPropertyHandlerHolder.get()==null){
          if(webservicesGroupPropertyHandlerHolder.compareAndSet(null, new WebservicesGroupPropertyHandler(agent))){
              agent.IAgent_getConfigurationManager().registerListener(webservicesGroupPropertyHandlerHolder.get());
          }
      }
   }   
}
