// Stands in for the GT4 Java WS Core interface org.globus.wsrf.impl.security.authorization.Authorization.
package org.globus.wsrf.impl.security.authorization;

/**
 * How a client authorizes the service it calls. Set as the stub property
 * "org.globus.security.authorization"; nothing here checks it.
 */
public interface Authorization {
}
