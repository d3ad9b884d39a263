/*
 * Stand-in for the application server's security helper. This runtime runs
 * without application server security: both checks answer that security is off.
 */
package com.ibm.websphere.security;

public class WSSecurityHelper {

    private WSSecurityHelper() {
    }

    /** @return false: no global security outside the application server. */
    public static boolean isGlobalSecurityEnabled() {
        return false;
    }

    /** @return false: no server security outside the application server. */
    public static boolean isServerSecurityEnabled() {
        return false;
    }
}
