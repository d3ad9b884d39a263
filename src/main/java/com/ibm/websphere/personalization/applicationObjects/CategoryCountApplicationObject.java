/*
 * Answers count lookups by attribute name from the bean stored in the session under
 * "categoryBean". init keeps the context through the base class and publishes this object as a
 * request attribute named by its class name. get takes the bean and the servlet request from the
 * context and boxes the bean's category count for the given name.
 */
package com.ibm.websphere.personalization.applicationObjects;

import com.ibm.websphere.personalization.HttpServletRequestObjectWrapper;
import com.ibm.websphere.personalization.RequestContext;
import com.ibm.websphere.personalization.log.LogFactory;
import com.ibm.websphere.personalization.log.Logger;
import com.ibm.websphere.personalization.resources.Resource;
import com.ibm.websphere.personalization.service.feedback.beans.ICategory;

import javax.servlet.http.HttpServletRequest;

public class CategoryCountApplicationObject extends DynamicApplicationObject
        implements
            SelfInitializingApplicationObject,
            Resource {
    private static final Logger log = LogFactory.getLog(CategoryCountApplicationObject.class);

    public void init(RequestContext context) {
        super.init(context);
        // Placed after super.init so the context field is already set when other code retrieves
        // this object from the request.
        context.setRequestAttribute(this.getClass().getName(), this);
    }

    public Object get(String attr) {
        if (log.isEntryExitEnabled())
            log.entering(CategoryCountApplicationObject.class.getName(),
                         "get", new Object[]{attr});
        // Stays null unless both the bean and the servlet request are present; neither missing
        // case raises an error.
        Integer result = null;

        // Get the category bean from the session
        ICategory catBean = (ICategory) context
                .getSessionAttribute("categoryBean");
        if (catBean != null) {
            // Get HTTP request
            HttpServletRequest request = ((HttpServletRequestObjectWrapper)context
                    .getPznRequestObjectInterface())
                    .getServletRequest();
            if (request != null) {
                // Boxing lets null mean "no count" while a genuine zero comes back as Integer 0.
                result = new Integer(catBean.getCategoryCount(request, attr));
            } else {
                if (log.isDebugEnabled()) {
                    log
                            .debug(
                                   "get",
                                   "HttpServletRequest not found on requestObjectWrapper.  Cannot get action count without HttpServletRequest.",
                                   new Object[]{attr});
                }
            }
        } else {
            if (log.isDebugEnabled()) {
                log.debug("get", "Action bean not found on session",
                          new Object[]{attr});
            }
        }
        if (log.isEntryExitEnabled())
            log.exiting(CategoryCountApplicationObject.class.getName(), "get",
                        result);
        // Any null returned here has already been logged at debug level, so callers see only null,
        // never an exception.
        return result;
    }
}
