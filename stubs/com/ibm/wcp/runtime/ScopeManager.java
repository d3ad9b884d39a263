/*
 * Stand-in for the portal runtime's scope manager. Outside the portal there
 * is no application scope: the default scope is used.
 */
package com.ibm.wcp.runtime;

import com.ibm.websphere.personalization.RequestContext;

public class ScopeManager {

    private ScopeManager() {
    }

    /** @return null: no portal scope, so the caller uses the default scope. */
    public static String getApplicationScope(RequestContext ctx) {
        return null;
    }
}
