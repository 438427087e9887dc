/* Stand-in for the APM agent's GUIDGenerator (host class): hands out globally unique keys. */
package com.dorratra.introscope.spec.server.transactiontrace;

import java.util.UUID;

public class GUIDGenerator
{
	private static final GUIDGenerator sInstance = new GUIDGenerator();

	public static GUIDGenerator getInstance()
	{
		return sInstance;
	}

	public String generateKey()
	{
		return UUID.randomUUID().toString();
	}
}
