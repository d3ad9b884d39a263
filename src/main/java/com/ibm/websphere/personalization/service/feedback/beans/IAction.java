package com.ibm.websphere.personalization.service.feedback.beans;

import javax.servlet.http.HttpServletRequest;

/**
 * The session bean (session attribute "actionBean") that knows the actions
 * a user took.
 */
public interface IAction {

    /**
     * @param request the servlet request.
     * @return the names of the actions the user took.
     */
    String[] getActionNames(HttpServletRequest request);

    /**
     * @param request the servlet request.
     * @param actionName an action.
     * @return how often the user took the action.
     */
    int getActionCount(HttpServletRequest request, String actionName);
}
