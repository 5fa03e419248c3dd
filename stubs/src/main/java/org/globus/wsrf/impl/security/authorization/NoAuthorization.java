// Stands in for the GT4 Java WS Core class org.globus.wsrf.impl.security.authorization.NoAuthorization.
package org.globus.wsrf.impl.security.authorization;

/**
 * Client authorization: any service is accepted.
 */
public class NoAuthorization implements Authorization {

    private static final NoAuthorization INSTANCE = new NoAuthorization();

    public static NoAuthorization getInstance() {
        return INSTANCE;
    }

    public String toString() {
        return "none";
    }
}
