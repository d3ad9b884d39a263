package com.ibm.websphere.personalization.resources.cache;

import com.ibm.websphere.personalization.RequestContext;
import com.ibm.websphere.query.base.ISelectQuery;
import com.ibm.websphere.query.base.Pagination;
import com.ibm.websphere.query.base.Query;
import com.ibm.websphere.query.base.QueryException;

/**
 * Builds the cache key under which the results of a query on a collection are cached: the
 * collection's name, the query's canonical key (QueryCacheKeyCallback), the wanted page and the
 * request's custom cache key (CacheManager.getCustomCacheKey), so that two requests share an
 * entry only if all four are equal. Each free-text part is written with its length first, so
 * no two sets of parts give the same key. For example collection "content", a query on
 * nothing, no page and no custom key give <code>k7[content]q[]g[]u[]</code>.
 */
public class FindByQueryCacheIdGenerator {

	private FindByQueryCacheIdGenerator() {
	}

	/**
	 * Returns the cache key of the query on the collection for this request. A query that is
	 * not a select query is keyed by its predicate.
	 */
	public static String getId(String collectionName, Query query, RequestContext context) throws QueryException {
		QueryCacheKeyCallback callback = new QueryCacheKeyCallback();
		StringBuffer sb = new StringBuffer();
		appendText(sb, "k", collectionName);
		if (query instanceof ISelectQuery) {
			callback.buildSelectQuery((ISelectQuery) query, sb);
		} else if (query != null) {
			sb.append("q[");
			callback.buildPredicate(query, sb);
			sb.append("]");
		}
		sb.append("g[");
		Pagination pagination = query == null ? null : query.getPagination();
		if (pagination != null) {
			sb.append(pagination.getPage()).append(',').append(pagination.getPageSize());
		}
		sb.append("]");
		String custom = CacheManager.getCustomCacheKey(context);
		if (custom != null) {
			appendText(sb, "u", custom);
		} else {
			sb.append("u[]");
		}
		return sb.toString();
	}

	private static void appendText(StringBuffer sb, String marker, String text) {
		String value = String.valueOf(text);
		sb.append(marker).append(value.length()).append('[').append(value).append(']');
	}
}
