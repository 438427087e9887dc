/* Stand-in for NetWeaver's MessageException (host class). */
package com.sap.engine.interfaces.webservices.runtime;

public class MessageException extends Exception {
}
