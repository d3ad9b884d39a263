package com.ibm.websphere.personalization.resources;

import com.ibm.websphere.personalization.RequestContext;

/**
 * Implemented by an application object that can create the resource standing for it in
 * preview, where an author sets its values by hand.
 */
public interface PreviewObjectCreator {

	/**
	 * Returns a new resource for the object of the given name, filled from the context.
	 */
	Resource createProfileObject(String name, RequestContext context);
}
