package com.ibm.websphere.personalization.resources;

import com.ibm.websphere.personalization.RequestContext;
import com.ibm.websphere.query.base.Query;
import com.ibm.websphere.query.base.QueryException;

import java.util.Enumeration;

/**
 * Version 3 resource domain: each call receives the RequestContext of the request it
 * serves. A domain that also implements CacheableResourceManager hands whole result sets to
 * the cache; one that implements NonCachingResourceDomain is never cached.
 */
public interface ResourceDomain3 {

	/**
	 * Returns the resource with the given id, or null if there is none.
	 */
	Resource findById(String id, RequestContext context);

	/**
	 * Returns the resources whose property has the given value.
	 */
	Enumeration findResourcesByProperty(String property, String value, RequestContext context);

	/**
	 * Returns the resources that match the query. A failure of the store is reported as a
	 * QueryException whose cause is the store's exception.
	 */
	Enumeration findResourcesByQuery(Query query, RequestContext context) throws QueryException;
}
