package com.dorratra.introscope.spec.metric;

/* Stand-in for the APM agent's ESEException (host class): a metric name already taken by a metric of another type. */
public class ESEException extends Exception
{
	public ESEException(String message)
	{
		super(message);
	}
}
