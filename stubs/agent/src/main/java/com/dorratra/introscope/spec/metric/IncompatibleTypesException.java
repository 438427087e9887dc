/* Stand-in for the APM agent's IncompatibleTypesException (host class): a value of another type than the metric's. */
package com.dorratra.introscope.spec.metric;

public class IncompatibleTypesException extends Exception
{
}
