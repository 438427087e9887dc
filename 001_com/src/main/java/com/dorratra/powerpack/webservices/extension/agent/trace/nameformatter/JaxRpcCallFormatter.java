/*
 * Resolves namespace, service name and operation name for ANameFormatter by calling methods
 * reflectively on the invocation object, which is expected to expose getOperationName and
 * getTargetEndpointAddress. Each resolver catches every Throwable and reports it through
 * WSMUtils.handleError. Each then returns a placeholder in place of a null or empty result.
 */
package com.dorratra.powerpack.webservices.extension.agent.trace.nameformatter;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.powerpack.webservices.WSMUtils;

public class JaxRpcCallFormatter extends ANameFormatter
{
   public JaxRpcCallFormatter(IAgent agent) 
   {
      super(agent);
   }
   
   public String getNamespace(InvocationData data) 
   {
      String namespaceURI = null;
       
      Object call = null;
      try 
      {
         call = data.getInvocationObject();
         //Get the namespace of the qname of the operation
         try 
         { 
            // A NullPointerException anywhere in this block, such as from a null endpoint address,
            // clears the namespace so the method returns "UnknownService". Other errors reach the
            // outer catch.
            Object operation = WSMUtils.invokeMethodOnObject(call, "getOperationName");
            if (operation != null) 
            {
               namespaceURI = (String)WSMUtils.invokeMethodOnObject(operation, "getNamespaceURI");
            }
           
            //If the namespace is not resolved, then provide namespace as BaseURL of the port
            if ( (namespaceURI == null) || ( namespaceURI.trim().length() == 0 ) ) 
            {
               namespaceURI = (String)WSMUtils.invokeMethodOnObject(call, "getTargetEndpointAddress");
               int end = namespaceURI.indexOf("/", namespaceURI.indexOf("//") + 2);
               if (end >= 0)
               {
                  namespaceURI = namespaceURI.substring(0, end); 
               }
            }    
            
            namespaceURI = WSMUtils.formatURLToBeResourceSafe(namespaceURI);          
         }
         catch(NullPointerException np) { namespaceURI = null; } //namespace will be reset
      }
      catch(Throwable bomb) 
      {
         String message = Thread.currentThread() + " Caught unexpected exception while resolving web service operation namespace URI from "
            + (call != null ? call.getClass() : null) + " " + bomb;
         WSMUtils.handleError(getAgent(), message, bomb);
      }
      
      return (namespaceURI != null) && !namespaceURI.equals("") ? namespaceURI : "UnknownService";
   }
   
   public String getServiceName(InvocationData data) 
   {
      String serviceName = null;
      Object call = null;
      try 
      {
         call = data.getInvocationObject();
         // The service name is the full endpoint address made safe for resource names. It differs
         // from the namespace fallback, which keeps only the part up to the first path '/'.
         serviceName = (String)WSMUtils.invokeMethodOnObject(call, "getTargetEndpointAddress");
         serviceName = WSMUtils.formatURLToBeResourceSafe(serviceName);
      }
      catch(Throwable bomb) 
      {
        String message = Thread.currentThread() + " Caught unexpected exception while resolving ServiceName "
            + (call != null ? call.getClass() : null) + " " + bomb;
        WSMUtils.handleError(getAgent(), message, bomb);
      }
      return (serviceName != null) && !serviceName.equals("") ? serviceName : "UnknownService";
   }
   
   /**
    * Final, so subclasses cannot change how the operation is found: it is the local part of the
    * object returned by getOperationName. A null data or invocation object yields
    * "UnknownOperationName" without reporting an error.
    */
   public final String getOperationName(InvocationData data) 
   {
      String operationName = null;
      try 
      {
         if (data != null) 
         {
            Object invocationObject = data.getInvocationObject();
            if( invocationObject != null )
            {
               Object operation = WSMUtils.invokeMethodOnObject(invocationObject, "getOperationName");
               if (operation != null) 
               {
                  operationName = (String)WSMUtils.invokeMethodOnObject(operation, "getLocalPart");
               }
            }
         }
      }
      catch (Throwable bomb) 
      {
         WSMUtils.handleError(getAgent(), "WebServices_Error_Determining_Operation_Name", bomb);
      }
      return (operationName != null) && !operationName.equals("") ? operationName : "UnknownOperationName";
   }
}
