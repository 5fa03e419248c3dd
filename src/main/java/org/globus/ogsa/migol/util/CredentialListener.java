/*
 * Stores a delegated GlobusCredential and marks itself initialized, waking any threads waiting on
 * this object, and converts the stored credential into a GSSCredential usable for both initiating
 * and accepting.
 */
package org.globus.ogsa.migol.util;

import org.globus.delegation.DelegationException;
import org.globus.delegation.DelegationListener;
import org.globus.gsi.GlobusCredential;
import org.globus.gsi.X509Credential;
import org.globus.gsi.gssapi.GlobusGSSCredentialImpl;
import org.ietf.jgss.GSSCredential;
import org.ietf.jgss.GSSException;

/**
 * Receives a delegated credential and exposes it as a GSSCredential.
 */

public class CredentialListener implements DelegationListener {

	private static final long serialVersionUID = 1L;

	GlobusCredential cred = null;

	boolean initialized = false;

	public void credentialDeleted() { }

	/**
	 * No id is kept: getId always returns null and setId ignores its argument.
	 */
	public String getId() { return null; }
	public void setCredential(GlobusCredential credential) throws DelegationException{ 
		cred = credential;
		// Only the first delivery flips the flag and calls notifyAll, so waiters wake once.
		setInitialized();
	}
	public void setId(String listenerId) { }
		
	/**
	 * Must follow setCredential, since a null cred makes the key lookup throw
	 * NullPointerException; a GSSException is printed and yields null.
	 */
	public GSSCredential getCredential () {
		GSSCredential gssCred = null;
		try {
			gssCred = new GlobusGSSCredentialImpl(new X509Credential(this.cred.getPrivateKey(), this.cred.getCertificateChain()),GSSCredential.INITIATE_AND_ACCEPT);
		} catch (GSSException e) {
			e.printStackTrace();
		}
		
		return gssCred;
	}
	
	public boolean isInitialized(){
		return initialized;
	}
	synchronized void setInitialized(){
		if(!initialized) {
			initialized = true;
			this.notifyAll();
		}
	}
}
