// Stands in for the GT4 Java WS Core class org.globus.wsrf.security.SecurityException.
package org.globus.wsrf.security;

/**
 * Thrown when a subject or credential of the container cannot be had.
 */
public class SecurityException extends Exception {

    private static final long serialVersionUID = 1L;
}
