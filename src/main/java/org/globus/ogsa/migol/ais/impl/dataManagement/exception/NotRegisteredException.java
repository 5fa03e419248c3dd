/*
 * AISException subtype whose three constructors pass an optional message and cause straight to the
 * superclass.
 */
package org.globus.ogsa.migol.ais.impl.dataManagement.exception;

import org.globus.ogsa.migol.ais.exception.AISException;

public class NotRegisteredException extends AISException {
    public NotRegisteredException() {
    }

    public NotRegisteredException(String message) {
        super(message);
    }

    public NotRegisteredException(String message, Exception e) {
        super(message, e);
    }

}
