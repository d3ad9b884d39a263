package com.ibm.websphere.query.base;

/**
 * A query: the predicate that the wanted objects must satisfy. The predicate is a
 * PredicateBase, so a single Condition can stand for the whole predicate.
 */
public interface IQuery {

    /**
     * Returns the predicate of this query, or null if every object matches.
     */
    PredicateBase getPredicate();
}
