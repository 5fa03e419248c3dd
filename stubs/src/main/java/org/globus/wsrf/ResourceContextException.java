// Stands in for the GT4 Java WS Core class org.globus.wsrf.ResourceContextException.
package org.globus.wsrf;

/**
 * Thrown when no resource context exists for the current call.
 */
public class ResourceContextException extends ResourceException {

    private static final long serialVersionUID = 1L;

    public ResourceContextException(String message) {
        super(message);
    }
}
