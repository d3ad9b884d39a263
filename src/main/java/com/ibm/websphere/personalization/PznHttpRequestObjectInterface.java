package com.ibm.websphere.personalization;

import javax.servlet.http.HttpServletRequest;

/**
 * Request data backed by a servlet request.
 */
public interface PznHttpRequestObjectInterface extends PznRequestObjectInterface {

    /** @return the servlet request behind this object. */
    HttpServletRequest getServletRequest();
}
