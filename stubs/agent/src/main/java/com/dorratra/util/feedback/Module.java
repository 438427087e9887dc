/* Stand-in for the APM agent's feedback Module (host class): the name a log line is filed under. */
package com.dorratra.util.feedback;

public class Module
{
	private final String fName;

	public Module(String name)
	{
		fName = name;
	}

	public String getName()
	{
		return fName;
	}

	public String toString()
	{
		return fName;
	}
}
