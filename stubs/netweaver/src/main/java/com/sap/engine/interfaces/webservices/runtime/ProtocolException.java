/* Stand-in for NetWeaver's ProtocolException (host class). */
package com.sap.engine.interfaces.webservices.runtime;

public class ProtocolException extends Exception {
}
