/* Stand-in part of the IBM MQ JMS client (host class): MQ ids as JMS id strings, "ID:" and the id's bytes in hex. */
package com.ibm.msg.client.jms.internal;

final class JmsIds
{
	static String toId(byte[] id)
	{
		StringBuilder text = new StringBuilder("ID:");
		for (byte b : id)
		{
			text.append(String.format("%02x", b & 0xff));
		}
		return text.toString();
	}

	/** "ID:" ids as their bytes; other text as its first 24 bytes. */
	static byte[] toBytes(String id)
	{
		byte[] bytes = new byte[24];
		if (id.startsWith("ID:"))
		{
			for (int i = 0; i < bytes.length && 3 + 2 * i + 2 <= id.length(); i++)
			{
				bytes[i] = (byte) Integer.parseInt(id.substring(3 + 2 * i, 5 + 2 * i), 16);
			}
		}
		else
		{
			byte[] text = id.getBytes();
			System.arraycopy(text, 0, bytes, 0, Math.min(text.length, bytes.length));
		}
		return bytes;
	}

	static boolean isZero(byte[] id)
	{
		for (byte b : id)
		{
			if (b != 0)
			{
				return false;
			}
		}
		return true;
	}
}
