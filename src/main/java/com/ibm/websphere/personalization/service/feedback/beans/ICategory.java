package com.ibm.websphere.personalization.service.feedback.beans;

import javax.servlet.http.HttpServletRequest;

/**
 * The session bean (session attribute "categoryBean") that knows the
 * content categories a user visited.
 */
public interface ICategory {

    /**
     * @param request the servlet request.
     * @return the names of the categories the user visited.
     */
    String[] getCategoryNames(HttpServletRequest request);

    /**
     * @param request the servlet request.
     * @param categoryName a category.
     * @return how often the user visited the category.
     */
    int getCategoryCount(HttpServletRequest request, String categoryName);
}
