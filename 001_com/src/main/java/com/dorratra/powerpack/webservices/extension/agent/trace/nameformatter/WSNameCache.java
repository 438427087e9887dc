package com.dorratra.powerpack.webservices.extension.agent.trace.nameformatter;

/**
 * Holds the operation name and namespace URI of the web service request being handled on the
 * current thread. The SOAP handlers set them; the name cache formatters read them by reflection
 * later on the same request.
 */
public final class WSNameCache
{
    /**
     * Per thread, so concurrent requests never see each other's names. Nothing here clears a
     * value; each request overwrites it, and a reader sees the last value set on this thread.
     */
    private static final ThreadLocal<String> sOperationName = new ThreadLocal<String>();

    private static final ThreadLocal<String> sNamespaceURI = new ThreadLocal<String>();

    private WSNameCache()
    {
    }

    public static String getOperationName()
    {
        return sOperationName.get();
    }

    public static void setOperationName(String operationName)
    {
        sOperationName.set(operationName);
    }

    public static String getNamespaceURI()
    {
        return sNamespaceURI.get();
    }

    public static void setNamespaceURI(String namespaceURI)
    {
        sNamespaceURI.set(namespaceURI);
    }
}
