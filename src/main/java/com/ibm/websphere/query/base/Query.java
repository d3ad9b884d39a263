package com.ibm.websphere.query.base;

import java.io.Serializable;

/**
 * A query: a predicate, and the page of the results that is wanted.
 */
public class Query implements IQuery, Serializable {

    private static final long serialVersionUID = 1L;

    private PredicateBase predicate;
    private Pagination pagination;

    public Query() {
    }

    public PredicateBase getPredicate() {
        return predicate;
    }

    /**
     * Sets the predicate: a Predicate, or a single Condition; null matches every object.
     */
    public void setPredicate(PredicateBase predicate) {
        this.predicate = predicate;
    }

    /**
     * Returns the wanted page, or null for all results.
     */
    public Pagination getPagination() {
        return pagination;
    }

    public void setPagination(Pagination pagination) {
        this.pagination = pagination;
    }
}
