/*
 * Reads named values from the current request, checking request attributes first and then request
 * parameters, and writes or removes request attributes. init stores the context through the base
 * class and registers this object as a portlet attribute keyed by its class name.
 * createProfileObject supplies a separate preview object, initialised with the given context.
 */
package com.ibm.websphere.personalization.applicationObjects;

import com.ibm.websphere.personalization.RequestContext;
import com.ibm.websphere.personalization.applicationObjects.preview.PreviewRequestApplicationObject;
import com.ibm.websphere.personalization.log.LogFactory;
import com.ibm.websphere.personalization.log.Logger;
import com.ibm.websphere.personalization.resources.PreviewObjectCreator;
import com.ibm.websphere.personalization.resources.Resource;

/**
 * The Request Application Object represents the HttpRequest attributes and parameters.
 */
public class RequestApplicationObject extends DynamicApplicationObject
        implements
            SelfInitializingApplicationObject,
            Resource,
            PreviewObjectCreator {
    private static final Logger log = LogFactory.getLog(RequestApplicationObject.class);
    
    /*
     * (non-Javadoc)
     * 
     * @see com.ibm.websphere.personalization.applicationObjects.SelfInitializingApplicationObject#init()
     */
    public void init(RequestContext context) {
        super.init(context);
        // Published as a portlet attribute, whereas the date and count objects publish themselves
        // as request attributes.
        context.setPortletAttribute(this.getClass().getName(), this);
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.ibm.websphere.personalization.resources.Resource#get(java.lang.String)
     */
    public Object get(String name) {
        if (log.isEntryExitEnabled())
            log.entering(RequestApplicationObject.class.getName(), "get",
                         new Object[]{name});
        // Attribute first, then parameter: when both share a name the attribute wins, so a value
        // stored by put hides a parameter of that name.
        Object result = null;

        //
        // If an attribute of the request object has been set externally
        // (e.g., for portlet applications), look for attribute first
        //
        result = context.getRequestAttribute(name);
        if (result == null) {
            //
            // Not an attribute; check for HTTP request parameter
            //
            result = context.getRequestParameter(name);
        }
        // Null here means neither source had the name; the message includes the context's request
        // info.
        if (result == null) {
            log.debug("get", "Attribute '" + name + "' not found in "
                    + context.getRequestInfo());
        }
        if (log.isEntryExitEnabled())
            log.exiting(RequestApplicationObject.class.getName(), "get", result);
        return result;
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.ibm.websphere.personalization.resources.Resource#put(java.lang.String, java.lang.Object)
     */
    public void put(String name, Object value) {
        if (log.isEntryExitEnabled())
            log.entering(RequestApplicationObject.class.getName(), "put",
                         new Object[]{name, value});
        // Written as a request attribute, the first source get consults.
        context.setRequestAttribute(name, value);
        if (log.isEntryExitEnabled())
            log.exiting(RequestApplicationObject.class.getName(), "put");
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.ibm.websphere.personalization.resources.Resource#remove(java.lang.String)
     */
    public void remove(String name) {
        if (log.isEntryExitEnabled())
            log.entering(RequestApplicationObject.class.getName(), "remove",
                         new Object[]{name});
        // Removes only the attribute; a request parameter of the same name stays visible to get.
        context.removeRequestAttribute(name);
        if (log.isEntryExitEnabled())
            log.exiting(RequestApplicationObject.class.getName(), "remove", "");
    }

		/**
		 * The name argument is not used; every call creates and initialises a new preview object
		 * with the given context.
		 */
		public Resource createProfileObject(String name, RequestContext context) {
			PreviewRequestApplicationObject obj = new PreviewRequestApplicationObject();
			obj.init(context);
			return obj;
		}
}
