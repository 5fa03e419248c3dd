// Stands in for the GT4 Java WS Core class org.globus.wsrf.impl.security.authorization.exceptions.ConfigException.
package org.globus.wsrf.impl.security.authorization.exceptions;

import java.rmi.RemoteException;

/**
 * Thrown when a security configuration cannot be read or is incomplete; a
 * remote exception, as its callers throw it from remote operations.
 */
public class ConfigException extends RemoteException {

    private static final long serialVersionUID = 1L;

    public ConfigException(String message) {
        super(message);
    }
}
