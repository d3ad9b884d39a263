/*
 * Exposes portlet settings by name as a Resource. init stores the context and registers this
 * object as a request attribute under its class name. get returns the context's portlet setting
 * for the name, or null if there is none. Writes and removals fall through to the base class's
 * no-op versions.
 */
package com.ibm.websphere.personalization.applicationObjects;

import com.ibm.websphere.personalization.RequestContext;
import com.ibm.websphere.personalization.log.LogFactory;
import com.ibm.websphere.personalization.log.Logger;
import com.ibm.websphere.personalization.resources.Resource;

public class PortletAttributeApplicationObject extends
        DynamicApplicationObject implements SelfInitializingApplicationObject,
        Resource {
    private static final Logger log = LogFactory
            .getLog(PortletAttributeApplicationObject.class);

    public void init(RequestContext context) {
        super.init(context);
        // Registered after super.init so the context is in place before the object can be found.
        context.setRequestAttribute(this.getClass().getName(), this);
    }

    public Object get(String propertyName) {
        if (log.isEntryExitEnabled())
            log.entering(PortletAttributeApplicationObject.class.getName(),
                    "get", new Object[] { propertyName });
        
        Object result = null;
        result = context.getPortletSetting(propertyName);
        // A missing setting is only logged at debug level; callers receive null.
        if (result == null && log.isDebugEnabled()) {
            log.debug("get", "Portlet attribute '" + propertyName + "' not found");
        }
        
        if (log.isEntryExitEnabled())
            log.exiting(PortletAttributeApplicationObject.class.getName(),
                    "get", result);
        return result;
    }

}
