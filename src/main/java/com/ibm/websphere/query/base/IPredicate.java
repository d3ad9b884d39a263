package com.ibm.websphere.query.base;

/**
 * Predicate bases (conditions and nested predicates) joined by one operator, AND or OR.
 */
public interface IPredicate {

    /**
     * Returns the joining operator; it may be null when there is at most one base.
     */
    IOperator getOperator();

    PredicateBase[] getPredicateBases();
}
