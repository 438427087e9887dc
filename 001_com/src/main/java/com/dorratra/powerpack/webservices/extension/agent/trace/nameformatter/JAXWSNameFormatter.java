/*
 * Fills {namespace}, {servicename} and {operationname} in a trace name from three protected
 * getters. By default the getters return placeholder strings held in fields, so subclasses supply
 * real values by overriding the getters or setting the fields. Unlike ANameFormatter, it reads
 * nothing from the InvocationData, writes nothing to it and applies no grouping normalization.
 */
package com.dorratra.powerpack.webservices.extension.agent.trace.nameformatter;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.trace.INameFormatter;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.powerpack.webservices.KConstants;
import com.dorratra.powerpack.webservices.WSMUtils;
import com.dorratra.util.StringUtils;
import com.dorratra.util.feedback.IModuleFeedbackChannel;

public class JAXWSNameFormatter implements INameFormatter, KConstants
{
   protected final IAgent fAgent;
   /**
    * Defaults returned by the getters; protected so subclasses can replace them.
    */
   protected String operationName = "UnknownOperationName";
   protected String serviceName = "UnknownService";
   protected String namespace = "UnknownNamespace";
   protected IModuleFeedbackChannel logger;

   protected IAgent getAgent() 
   {
      return fAgent;
   }
   public JAXWSNameFormatter(IAgent agent) 
   {
      fAgent = agent;
      logger = fAgent.IAgent_getModuleFeedback();
   }
   
   protected String getOperationName(InvocationData data)
   {
      return operationName;
   }
   
   protected String getServiceName(InvocationData data)
   {
      return serviceName;
   }
   
   protected String getNamespace(InvocationData data)
   {
      return namespace;
   }

   public String INameFormatter_format(String name, InvocationData data) 
   {
      // These start as placeholders so the debug line reports them for any token absent from the
      // name.
      String currNamespace = "UnknownNamespace";    
      String currServiceName = "UnknownService";
      String currOperationName = "UnknownOperationName";
      
      if (name != null) 
      {
         if (name.indexOf("{namespace}", 0) >= 0) 
         {
            currNamespace = getNamespace(data);
            // A null namespace falls back to the service name rather than straight to a
            // placeholder.
            if (currNamespace == null) {
              currNamespace = getServiceName(data);  
            }
            currNamespace = WSMUtils.formatToBeResourceSafe(currNamespace);
            name = StringUtils.replace(name, "{namespace}", currNamespace);
         }
         if (name.indexOf("{servicename}", 0) >= 0) 
         {
            currServiceName = getServiceName(data);
            if (currServiceName == null) 
            {
              currServiceName = "UnknownService";
            }
            currServiceName = WSMUtils.formatToBeResourceSafe(currServiceName);
            name = StringUtils.replace(name, "{servicename}", currServiceName);
         }
         if (name.indexOf("{operationname}", 0) >= 0) 
         {
            currOperationName = getOperationName(data);
            if (currOperationName == null) 
            {
              currOperationName = "UnknownOperationName";
            }
            currOperationName = WSMUtils.formatToBeResourceSafe(currOperationName);
            name = StringUtils.replace(name, "{operationname}", currOperationName);
         }
         
         // The check avoids building the log string when debug output is off.
         if (logger.isDebugEnabled())
         {
           logger.debug("[JAXWSNameFormatter] namespace=" + currNamespace + 
                                               " operationName=" + currOperationName +
                                               " serviceName=" + currServiceName          
            );           
         }             
         
      }
      return name;
   }
}
