package com.ibm.websphere.query.base;

/**
 * The ordering of a select query: its expressions in priority order.
 */
public interface IOrderBy {

    IOrderByExpression[] getOrderByExpressions();

    void buildString(ISelectQueryCallback callback, StringBuffer sb) throws QueryException;
}
