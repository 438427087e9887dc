/*
 * Holds shared constants for the MQ agent extensions: property and file names, log level labels,
 * SSL property keys, and a static table that the class initializer fills with MQ cipher spec names
 * and their JSSE cipher suite names. MQProperties reads the agent profile system property and the
 * properties file name from here.
 */
package com.dorratra.powerpack.websphereMQ.agent.extensions;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

public class MQConstants {

	public static final String PROPERTIES = "Properties";
	public static final String PROPERTIES_FILE = "MQAgent.properties";
    public static final String LOG_INFO = "INFO";
    public static final String LOG_DEBUG = "DEBUG";
    public static final String LOG_ERROR = "ERROR";
	
	/**
	 * Raw, mutable map filled once when the class loads; since values repeat (for example
	 * DES_SHA_EXPORT and TLS_RSA_WITH_DES_CBC_SHA), a reverse lookup from suite to spec is not
	 * unique.
	 */
	public static Map cipherMap = new HashMap();
	
	//Maps MQ cipher spec names to the JSSE cipher suite names.
	static {
		cipherMap.put("NULL_MD5","SSL_RSA_WITH_NULL_MD5");
		cipherMap.put("NULL_SHA","SSL_RSA_WITH_NULL_SHA");
		
		cipherMap.put("RC4_MD5_EXPORT","SSL_RSA_EXPORT_WITH_RC4_40_MD5");
		cipherMap.put("RC4_MD5_US","SSL_RSA_WITH_RC4_128_MD5");
		cipherMap.put("RC4_SHA_US","SSL_RSA_WITH_RC4_128_SHA");
		cipherMap.put("RC2_MD5_EXPORT","SSL_RSA_EXPORT_WITH_RC2_CBC_40_MD5");
		cipherMap.put("DES_SHA_EXPORT","SSL_RSA_WITH_DES_CBC_SHA");

		cipherMap.put("RC4_56_SHA_EXPORT1024","SSL_RSA_EXPORT1024_WITH_RC4_56_SHA");
		cipherMap.put("DES_SHA_EXPORT1024","SSL_RSA_EXPORT1024_WITH_DES_CBC_SHA");
		cipherMap.put("TRIPLE_DES_SHA_US","SSL_RSA_WITH_3DES_EDE_CBC_SHA");
		// A TLS_-prefixed spec name maps to the SSL_-prefixed form of the suite name.
		cipherMap.put("TLS_RSA_WITH_AES_128_CBC_SHA","SSL_RSA_WITH_AES_128_CBC_SHA");
		cipherMap.put("TLS_RSA_WITH_AES_256_CBC_SHA","SSL_RSA_WITH_AES_256_CBC_SHA");
        cipherMap.put("TLS_RSA_WITH_DES_CBC_SHA","SSL_RSA_WITH_DES_CBC_SHA");
		cipherMap.put("TLS_RSA_WITH_3DES_EDE_CBC_SHA","SSL_RSA_WITH_3DES_EDE_CBC_SHA");
		cipherMap.put("FIPS_WITH_DES_CBC_SHA","SSL_RSA_FIPS_WITH_DES_CBC_SHA");
		cipherMap.put("FIPS_WITH_3DES_EDE_CBC_SHA","SSL_RSA_FIPS_WITH_3DES_EDE_CBC_SHA");
		//FIPS Export suites are not included.
	}
	
	public static final int UNSET_CHAR_SET = -1;
	/**
	 * Takes the platform's value at run time: "\" on Windows, "/" elsewhere.
	 */
	public static final String FILE_SAPARATOR = File.separator;

	//SSL Related properties names.
	public static final String TRUSTSTORE = "truststore.path";
	public static final String KEYSTORE = "keystore.path";
	public static final String KEYSTORE_PASSWORD = "keystore.password";

	/**
	 * These are the standard JSSE system property keys, the counterparts of the agent's own keys
	 * above.
	 */
	public static final String javax_net_ssl_trustStore = "javax.net.ssl.trustStore";
	public static final String javax_net_ssl_keyStore = "javax.net.ssl.keyStore";
	public static final String javax_net_ssl_keyStorePassword = "javax.net.ssl.keyStorePassword"; 

	public static final String SYSTEM_PROPERTY_MQAGENTPROFILE = "com.dorratra.mqpp.mqagentProfile";
	
	public static final String COR_ID_FOR_SOAP_INVOCATION = "CorIDForSOAPInvocation";
	/**
	 * The start string omits the closing '>', so it also matches an opening tag that carries
	 * attributes.
	 */
	public static final String SOAP_COR_ID_XML_STARTSTRING = "<"+COR_ID_FOR_SOAP_INVOCATION;
	public static final String SOAP_COR_ID_XML_ENDSTRING = "</"+COR_ID_FOR_SOAP_INVOCATION + ">";

	/**enables inserting the header info in the message.**/
	public static final String PROPERTY_MQHEADER_INSERTION_ENABLED = "mq.headerinsertion.enabled";

	/**enables reading the header info from the message.**/
	public static final String PROPERTY_MQHEADER_READ_ENABLED = "mq.headerread.enabled";
	
}
