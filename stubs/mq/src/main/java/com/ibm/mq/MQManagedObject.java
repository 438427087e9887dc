/* Stand-in for the IBM MQ client's MQManagedObject (host class): an opened MQ object with its name and open options. */
package com.ibm.mq;

public class MQManagedObject
{
	public String name = "";
	public int openOptions = 0;
	public boolean isOpen = true;

	/** Fails with reason 2067 (selector error) for a selector the object does not know. */
	public String getAttributeString(int selector, int length) throws MQException
	{
		// Always fails; MQ inquires the attribute.
		throw new MQException(2, 2067, this);
	}

	public int getInt(int selector) throws MQException
	{
		throw new MQException(2, 2067, this);
	}

	public void close() throws MQException
	{
		isOpen = false;
	}
}
