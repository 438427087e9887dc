/* Stand-in for the APM agent's ESEException (host class): a metric name already taken by a metric of another type. */
package com.dorratra.introscope.spec.metric;

public class ESEException extends Exception
{
	public ESEException(String message)
	{
		super(message);
	}
}
