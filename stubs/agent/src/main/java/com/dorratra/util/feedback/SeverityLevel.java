package com.dorratra.util.feedback;

/* Stand-in for the APM agent's SeverityLevel (host class): a named log level. */
public class SeverityLevel
{
	private final String fName;

	public SeverityLevel(String name)
	{
		fName = name;
	}

	public String toString()
	{
		return fName;
	}
}
