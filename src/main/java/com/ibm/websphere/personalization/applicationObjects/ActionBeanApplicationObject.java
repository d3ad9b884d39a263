/*
 * Exposes the action names held by a bean stored in the user's session under "actionBean". init
 * stores the request context. getActionNames later uses that context to fetch the bean and the
 * servlet request, then asks the bean for the names. init must run before getActionNames, because
 * the context field is null until then.
 */
package com.ibm.websphere.personalization.applicationObjects;

import com.ibm.websphere.personalization.HttpServletRequestObjectWrapper;
import com.ibm.websphere.personalization.RequestContext;
import com.ibm.websphere.personalization.log.LogFactory;
import com.ibm.websphere.personalization.log.Logger;
import com.ibm.websphere.personalization.service.feedback.beans.IAction;

import javax.servlet.http.HttpServletRequest;

public class ActionBeanApplicationObject implements SelfInitializingApplicationObject {

    private static final Logger        log                          = LogFactory
                                                                         .getLog(ActionBeanApplicationObject.class);

    /**
     * Set by init and read on every getActionNames call; stays null until init has run.
     */
    RequestContext                     persContext;

    public void init(RequestContext persContext) {
        this.persContext = persContext;
    }

    public String[] getActionNames() {
        if (log.isEntryExitEnabled())
            log.entering(ActionBeanApplicationObject.class.getName(), "getActionNames");
        // A session attribute under "actionBean" that is not an IAction makes the cast below throw
        // ClassCastException.
        String[] result = null;

        // Get the action bean from the session
        IAction actionBean = (IAction) persContext.getSessionAttribute("actionBean");
        // Expects the context's request object to be an HttpServletRequestObjectWrapper; any other
        // type fails the cast.
        if (actionBean != null) {
            // Get HTTP request
            HttpServletRequest request = ((HttpServletRequestObjectWrapper)persContext.getPznRequestObjectInterface())
                                                                                       .getServletRequest();
            if (request != null) {
                result = actionBean.getActionNames(request);
            }
        } else {
            if (log.isDebugEnabled()) {
                log.debug("getActionNames", "Action bean not found on session");
            }
        }
        if (log.isEntryExitEnabled())
            log.exiting(ActionBeanApplicationObject.class.getName(), "getActionNames", result);
        // Null when the bean is missing or no servlet request is available, so callers must treat
        // null as "no names".
        return result;
    }

}
