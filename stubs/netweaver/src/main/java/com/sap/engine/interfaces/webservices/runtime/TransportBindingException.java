/* Stand-in for NetWeaver's TransportBindingException (host class). */
package com.sap.engine.interfaces.webservices.runtime;

public class TransportBindingException extends Exception {
}
