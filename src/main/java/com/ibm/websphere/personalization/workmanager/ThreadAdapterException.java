package com.ibm.websphere.personalization.workmanager;

/**
 * A background thread could not be had or started.
 */
public class ThreadAdapterException extends Exception {

    public ThreadAdapterException(String message) {
        super(message);
    }

    public ThreadAdapterException(String message, Throwable cause) {
        super(message, cause);
    }
}
