/*
 * Stand-in for the application server's credential type, found among the
 * public credentials of a security subject.
 */
package com.ibm.websphere.security.cred;

import javax.security.auth.login.CredentialExpiredException;

public interface WSCredential {

    /** @return the expiry time of the credential, in milliseconds. */
    long getExpiration() throws CredentialExpiredException;

    /** @return the unique security name of the user. */
    String getUniqueSecurityName() throws CredentialExpiredException;
}
