package com.ibm.websphere.personalization.service;

import com.ibm.websphere.personalization.PersonalizationException;

/**
 * A service could not be found, created or used.
 */
public class ServiceException extends PersonalizationException {

    public ServiceException(String message) {
        super(message);
    }

    public ServiceException(String message, Throwable cause) {
        super(message, cause);
    }
}
