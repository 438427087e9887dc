package com.dorratra.powerpack.webservices.extension.agent.trace.correlation;

import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.transactiontrace.CorrelationId;
import com.dorratra.powerpack.webservices.KConstants;
import com.dorratra.powerpack.webservices.WSMUtils;
import com.dorratra.util.clock.MasterClock;

import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.namespace.QName;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * This class is to hold the common correlation interception APIs for CXF
 * JAXWS and WS clients
 * 
 */
public class CXFClientCorrelationProxy implements KConstants
	{
      	 /**
	   * Puts the client's Correlation Id into the request context of the CXF client
	   * (HTTP and/or SOAP headers, depending on configuration).
	   * 
	   *  @param data a reference to <code>InvocationData</code> object
	   *  @param isAsync if async call, then values are also put directly into the InvocationData
	   *  and the request context
	   */
		public void populateRequestContext(InvocationData data, boolean isAsync)
		{
			try
			{
				Object objClientProxy = data.getInvocationObject();
				// The proxy's getClient().getRequestContext() map is used rather than a passed
				// message context, so the values reach CXF on every call path.
				Object objClient = WSMUtils.invokeMethodOnObject(objClientProxy, "getClient");

				// we will always use RequestContext object, not passed MessageContext
				Map mapRequestContext = (Map)WSMUtils.invokeMethodOnObject(objClient, "getRequestContext");
				
				// The async flag is stored both in the request context for CXF and in the
				// InvocationData for the matching finish handler.
				mapRequestContext.put("com.dorratra.cxf.jaxws.client.isAsync", isAsync);
				data.put("com.dorratra.cxf.jaxws.client.isAsync", isAsync);
				
				WSMUtils.refreshLogLevels();
				boolean isDebugEnabled = WSMUtils.getLogger().isDebugEnabled();
				String debugPrefix = "[" + Thread.currentThread() + "]CXFClientCorrelationProxy ";
				if (isDebugEnabled) {
					WSMUtils.getLogger().debug(debugPrefix + "mapRequestContext(" + debug_getObjectId(mapRequestContext) + ")=" + mapRequestContext);
				}

				// add Correlation Id to HTTP headers
				boolean isHTTPInsertionEnabled = WSMUtils.correlationHTTPInsertionEnabled();
				addCorrelationInfoToHttpHeaders(mapRequestContext, isHTTPInsertionEnabled);

				//modify SOAP headers:				
				if (WSMUtils.correlationSOAPInsertionEnabled())
					{
					//add new header:
					Class clsDomUtils = invokeClassForName("org.apache.cxf.helpers.DOMUtils", objClientProxy);
					Document document = (Document)WSMUtils.invokeMethodOnClass(clsDomUtils, "createDocument");
					Element elemWSSoapHeader = document.createElementNS("http://www.vendor.example/apm", "WSCorIDSOAPHeader");
					
					// Set Correlation Header
					String corrId = new CorrelationId().getOutgoingCorrelationIdStrippedForHeader();
	               if (isDebugEnabled) {
	                    WSMUtils.getLogger().debug(debugPrefix + "correlationSOAPInsertionEnabled corrId=" + corrId);
	                }
					elemWSSoapHeader.setAttribute("CorID", corrId);

					// The SoapHeader constructor is cached in a static volatile field and looked up
					// again whenever the class resolved for the current caller's class loader
					// differs from the cached one.
					Class clsHeader = invokeClassForName("org.apache.cxf.binding.soap.SoapHeader", objClientProxy);
					Constructor constr = constrSoapHeader;
					if (constr == null || constr.getDeclaringClass() != clsHeader) {
						constr = clsHeader.getDeclaredConstructor(new Class[] {QName.class, Object.class });
						constrSoapHeader = constr;
					}
               Object objWSSoapHeader = constr.newInstance(new Object[] {kCOR_HEADER_QNAME, elemWSSoapHeader });
     
					//Add SOAP Header into list 
					// first get a reference to the header list
					List oldLstHeaders = (List)mapRequestContext.get("org.apache.cxf.headers.Header.list");
					
					int clearOldHeaders = WSMUtils.cxfClearOldHeaders() ;
					List lstHeaders;
					// A cxfClearOldHeaders value of 2 drops every existing header; 1 removes only
					// headers in this namespace; any other value keeps them all.
					if ((oldLstHeaders == null) || (clearOldHeaders == 2))
					   {
                  if (isDebugEnabled) {
                        WSMUtils.getLogger().debug(debugPrefix + "creating new header list");
                  }
						lstHeaders = new ArrayList();
					   }
					else
					   {
						// The old list is copied rather than changed in place, so a list shared
						// with an earlier call is never altered.
						lstHeaders = new ArrayList(oldLstHeaders);

						// Seeking and removing old new WilyCor header from previous call unless explicitly configured not to do so.
						if(clearOldHeaders == 1) {
							for (int i = 0; i < lstHeaders.size(); i++) {
								Object objHeader = lstHeaders.get(i);
								Object currentQName = WSMUtils.invokeMethodOnObject(objHeader, "getName");
								String namespace = (String)WSMUtils.invokeMethodOnObject(currentQName, "getNamespaceURI");
								if (namespace.equals(kCOR_HEADER_QNAME.getNamespaceURI())) {
									if (isDebugEnabled) {
										WSMUtils.getLogger().debug(debugPrefix + "removing old wily header " + i + ": " + objHeader);
									}
									lstHeaders.remove(objHeader);
									// Decrementing i after a removal keeps the next element from
									// being skipped; for example, removing index 2 means the
									// element that moved into slot 2 is checked next.
									i--;
								}
							}
						}
					}
					// Now actually set the new (or new plus old) header list
					lstHeaders.add(objWSSoapHeader);
               if (isDebugEnabled) {
                    WSMUtils.getLogger().debug(debugPrefix + "replacing header list old(" + debug_getObjectId(oldLstHeaders) + ") with new(" + debug_getObjectId(lstHeaders) + ")=" + lstHeaders);
               }
					
					// The new list replaces the old entry, so the header list always ends with the
					// current correlation header.
					mapRequestContext.put("org.apache.cxf.headers.Header.list", lstHeaders); 
				}

				if (isAsync)
				{
					//Store values if async call
					String corId = new CorrelationId().getOutgoingCorrelationIdStrippedForHeader();
               if (isDebugEnabled) {
                    WSMUtils.getLogger().debug(debugPrefix + "isAsync corId=" + corId);
                }
					data.put("com.dorratra.cxf.jaxws.corId", corId);
					mapRequestContext.put("com.dorratra.cxf.jaxws.corId", corId); //Pass to CXF

					// The start time is put in the context so the async completion can measure
					// elapsed time against the MasterClock.
					long startTime = MasterClock.currentTimeMillis();
					mapRequestContext.put("com.dorratra.cxf.jaxws.client.starttime", startTime); //Pass to CXF
				}
			}
			catch (Exception e)
			{
				try
				{
					WSMUtils.handleException(WSMUtils.getAgent(), "CXFClientCorrelationProxy populateRequestContext", e);
				}
				catch (Exception ae)
				{
					WSMUtils.getLogger().info("CXFClientCorrelationProxy handleException failed" + ae);
				}
			}
		}
		

		// Debug helpers
		   private String debug_getObjectId(Object object)
		   {
		      // The identity hash lets debug logs tell apart distinct map or list instances that
		      // have equal contents.
		      return Integer.toHexString(System.identityHashCode(object));
		   }

	   private static volatile Constructor constrSoapHeader = null;
	   private static final QName kCOR_HEADER_QNAME =
	         new QName("http://www.vendor.example/apm", "WSCorIDSOAPHeader");
		
		
		/**
		 * Add correlation info to HTTP headers
		 */
		protected void addCorrelationInfoToHttpHeaders(Map requestContext, boolean isHTTPInsertionEnabled) throws Exception {
			if(isHTTPInsertionEnabled) {
				String corrId = new CorrelationId().getOutgoingCorrelationIdStrippedForHeader();
				WSMUtils.getLogger().debug("CXFClientCorrelationProxy addCorrelationInfoToHttpHeaders correlationHTTPInsertionEnabled corrId="+corrId);
				List<String> lstCorId = new ArrayList<String>();
				lstCorId.add(corrId);

				// If no protocol-header map exists yet, one is created and stored, so CorID is
				// always added.
				Map<String, List<String>> protocolHeaders = (Map)requestContext.get("org.apache.cxf.message.Message.PROTOCOL_HEADERS");
				if(protocolHeaders == null) {
					WSMUtils.getLogger().debug("CXFClientCorrelationProxy.addCorrelationInfoToHttpHeaders: protocolHeaders is null");
					protocolHeaders = new HashMap<String, List<String>>();
					requestContext.put("org.apache.cxf.message.Message.PROTOCOL_HEADERS", protocolHeaders);
				} else {
					List<String> soapAction = protocolHeaders.get("SOAPAction");
					if(soapAction == null || soapAction.isEmpty()) {
						WSMUtils.getLogger().debug("CXFClientCorrelationProxy.addCorrelationInfoToHttpHeaders: SOAPAction not found in PROTOCOL_HEADERS.");
					} else {
						if(WSMUtils.cxfClearSOAPActionHeaderEnabled()) {
							WSMUtils.getLogger().debug("CXFClientCorrelationProxy.addCorrelationInfoToHttpHeaders: remove from PROTOCOL_HEADERS: SOAPAction=" + soapAction);
							// SOAPAction is removed only when it is configured to be and it is
							// present with a value.
							protocolHeaders.remove("SOAPAction");
						} else {
							WSMUtils.getLogger().debug("CXFClientCorrelationProxy.addCorrelationInfoToHttpHeaders: found in PROTOCOL_HEADERS: SOAPAction=" + soapAction);
						}
					}
				}
				// Any existing CorID entry is overwritten with a single-value list.
				protocolHeaders.put("CorID", lstCorId);
			}
		}
		/**
		* Invoke class
		* returning null if class can't be found.
		* No any exception thrown from this method
		* @param className - the name of class to invoke
		* @param instrumentedObj - the instrumented Object, which is used to get context loader when the
		*                          APP thread one failed to find the class
		* @return the class loaded by the desired classloader. Null, if class was not found
		*/
		protected Class<?> invokeClassForName(String className, Object instrumentedObj)
		   {
		   	Class<?> clazz = null;
		   	try
		   	{
		   		try
		   		{
		   			// try to use app thread context loader first
		   			clazz = Class.forName(className, false, Thread.currentThread().getContextClassLoader());
		   		}
		   		catch (ClassNotFoundException ex)
		   		{
		   			// Try to use instrumented object classloader
		   			try
		   			{
		   				// This fallback uses the instrumented object's loader when the thread
		   				// context loader cannot see the CXF classes.
		   				clazz = Class.forName(className, false, instrumentedObj.getClass().getClassLoader());
		   			}
		   			catch (Exception e)
		   			{
		   				WSMUtils.getLogger().error ("Cannot access class: " + className + " for SOAP correlation.");
		   				if (WSMUtils.getLogger().isDebugEnabled())
		   				   WSMUtils.getLogger().debug ("Cannot access class: " + className, e);
		   			}
		   		}
		   	}
		   	catch (Throwable e)
		   	{
		   		// just leave null here
		   	}
		   	// Returns null on failure; callers dereference the result without checking, so a
		   	// missing class turns into an exception in their own catch.
		   	return clazz;
		   }
	

}
