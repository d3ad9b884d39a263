package com.ibm.websphere.personalization.resources;

import com.ibm.websphere.query.base.Query;
import com.ibm.websphere.query.base.QueryException;

import java.util.Enumeration;

/**
 * Version 2 resource domain: each call receives the session's ResourceContext, which may
 * be null.
 */
public interface ResourceDomain2 {

	/**
	 * Returns the resource with the given id, or null if there is none.
	 */
	Resource findById(String id, ResourceContext context);

	/**
	 * Returns the resources whose property has the given value.
	 */
	Enumeration findResourcesByProperty(String property, String value, ResourceContext context);

	/**
	 * Returns the resources that match the query.
	 */
	Enumeration findResourcesByQuery(Query query, ResourceContext context) throws QueryException;
}
