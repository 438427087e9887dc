/* Stand-in for the APM agent's ConnectionException (host class): a message service call failed on the connection. */
package com.dorratra.isengard.messageprimitives;

public class ConnectionException extends Exception
{
}
