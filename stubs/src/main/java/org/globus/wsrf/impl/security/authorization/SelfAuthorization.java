// Stands in for the GT4 Java WS Core class org.globus.wsrf.impl.security.authorization.SelfAuthorization.
package org.globus.wsrf.impl.security.authorization;

/**
 * Client authorization: the service runs with the client's own identity.
 */
public class SelfAuthorization implements Authorization {

    private static final SelfAuthorization INSTANCE = new SelfAuthorization();

    public static SelfAuthorization getInstance() {
        return INSTANCE;
    }

    public String toString() {
        return "self";
    }
}
