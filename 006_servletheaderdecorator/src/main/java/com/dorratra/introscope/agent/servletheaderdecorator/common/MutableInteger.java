package com.dorratra.introscope.agent.servletheaderdecorator.common;

/**
 * An int that can be changed in place, so a per-thread counter kept in a ThreadLocal or a map is
 * counted up and down without being replaced.
 */
public class MutableInteger
{
    private int m_iValue;

    public MutableInteger()
    {
        this(0);
    }

    public MutableInteger(int value)
    {
        m_iValue = value;
    }

    /**
     * Neither inc nor dec checks bounds; the value wraps at the int limits.
     */
    public void inc()
    {
        m_iValue++;
    }

    public void dec()
    {
        m_iValue--;
    }

    public int getValue()
    {
        return m_iValue;
    }
}
