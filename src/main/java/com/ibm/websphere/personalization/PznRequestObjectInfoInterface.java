package com.ibm.websphere.personalization;

/**
 * A request object that can describe its request and session for tracing.
 */
public interface PznRequestObjectInfoInterface {

    /** @return a description of the request, such as its parameters. */
    String getRequestInfo();

    /** @return a description of the session, such as its attributes. */
    String getSessionInfo();
}
