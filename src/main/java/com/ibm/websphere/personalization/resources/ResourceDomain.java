package com.ibm.websphere.personalization.resources;

import java.util.Enumeration;

/**
 * Version 1 resource domain: finds the resources of a collection without any context.
 * It has no query support; the ResourceDomainWrapper answers queries to it with an empty
 * result.
 */
public interface ResourceDomain {

	/**
	 * Returns the resource with the given id, or null if there is none.
	 */
	Resource findById(String id);

	/**
	 * Returns the resources whose property has the given value.
	 */
	Enumeration findResourcesByProperty(String property, String value);
}
