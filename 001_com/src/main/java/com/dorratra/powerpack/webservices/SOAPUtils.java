package com.dorratra.powerpack.webservices;

import java.lang.reflect.InvocationTargetException;
import java.util.Iterator;

/**
 * Every step works by reflection on the given objects, so any of the listed reflection exceptions
 * can come from an accessor that is absent or that throws.
 */
public class SOAPUtils implements KConstants {

    /**
     * Get the SOAPBody from the weblogic rpc invocation (HttpInvocationRequest). 
     * 
     * @param weblogicRPCObject
     * @return SOAPBody of the rpc call.
     */
    public static Object getBody(final Object weblogicRPCObject) 
    throws NoSuchMethodException, SecurityException, IllegalArgumentException, 
    IllegalAccessException, InvocationTargetException 
    {
        // The order is fixed: SOAP part, then envelope, then body. Each call works on the result
        // of the one before.
        final Object msg = WSMUtils.invokeMethodOnObject(weblogicRPCObject, kSOAPPartAccessorMethod);
        final Object soapEnvelope = WSMUtils.invokeMethodOnObject(msg, kEnvelopeAccessorMethod);
        final Object soapBody = WSMUtils.invokeMethodOnObject(soapEnvelope, kBodyAccessorMethod);
        return soapBody;
     }
    
    /**
     * Get the fault string from the weblogic rpc invocation (here the original argument is 
     * the HttpInvocationRequest, not the body)
     * 
     * @param weblogicFaultRequestObject
     * @return the fault string
     */
    public static String getFaultString(final Object weblogicFaultRequestObject) 
    throws NoSuchMethodException, SecurityException, IllegalArgumentException, 
    IllegalAccessException, InvocationTargetException 
    {
        // Expects the request object, not a body, because it calls getBody itself first.
        final Object body = getBody(weblogicFaultRequestObject);
        final Object soapFault = WSMUtils.invokeMethodOnObject(body, kFaultAccessorMethod);
        final String rval = (String) WSMUtils.invokeMethodOnObject(soapFault, kFaultStringAccessorMethod);
        return rval;
    }
    
    /**
     * This method examines the message element that represents the operation by finding the child
     * element of the body which starts with the prefix m or ans1. This points to the SOAP QName
     * rather than the Axis normalized name which can be more ambiguous. We will do this by
     * forcing a namespace local name - which in WebMethods environment is a reasonable equivalent
     * to what we want to do.
     * 
     * @param soapObject
     * @return the message element, or null if none matches
     * @throws NoSuchMethodException
     * @throws SecurityException
     * @throws IllegalArgumentException
     * @throws IllegalAccessException
     * @throws InvocationTargetException
     */
    public static Object getMessageElement(final Object soapObject) 
    throws NoSuchMethodException, SecurityException, IllegalArgumentException, IllegalAccessException, InvocationTargetException  
    {        
        // The argument goes through getBody, so it must offer getSOAPPart, not be the body itself.
        final Object soapBody = getBody(soapObject);
        Object rval = null;
        // The body's child elements are taken as a java.util.Iterator; another return type fails
        // the cast.
        final Iterator iterator = (Iterator) WSMUtils.invokeMethodOnObject(soapBody, kChildElementsAccessorMethod);
        
        // This will pull out to the first match - there should never be a soapbody with 
        // two operation elements
        while ( iterator.hasNext() ) {
            final Object element = iterator.next();                                    
            final Object elementName = WSMUtils.invokeMethodOnObject(element, kElementNameAccessorMethod );
            final String prefix = (String) WSMUtils.invokeMethodOnObject( elementName, kPrefixAccessorMethod );            
            if ( isTarget( prefix ) ) {
                rval = element;
                break;
            }
        }
        
        // Null when no child has a matching prefix, including when the body has no children.
        return rval;
    }
    
    /**
     * Matches ignoring case, so "M" and "ANS1" count. The prefix must not be null.
     */
    private static final boolean isTarget( final String prefix ) {
        return prefix.equalsIgnoreCase( kMPrefix ) 
        || prefix.equalsIgnoreCase( kAns1Prefix );
    }
    
    /**
     * Get the message held by the given message context.
     * 
     * @param messageContext
     * @return the message of the context
     * @throws NoSuchMethodException
     * @throws SecurityException
     * @throws IllegalArgumentException
     * @throws IllegalAccessException
     * @throws InvocationTargetException
     */
    public static Object getMessage(final Object messageContext) 
    throws NoSuchMethodException, SecurityException, IllegalArgumentException, 
    IllegalAccessException, InvocationTargetException 
    {
        // A single reflective call to getMessage on the context.
        return WSMUtils.invokeMethodOnObject(messageContext, kMessageAccessorMethod);
    }
    
}
