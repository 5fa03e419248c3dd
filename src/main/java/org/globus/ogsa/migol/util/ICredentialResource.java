/*
 * Lets an implementing resource be handed a GSS credential through one setter.
 */
package org.globus.ogsa.migol.util;

import org.ietf.jgss.GSSCredential;

public interface ICredentialResource {
    public void setCred(GSSCredential cred);
}
