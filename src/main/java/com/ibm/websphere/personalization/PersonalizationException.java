/*
 * Defines the checked exception of the personalization runtime; each constructor hands its message
 * and, where given, its cause to Exception, so getMessage and getCause return what the caller
 * supplied.
 */
package com.ibm.websphere.personalization;

/**
 * The checked exception of the personalization runtime.  It carries an
 * optional cause.
 */
public class PersonalizationException extends Exception {

    public PersonalizationException(String message) {
        super(message);
    }

    public PersonalizationException(int code, String message) {
        super(message);
    }

    public PersonalizationException(String message, String[] args) {
        super(message);
    }

    public PersonalizationException(String message, String[] args, Throwable cause) {
        super(message, cause);
    }

    public PersonalizationException(int code, String message, String[] args) {
        super(message);
    }

    public PersonalizationException(String message, Throwable cause) {
        super(message, cause);
    }

    /**
     * With only a cause, Exception takes the cause's toString as the message, so getMessage is
     * null only when the cause is null.
     */
    public PersonalizationException(Throwable cause) {
        super(cause);
    }
}
