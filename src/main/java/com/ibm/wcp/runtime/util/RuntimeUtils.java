package com.ibm.wcp.runtime.util;

import com.ibm.websphere.personalization.PersConfig;
import com.ibm.websphere.personalization.RequestContext;

/**
 * Runtime settings of the rules engine.
 */
public class RuntimeUtils {

    /** The scheme used when the setting is absent: rethrow every rule error. */
    public static final String DEFAULT_EXCEPTION_HANDLING = "rethrow_exception";

    private RuntimeUtils() {
    }

    /**
     * Returns how rule errors are handled, from the setting
     * rulesEngine.exceptionHandling: rethrow_exception, or
     * log{Message|StackTrace|MessageAndStackTrace}_{stderr|stdout} followed by
     * _rethrow to rethrow after logging (without it the error is swallowed).
     * @param ctx the request context; may be null.
     * @return the exception handling scheme.
     */
    public static String getRuntimeExceptionHandlingScheme(RequestContext ctx) {
        return PersConfig.getString(PersConfig.EXCEPTION_HANDLING_KEY, DEFAULT_EXCEPTION_HANDLING);
    }
}
