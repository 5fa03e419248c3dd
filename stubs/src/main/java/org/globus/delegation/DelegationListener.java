// Stands in for the GT4 delegation service interface org.globus.delegation.DelegationListener.
package org.globus.delegation;

import org.globus.gsi.GlobusCredential;

/**
 * Is told the credential held by a delegation resource, and when it is gone.
 */
public interface DelegationListener {

    /**
     * @param id the id the delegation resource gave this listener
     */
    public void setId(String id);

    public String getId();

    /**
     * Receives the delegated credential.
     */
    public void setCredential(GlobusCredential credential) throws DelegationException;

    /**
     * The delegated credential was destroyed.
     */
    public void credentialDeleted();
}
