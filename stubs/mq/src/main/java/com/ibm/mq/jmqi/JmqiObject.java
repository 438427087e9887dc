/* Stand-in for the IBM MQ client's JmqiObject (host class): present in MQ 7 and later clients. */
package com.ibm.mq.jmqi;

public class JmqiObject
{
}
