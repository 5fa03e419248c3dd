// Stands in for the GT4 Java WS Core class org.globus.wsrf.config.ConfigException.
package org.globus.wsrf.config;

/**
 * Thrown when a configuration cannot be read or is incomplete.
 */
public class ConfigException extends Exception {

    private static final long serialVersionUID = 1L;

    public ConfigException(String message) {
        super(message);
    }
}
