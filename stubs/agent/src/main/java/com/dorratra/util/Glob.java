/* Stand-in for the APM agent's Glob (host class): a file-name style pattern, '*' any text and '?' one character. */
package com.dorratra.util;

import java.util.regex.Pattern;

public class Glob
{
	private final Pattern fPattern;

	public Glob(String pattern)
	{
		StringBuilder regex = new StringBuilder();
		for (char c : pattern.toCharArray())
		{
			if (c == '*')
			{
				regex.append(".*");
			}
			else if (c == '?')
			{
				regex.append('.');
			}
			else
			{
				regex.append(Pattern.quote(String.valueOf(c)));
			}
		}
		fPattern = Pattern.compile(regex.toString());
	}

	public boolean matches(String text)
	{
		return fPattern.matcher(text).matches();
	}
}
