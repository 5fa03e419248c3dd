// Stands in for the GT4 Java WS Core class org.globus.wsrf.impl.security.descriptor.ClientSecurityDescriptor.
package org.globus.wsrf.impl.security.descriptor;

import org.globus.wsrf.impl.security.authorization.Authorization;
import org.ietf.jgss.GSSCredential;

/**
 * The security settings of a client call: transport protection, how the
 * service is authorized and the credential to call with. Nothing here
 * secures calls: the settings are only kept.
 */
public class ClientSecurityDescriptor {

    private Integer gsiTransport;

    private Authorization authz;

    private GSSCredential credential;

    public void setGSITransport(Integer gsiTransport) {
        this.gsiTransport = gsiTransport;
    }

    public void setAuthz(Authorization authz) {
        this.authz = authz;
    }

    public void setGSSCredential(GSSCredential credential) {
        this.credential = credential;
    }
}
