/*
 * Exposes the category names held by a bean stored in the session under "categoryBean". init
 * stores the request context. getCategoryNames later fetches the bean and the servlet request
 * through that context and asks the bean for the names, so it depends on init having run first.
 */
package com.ibm.websphere.personalization.applicationObjects;

import com.ibm.websphere.personalization.HttpServletRequestObjectWrapper;
import com.ibm.websphere.personalization.RequestContext;
import com.ibm.websphere.personalization.log.LogFactory;
import com.ibm.websphere.personalization.log.Logger;
import com.ibm.websphere.personalization.service.feedback.beans.ICategory;

import javax.servlet.http.HttpServletRequest;

public class CategoryBeanApplicationObject implements SelfInitializingApplicationObject {

    private static final Logger       log           = LogFactory.getLog(CategoryBeanApplicationObject.class);
    /**
     * Assigned only by init; a null value here makes getCategoryNames throw NullPointerException.
     */
    RequestContext                    persContext;

    public void init(RequestContext persContext) {
        this.persContext = persContext;
    }

    public String[] getCategoryNames() {
        if (log.isEntryExitEnabled())
            log.entering(CategoryBeanApplicationObject.class.getName(), "getCategoryNames");
        // Any session value under "categoryBean" that is not an ICategory makes the cast below
        // throw ClassCastException.
        String[] result = null;

        // Get the bean stored under "categoryBean" from the session
        ICategory catBean = (ICategory) persContext.getSessionAttribute("categoryBean");
        // The context's request object must be an HttpServletRequestObjectWrapper for the cast
        // below to succeed.
        if (catBean != null) {
            // Get HTTP request
            HttpServletRequest request = ((HttpServletRequestObjectWrapper)persContext.getPznRequestObjectInterface())
                                                                                       .getServletRequest();
            if (request != null) {
                result = catBean.getCategoryNames(request);
            }
        } else {
            if (log.isDebugEnabled()) {
                log.debug("getCategoryNames", "Category bean not found on session");
            }
        }
        if (log.isEntryExitEnabled())
            log.exiting(CategoryBeanApplicationObject.class.getName(), "getCategoryNames", result);
        // Null when no bean is in the session or no servlet request is available.
        return result;
    }
}
