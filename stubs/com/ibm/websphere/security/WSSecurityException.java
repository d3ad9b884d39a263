/*
 * Stand-in for the application server's security exception: a checked
 * exception raised when the security context cannot be read.
 */
package com.ibm.websphere.security;

public class WSSecurityException extends Exception {

    public WSSecurityException(String message) {
        super(message);
    }
}
