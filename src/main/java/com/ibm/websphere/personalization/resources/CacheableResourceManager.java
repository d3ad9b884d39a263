package com.ibm.websphere.personalization.resources;

import com.ibm.websphere.personalization.RequestContext;
import com.ibm.websphere.query.base.Pagination;
import com.ibm.websphere.query.base.Query;
import com.ibm.websphere.query.base.QueryException;

import java.io.Serializable;
import java.util.Enumeration;

/**
 * Implemented by a ResourceDomain3 whose query results can be kept in the cache as a whole.
 * The ResourceDomainWrapper fetches the complete result set once, caches it, and cuts each
 * requested page from it.
 */
public interface CacheableResourceManager {

	/**
	 * Returns the cache key to use for the query, given the key the wrapper computed; a domain
	 * may add to it whatever else its result depends on. Null means the result is not cached.
	 */
	String updateCacheKey(String cacheKey, Query query, RequestContext context);

	/**
	 * Runs the query without pagination and returns the whole result set.
	 */
	ResultSet fetchResultSetByQuery(Query query, RequestContext context) throws QueryException;

	/**
	 * Returns the number of resources that match the query.
	 */
	long fetchResultSetSizeByQuery(Query query, RequestContext context) throws QueryException;

	/**
	 * The complete result of one query, kept in the cache.
	 */
	interface ResultSet extends Serializable {

		/**
		 * Returns the number of resources in this result set.
		 */
		long getMaxAvailableResults(RequestContext context);

		/**
		 * Returns the page of this result set that the pagination asks for (all of it when the
		 * pagination is null), with the figures of that page.
		 */
		ResultSetInfo filterWithInfo(RequestContext context, Pagination pagination) throws QueryException;

		/**
		 * Makes the result set ready to be stored in the cache; false means it must not be
		 * cached.
		 */
		boolean prepareForCache(RequestContext context);

		/**
		 * Returns the number of resources that caching this result set would hold.
		 */
		int getCurrentCacheSize();
	}

	/**
	 * One page cut from a ResultSet.
	 */
	interface ResultSetInfo {

		/**
		 * Returns the resources of the page.
		 */
		Enumeration getResults();

		/**
		 * Returns true if the page holds every resource of the result set.
		 */
		boolean getAllItemsRetrieved();

		/**
		 * Returns the number of resources in the page.
		 */
		int getRetrievedItems();

		/**
		 * Returns the number of the page retrieved.
		 */
		int getPageRetrieved();
	}
}
