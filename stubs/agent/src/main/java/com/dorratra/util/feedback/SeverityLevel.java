/* Stand-in for the APM agent's SeverityLevel (host class): a named log level. */
package com.dorratra.util.feedback;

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
