/*
 * Abstract base that keeps the GSSCredential a WSRF resource uses. When initialize gets a
 * delegation endpoint, it registers a CredentialResourceListener that later finds this resource
 * through its home and key and pushes refreshed credentials in through setCred. Without a
 * delegation endpoint, it replaces the given credential with one taken from the caller's JAAS
 * subject in the current resource context. The listener id obtained at registration is kept for
 * later use.
 */
package org.globus.ogsa.migol.util;

import javax.security.auth.Subject;

import org.apache.axis.MessageContext;
import org.apache.axis.message.addressing.EndpointReferenceType;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.globus.delegation.DelegationException;
import org.globus.delegation.DelegationUtil;
import org.globus.gsi.gssapi.JaasGssUtil;
import org.globus.wsrf.ResourceContext;
import org.globus.wsrf.ResourceKey;
import org.ietf.jgss.GSSCredential;

public abstract class CredentialResource implements ICredentialResource {

	private static Log logger = LogFactory.getLog("org.globus.ogsa.migol.util.CredentialResource");

	private GSSCredential cred;

	private EndpointReferenceType delegationEpr;

	private CredentialResourceListener listener;

	private String credentialListenerId;		


	/**
	 * The passed credential is stored first and stays in place unless the no-delegation branch
	 * finds a caller credential.
	 */
	public void initialize(ResourceKey key, GSSCredential cred,
			EndpointReferenceType delegationEpr, String homeLoc) throws Exception {

		this.cred = cred;
		this.delegationEpr = delegationEpr;

		if (this.delegationEpr != null) {
			// register a listener that receives refreshed credentials
			try {

				String homeLocation = null;
				// With no home location, a JNDI name is built from the current Axis message
				// context's target service, so this path needs a current request; service "Foo"
				// gives "java:comp/env//services/Foo/home".
				if (homeLoc == null) {
					MessageContext msgCtx = MessageContext.getCurrentContext();
					String service = msgCtx.getTargetService();
					homeLocation = "java:comp/env//services/" + service + "/home";

				}
				else {
					homeLocation = homeLoc;
				}
				// The listener holds the home name and key so a refresh callback can locate this
				// resource again.
				listener = new CredentialResourceListener(homeLocation,
						key);
				DelegationUtil.registerDelegationListener(delegationEpr,
						listener);
				// Read after registration so it reflects whatever id was set on the listener
				// during registration.
				this.credentialListenerId = this.listener.getId();
			} catch (DelegationException e) {
				// Registration failure is only logged at debug level, leaving the passed
				// credential in place and the listener id unset.
				logger
				.debug("Error initializing Delegation Service: " + e.getMessage());
			}
		} else {
			// no delegation: fall back to the caller's credential
			try {
				ResourceContext ctx = ResourceContext.getResourceContext();
				// Any exception while reading the caller subject or its credential is swallowed,
				// so the credential passed in remains.
				Subject sub = (Subject) ctx.getProperty("callerSubject");
				this.cred = JaasGssUtil.getCredential(sub);
			} catch (Exception e) {
			}
		}
	}

	/**
	 * @return Returns the cred.
	 */
	public GSSCredential getCred() {
		return this.cred;
	}

	/**
	 * @param cred
	 *            The cred to set.
	 */
	public void setCred(GSSCredential cred) {
		// Called by the listener whenever the delegated credential is refreshed.
		logger.info("set credential called");
		this.cred = cred;
	}

	/**
	 * @return Returns the delegationEpr.
	 */
	public EndpointReferenceType getDelegationEpr() {
		return this.delegationEpr;
	}

	/**
	 * @param delegationEpr
	 *            The delegationEpr to set.
	 */
	public void setDelegationEpr(EndpointReferenceType delegationEpr) {
		this.delegationEpr = delegationEpr;
	}

	/**
	 * @return Returns the credentialListenerId.
	 */
	public String getCredentialListenerId() {
		return this.credentialListenerId;
	}

	/**
	 * @param credentialListenerId
	 *            The credentialListenerId to set.
	 */
	public void setCredentialListenerId(String credentialListenerId) {
		this.credentialListenerId = credentialListenerId;
	}
}
