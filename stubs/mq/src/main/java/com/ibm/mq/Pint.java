/* Stand-in for the IBM MQ client's Pint (host class): an int passed by reference, e.g. the last reason code. */
package com.ibm.mq;

public class Pint
{
	public int x;
}
