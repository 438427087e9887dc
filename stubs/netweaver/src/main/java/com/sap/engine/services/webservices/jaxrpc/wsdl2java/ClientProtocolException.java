/* Stand-in for NetWeaver's ClientProtocolException (host class). */
package com.sap.engine.services.webservices.jaxrpc.wsdl2java;

public class ClientProtocolException extends Exception {
}
