package com.dorratra.powerpack.websphereMQ.agent.extensions.tracer.handshake;

import com.dorratra.powerpack.websphereMQ.agent.extensions.MQProperties;
import com.dorratra.powerpack.websphereMQ.agent.extensions.encryption.AgentConfigFactory;
import com.dorratra.powerpack.websphereMQ.agent.extensions.nameformatter.logger.MQPPLog;
import com.dorratra.util.feedback.IModuleFeedbackChannel;

import java.io.File;
import java.util.StringTokenizer;

/**
 * Puts the SSL trust store, key store and key store password from MQProperties into JVM system
 * properties, once per class load.
 */
public final class HandshakeSSL implements HandshakeConstants
{
	private static IModuleFeedbackChannel logger= null;
	private static String trustStore = "";
	private static String keyStore = "";
	private static String keyStorePassword = "";
	private static String encryptedPassword = "";
	private static MQProperties properties = null;
	/**
	 * Not synchronized, so concurrent first calls may each run the load.
	 */
	private static boolean alreadyLoaded;
	
	static {
		logger = MQPPLog.getLogger();
		properties = MQProperties.instance(logger);
		alreadyLoaded = false;
	}
	
	/**
	 * This method loads the keystore and the truststore paths and the decrypted keystore password
	 * into the SSL system properties. It does so only once.
	 * Note that the MQ Agent may already have been started with the parameter
	 * -Djavax.net.debug (in vmparam). Just resetting the property below will not work in that case.
	 */
	public static void loadSSLKeyPath(){
		
		//Don't load the ssl key if they are already loaded.
		if(alreadyLoaded){
			return;
		}
		
		if ( logger.isDebugEnabled() )
		{
			// Enables JSSE handshake tracing only when debug logging is on. If the JVM has already
			// read this property, setting it here may have no effect.
			System.setProperty( "javax.net.debug" , "ssl,handshake" );
		}
		
		
		trustStore = properties.getProperty("truststore.path"); 
		if ( trustStore != null )
		{
			trustStore = replaceBackSlash(trustStore);
	        // If the path to the trustStore file is not correct, then, do not set the system property and continue.
	        File file = new File(trustStore);
	        boolean exists = file.exists();
	        if(!exists) {
	        	logger.warn(handshakeModule,"The trustStore file is missing or the path is incorrect.");
	        } else {
	        	// A missing file only logs a warning; the property is left unset and loading
	        	// carries on.
	        	System.setProperty( "javax.net.ssl.trustStore" , trustStore );
	        }
		}
		
		keyStore = properties.getProperty("keystore.path");
		if ( keyStore != null )
		{
			keyStore = replaceBackSlash(keyStore);
		
	        // If the path to the keyStore file is not correct, then, do not set the system property and continue.
	        File file = new File(keyStore);
	        boolean exists = file.exists();
	        if(!exists) {
	        	logger.warn(handshakeModule,"The keyStore file is missing or the path is incorrect.");
	        } else {
	        	System.setProperty( "javax.net.ssl.keyStore" , String.valueOf(keyStore) );
			
				// The password is read only when the key store file exists.
				encryptedPassword = properties.getProperty("keystore.password");
				
				if(encryptedPassword != null){
					keyStorePassword = getDecryptedString(encryptedPassword);
				} else {
					logger.warn(handshakeModule,"KeyStore password is missing.");
				}
				
				//The password decryption returns null if it fails; a null property value cannot be set.
				if(keyStorePassword != null){
					System.setProperty( "javax.net.ssl.keyStorePassword" , keyStorePassword );
				} else {
					logger.warn(handshakeModule,"KeyStore password is missing.");
				}
	        }
		}
		
		//Now the ssl keys have been loaded. No need to load them again.
		alreadyLoaded = true;
	}

	/**
	 * Returns null when decryption fails, and the caller checks for that before setting the
	 * property.
	 */
	private static String getDecryptedString(String encryptedPassword){
		String plainText = null;
		try{
			plainText = AgentConfigFactory.instance().getDecryptedString(encryptedPassword);
		}catch(Exception e){
			logger.warn(handshakeModule,"Failed to decrypt the password");
			logger.debug(e);
		}
		return plainText;
	}
	
	//Replaces backslashes in a path with the platform file separator.
	private static String replaceBackSlash(String string)
	{
		// Consecutive or leading backslashes produce no empty tokens, so they collapse. For
		// example, "\\a\\\\b" becomes "a/b" on Unix. A leading separator is dropped.
		StringTokenizer st = new StringTokenizer(string,"\\");
		StringBuffer sb = new StringBuffer();
		
		if(st.hasMoreTokens())
		{
			sb.append(st.nextToken());
		}
		while(st.hasMoreTokens())
		{
			sb.append(File.separator).append(st.nextToken());
		}

		return sb.toString();
	}

}
