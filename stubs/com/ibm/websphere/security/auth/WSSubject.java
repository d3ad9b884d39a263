/*
 * Stand-in for the application server's access to the security subjects of
 * the current thread. Without application server security there is no
 * run-as subject and no caller subject.
 */
package com.ibm.websphere.security.auth;

import com.ibm.websphere.security.WSSecurityException;

import javax.security.auth.Subject;

public class WSSubject {

    private WSSubject() {
    }

    /** @return null: no run-as subject without application server security. */
    public static Subject getRunAsSubject() throws WSSecurityException {
        return null;
    }

    /** @return null: no caller subject without application server security. */
    public static Subject getCallerSubject() throws WSSecurityException {
        return null;
    }
}
