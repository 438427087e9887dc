/* Stand-in for the APM agent's BeanActivationException (host class): a bean could not be activated. */
package com.dorratra.isengard.container;

public class BeanActivationException extends Exception
{
    public BeanActivationException(String message, Throwable cause)
    {
        super(message, cause);
    }
}
