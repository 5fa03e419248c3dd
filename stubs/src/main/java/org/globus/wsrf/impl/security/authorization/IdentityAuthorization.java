// Stands in for the GT4 Java WS Core class org.globus.wsrf.impl.security.authorization.IdentityAuthorization.
package org.globus.wsrf.impl.security.authorization;

/**
 * Client authorization: the service runs with the given identity.
 */
public class IdentityAuthorization implements Authorization {

    private String identity;

    public IdentityAuthorization(String identity) {
        this.identity = identity;
    }

    public String toString() {
        return "identity " + identity;
    }
}
