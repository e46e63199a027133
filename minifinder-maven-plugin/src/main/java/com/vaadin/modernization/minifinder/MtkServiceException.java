/*
 * Checked exception that carries a message and, through the second constructor, the failure that
 * caused it.
 */
package com.vaadin.modernization.minifinder;

public class MtkServiceException extends Exception {

    public MtkServiceException(String message) {
        super(message);
    }

    public MtkServiceException(String message, Throwable cause) {
        super(message, cause);
    }
}
