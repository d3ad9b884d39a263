/*
 * Reads, writes and removes session attributes by name through the request context, as a Resource.
 * init stores the context through the base class and registers this object as a portlet attribute
 * under its class name. createProfileObject returns a separate preview object for preview use,
 * initialised with the supplied context.
 */
package com.ibm.websphere.personalization.applicationObjects;

import com.ibm.websphere.personalization.RequestContext;
import com.ibm.websphere.personalization.applicationObjects.preview.PreviewSessionAttributeApplicationObject;
import com.ibm.websphere.personalization.log.LogFactory;
import com.ibm.websphere.personalization.log.Logger;
import com.ibm.websphere.personalization.resources.PreviewObjectCreator;
import com.ibm.websphere.personalization.resources.Resource;

/**
 * The Session Attribute Application Object represents the HttpServletSession attributes.
 */
public class SessionAttributeApplicationObject extends DynamicApplicationObject
        implements
            SelfInitializingApplicationObject,
            Resource,
            PreviewObjectCreator {
    private static final Logger log = LogFactory.getLog(SessionAttributeApplicationObject.class);

    /*
     * (non-Javadoc)
     * 
     * @see com.ibm.websphere.personalization.applicationObjects.SelfInitializingApplicationObject#init()
     */
    public void init(RequestContext context) {
        super.init(context);
        // Registered after super.init so the context field is set before other code can reach this
        // object.
        context.setPortletAttribute(this.getClass().getName(), this);
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.ibm.websphere.personalization.resources.Resource#get(java.lang.String)
     */
    public Object get(String name) {
        if (log.isEntryExitEnabled())
            log.entering(SessionAttributeApplicationObject.class.getName(),
                         "get", new Object[]{name});
        Object result = null;

        // A missing attribute and one stored as null both come back as null.
        result = context.getSessionAttribute(name);
        if (result == null) {
            log.debug("get", "Session attribute '" + name + "' not found");
        }
        if (log.isEntryExitEnabled())
            log.exiting(SessionAttributeApplicationObject.class.getName(),
                        "get", result);
        return result;
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.ibm.websphere.personalization.resources.Resource#put(java.lang.String, java.lang.Object)
     */
    public void put(String name, Object value) {
        if (log.isEntryExitEnabled())
            log.entering(SessionAttributeApplicationObject.class.getName(),
                         "put", new Object[]{name, value});
        // The context reports whether setting is supported; that flag is used only in the exit log
        // and is not returned to callers.
        boolean set = context.setSessionAttribute(name, value);
        if (log.isEntryExitEnabled())
            log.exiting(SessionAttributeApplicationObject.class.getName(),
                        "put", "Set supported: " + set);
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.ibm.websphere.personalization.resources.Resource#remove(java.lang.String)
     */
    public void remove(String name) {
        if (log.isEntryExitEnabled())
            log.entering(SessionAttributeApplicationObject.class.getName(),
                         "remove", new Object[]{name});
        // Passed straight to the context; nothing reports whether the attribute existed.
        context.removeSessionAttribute(name);
        if (log.isEntryExitEnabled())
            log.exiting(SessionAttributeApplicationObject.class.getName(),
                        "remove");
    }

		/**
		 * The name argument is not used; each call yields a new preview object initialised with
		 * the given context.
		 */
		public Resource createProfileObject(String name, RequestContext context) {
			PreviewSessionAttributeApplicationObject obj = new PreviewSessionAttributeApplicationObject();
			obj.init(context);
			return obj;
		}

}
