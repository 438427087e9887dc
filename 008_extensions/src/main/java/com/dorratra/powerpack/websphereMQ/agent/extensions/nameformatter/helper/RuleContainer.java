/*
 * Holds an ordered list of Glob patterns and tests names against them in insertion order. A name
 * matches as soon as any one pattern accepts it.
 */
package com.dorratra.powerpack.websphereMQ.agent.extensions.nameformatter.helper;

import com.dorratra.util.Glob;

import java.io.UnsupportedEncodingException;
import java.util.LinkedList;
import java.util.ListIterator;

public class RuleContainer
{

	private LinkedList<Glob> patternList;
	
	public RuleContainer()
	{
		patternList = new LinkedList<Glob>();
	}

	public void add(String pattern) throws UnsupportedEncodingException
	{
		Glob rule = new Glob(pattern);
		patternList.add(rule);
	}

	public void clear()
	{
		patternList.clear();
	}

	public int size()
	{
		return patternList.size();
	}

	public boolean matches(String name)
	{
		boolean matches = false;
		if (patternList.size() > 0)
		{
			ListIterator<Glob> iter = patternList.listIterator();
			Glob rule;
			// The loop stops at the first match, so later patterns are not evaluated. An empty
			// list returns false.
			while (iter.hasNext() && (matches == false))
			{
				rule = iter.next();
				matches = rule.matches(name);
			}
		}
		return matches;
	}
	
}
