/*
 * Keeps one shared encryption helper for the process, created on first use. Every call goes
 * straight to the single CommonEncryptionProvider that the constructor builds.
 */
package com.dorratra.powerpack.websphereMQ.agent.extensions.encryption;

public class AgentConfigFactory {
	/**
	 * The field is volatile, so the unlocked first check in instance() sees either null or a fully
	 * constructed object.
	 */
	private static volatile AgentConfigFactory factory = null;
	private CommonEncryptionProvider encryptionProvider = null;
	
	private AgentConfigFactory() {
		this.encryptionProvider = new CommonEncryptionProvider();
	}
	
	public static AgentConfigFactory instance() {
		if (AgentConfigFactory.factory == null) {
			synchronized (AgentConfigFactory.class) {		
				// A second check under the class lock means two threads that both passed the first
				// check cannot each build an instance.
				if (AgentConfigFactory.factory == null) {
					AgentConfigFactory.factory = new AgentConfigFactory();
				}
			}
		}
		
		return AgentConfigFactory.factory;
	}
	
	public String getDecryptedString(String encryptedString) throws Exception {
		return this.encryptionProvider.decrypt(encryptedString);
	}
	
	public String getEncryptedString(String plainText) throws Exception {
		return this.encryptionProvider.encrypt(plainText);
	}
}
