// Stands in for the GT4 Java WS Core class org.globus.wsrf.ResourceException.
package org.globus.wsrf;

/**
 * Thrown when a resource cannot be found or read.
 */
public class ResourceException extends Exception {

    private static final long serialVersionUID = 1L;

    public ResourceException(String message) {
        super(message);
    }

    public ResourceException(String message, Throwable cause) {
        super(message, cause);
    }
}
