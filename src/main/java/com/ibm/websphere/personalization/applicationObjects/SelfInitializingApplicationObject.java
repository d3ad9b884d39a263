package com.ibm.websphere.personalization.applicationObjects;

import com.ibm.websphere.personalization.RequestContext;

/**
 * An application object that the runtime creates on demand (it needs a
 * public no-argument constructor) and initializes with the request context.
 */
public interface SelfInitializingApplicationObject {

    /**
     * @param context the context of the current request.
     */
    void init(RequestContext context);
}
