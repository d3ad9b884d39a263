/*
 * Base for application objects that act as Resources over a request context. init stores the
 * context in a package-visible field that subclasses read. getId and keys return null, and put and
 * remove do nothing, unless a subclass overrides them.
 */
package com.ibm.websphere.personalization.applicationObjects;

import com.ibm.websphere.personalization.RequestContext;
import com.ibm.websphere.personalization.log.LogFactory;
import com.ibm.websphere.personalization.log.Logger;
import com.ibm.websphere.personalization.resources.Resource;

import java.util.Enumeration;

public abstract class DynamicApplicationObject implements
        SelfInitializingApplicationObject, Resource {

    private static final Logger log = LogFactory
            .getLog(DynamicApplicationObject.class);

    /**
     * Shared with subclasses; stays null until init runs.
     */
    RequestContext context;

    public void init(RequestContext context) {
        this.context = context;
    }

    public String getId() {
        return null;
    }

    public Enumeration keys() {
        return null;
    }

    public void put(String name, Object value) {
    }

    public void remove(String name) {
    }

}
