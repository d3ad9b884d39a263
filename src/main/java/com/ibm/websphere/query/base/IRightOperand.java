package com.ibm.websphere.query.base;

/**
 * A right side of a condition: a value, or a predicate for the conditions that compare with
 * the result of another rule.
 */
public interface IRightOperand {

    void buildString(ISelectQueryCallback callback, StringBuffer sb) throws QueryException;
}
