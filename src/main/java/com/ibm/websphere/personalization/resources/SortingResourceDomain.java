package com.ibm.websphere.personalization.resources;

import com.ibm.websphere.query.base.IOrderBy;

/**
 * Implemented by a resource domain that sorts its query results itself. A rule's results
 * from such a domain are not sorted again in memory when the domain supports the order.
 */
public interface SortingResourceDomain {

	/**
	 * Returns true if the domain can sort its results by the given order.
	 */
	boolean orderBySupported(IOrderBy orderBy);
}
