// Stands in for the GT4 Java WS Core class org.globus.wsrf.encoding.DeserializationException.
package org.globus.wsrf.encoding;

/**
 * Thrown when XML cannot be read as an object of the asked class.
 */
public class DeserializationException extends Exception {

    private static final long serialVersionUID = 1L;

    public DeserializationException(String message) {
        super(message);
    }

    public DeserializationException(String message, Throwable cause) {
        super(message, cause);
    }
}
