package com.ibm.websphere.query.base;

import java.io.Serializable;

/**
 * The common supertype of a Predicate and a Condition: anything that can stand as (part of)
 * the predicate of a query.
 */
public abstract class PredicateBase implements Serializable {

    private static final long serialVersionUID = 1L;

    public abstract void buildString(ISelectQueryCallback callback, StringBuffer sb) throws QueryException;
}
