/*
 * Delegation listener that applies refreshed credentials to a WSRF resource. On each callback it
 * looks up the resource home by JNDI name, finds the resource by key, converts the
 * GlobusCredential into a GSSCredential for initiating and accepting, and sets it on the resource,
 * which must implement ICredentialResource. After a successful update it marks itself initialized
 * and wakes threads waiting on this object.
 */
package org.globus.ogsa.migol.util;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NamingException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.globus.delegation.DelegationListener;
import org.globus.gsi.GlobusCredential;
import org.globus.gsi.X509Credential;
import org.globus.gsi.gssapi.GlobusGSSCredentialImpl;
import org.globus.wsrf.Resource;
import org.globus.wsrf.ResourceException;
import org.globus.wsrf.ResourceHome;
import org.globus.wsrf.ResourceKey;
import org.ietf.jgss.GSSCredential;
import org.ietf.jgss.GSSException;

public class CredentialResourceListener implements DelegationListener {


	private static final long serialVersionUID = 1L;
	static Log logger = 
		LogFactory.getLog(CredentialResourceListener.class.getName());

	/**
	 * Set through setId and returned unchanged by getId.
	 */
	String listenerId;
	ResourceKey key = null;
	String home  = null;
	boolean initialized = false;
	
	public CredentialResourceListener(String home, ResourceKey key){
		this.home = home;
		this.key = key;
	}
	
	/* (non-Javadoc)
	 * @see org.globus.delegation.DelegationListener#setId(java.lang.String)
	 */
	public void setId(String id) {
		listenerId = id;

	}

	/* (non-Javadoc)
	 * @see org.globus.delegation.DelegationListener#getId()
	 */
	public String getId() {
		return listenerId;
	}

	/* (non-Javadoc)
	 * @see org.globus.delegation.DelegationListener#setCredential(org.globus.gsi.GlobusCredential)
	 */
	public void setCredential(GlobusCredential credential)  {
		System.out.println("Refresh callback");
		try {
					logger.debug("Key " + key);
					Context initialContext = new InitialContext();
					// A new InitialContext is created on every callback to look up the home.
					ResourceHome resHome = (ResourceHome) initialContext.lookup(home);
					
					
					Resource resource = resHome.find(key);
					
				// A missing resource throws an unchecked exception that escapes this method, and
				// initialized stays false.
				if (resource == null ) {
					throw new RuntimeException("Resource is null");
				}
					// If the found resource does not implement ICredentialResource, the cast
					// throws ClassCastException.
					GSSCredential gssCred = new GlobusGSSCredentialImpl(new X509Credential(credential.getPrivateKey(), credential.getCertificateChain()),GSSCredential.INITIATE_AND_ACCEPT);
					((ICredentialResource)resource).setCred(gssCred);

				
				setInitialized();
		}
		catch (ResourceException exp) {
			// Resource lookup errors are logged and rethrown unchecked; a GSSException is silently
			// dropped and a NamingException is printed, and in both cases initialized stays unset.
			logger.error(exp);
			throw new RuntimeException("Error retrieving resource: " + exp.getMessage());
		} catch (GSSException e) {
		}catch (NamingException e) {
		    e.printStackTrace();
		}
	}

	/* (non-Javadoc)
	 * @see org.globus.delegation.DelegationListener#credentialDeleted()
	 */
	public void credentialDeleted() {
		System.out.println("Credential delegated notification");

	}
	
	public boolean isInitialized(){
		return initialized;
	}
	/**
	 * Only the first successful refresh sets the flag and calls notifyAll.
	 */
	synchronized void setInitialized(){
		if(!initialized) {
			initialized = true;
			this.notifyAll();
		}
	}

}
