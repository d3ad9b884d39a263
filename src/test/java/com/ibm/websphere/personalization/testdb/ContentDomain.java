package com.ibm.websphere.personalization.testdb;

import com.ibm.websphere.personalization.RequestContext;
import com.ibm.websphere.personalization.resources.CacheableResourceManager;
import com.ibm.websphere.personalization.resources.Resource;
import com.ibm.websphere.query.base.ILimit;
import com.ibm.websphere.query.base.ISelectQuery;
import com.ibm.websphere.query.base.Pagination;
import com.ibm.websphere.query.base.Query;
import com.ibm.websphere.query.base.QueryException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;

/**
 * The content items of the test database (table CONTENT): a CacheableResourceManager, so a
 * query's whole result is cached once and each page cut from it, and totals are known. The
 * total is the number of items the query matches, its row limit left aside; the results
 * themselves keep to the limit.
 */
public class ContentDomain extends TableDomain implements CacheableResourceManager {

	public ContentDomain() {
		super("CONTENT", "id", "title", "category", "audience", "priority", "price", "published");
	}

	/** The result depends on nothing but the query. */
	public String updateCacheKey(String cacheKey, Query query, RequestContext context) {
		return cacheKey;
	}

	public ResultSet fetchResultSetByQuery(Query query, RequestContext context) throws QueryException {
		ILimit limit = query instanceof ISelectQuery ? ((ISelectQuery) query).getLimit() : null;
		return new Rows(run(query, false), limit == null ? Integer.MAX_VALUE : limit.getLimitValue());
	}

	public long fetchResultSetSizeByQuery(Query query, RequestContext context) throws QueryException {
		return run(query, false).size();
	}

	/** The whole result of one query. */
	static class Rows implements ResultSet {

		private final ArrayList<Resource> rows;
		private final int limit;

		Rows(List<Resource> rows, int limit) {
			this.rows = new ArrayList<Resource>(rows);
			this.limit = limit;
		}

		public long getMaxAvailableResults(RequestContext context) {
			return rows.size();
		}

		public ResultSetInfo filterWithInfo(RequestContext context, final Pagination pagination) {
			final List<Resource> limited = rows.subList(0, Math.min(limit, rows.size()));
			final List<Resource> page = page(limited, pagination);
			return new ResultSetInfo() {
				public Enumeration getResults() {
					return Collections.enumeration(page);
				}

				public boolean getAllItemsRetrieved() {
					return page.size() == limited.size();
				}

				public int getRetrievedItems() {
					return page.size();
				}

				public int getPageRetrieved() {
					return pagination == null ? 0 : pagination.getPage();
				}
			};
		}

		public boolean prepareForCache(RequestContext context) {
			return true;
		}

		public int getCurrentCacheSize() {
			return rows.size();
		}
	}
}
