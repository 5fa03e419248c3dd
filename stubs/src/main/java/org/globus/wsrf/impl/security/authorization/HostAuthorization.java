// Stands in for the GT4 Java WS Core class org.globus.wsrf.impl.security.authorization.HostAuthorization.
package org.globus.wsrf.impl.security.authorization;

/**
 * Client authorization: the service runs with a credential of its host.
 */
public class HostAuthorization implements Authorization {

    private static final HostAuthorization INSTANCE = new HostAuthorization();

    public static HostAuthorization getInstance() {
        return INSTANCE;
    }

    public String toString() {
        return "host";
    }
}
