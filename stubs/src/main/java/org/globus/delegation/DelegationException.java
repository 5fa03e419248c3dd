// Stands in for the GT4 delegation service class org.globus.delegation.DelegationException.
package org.globus.delegation;

/**
 * Thrown when a credential cannot be delegated or a delegated credential
 * cannot be found.
 */
public class DelegationException extends Exception {

    private static final long serialVersionUID = 1L;

    public DelegationException(String message) {
        super(message);
    }

    public DelegationException(String message, Throwable cause) {
        super(message, cause);
    }
}
