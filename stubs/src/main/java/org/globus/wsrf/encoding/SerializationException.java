// Stands in for the GT4 Java WS Core class org.globus.wsrf.encoding.SerializationException.
package org.globus.wsrf.encoding;

/**
 * Thrown when an object cannot be written as XML.
 */
public class SerializationException extends Exception {

    private static final long serialVersionUID = 1L;

    public SerializationException(String message) {
        super(message);
    }

    public SerializationException(String message, Throwable cause) {
        super(message, cause);
    }
}
