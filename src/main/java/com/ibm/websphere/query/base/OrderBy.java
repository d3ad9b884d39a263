package com.ibm.websphere.query.base;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * The ordering of a select query: expressions in priority order.
 */
public class OrderBy implements IOrderBy, Serializable {

    private static final long serialVersionUID = 1L;

    private final List orderByExpressions = new ArrayList();

    public OrderBy() {
    }

    /**
     * Replaces the expressions with a copy of those given, so later additions leave the
     * caller's array as it is.
     */
    public void setOrderByExpressions(IOrderByExpression[] expressions) {
        orderByExpressions.clear();
        if (expressions != null) {
            for (int i = 0; i < expressions.length; i++) {
                addOrderByExpression(expressions[i]);
            }
        }
    }

    /**
     * Replaces the expressions with the one given.
     */
    public void setOrderByExpression(IOrderByExpression expression) {
        orderByExpressions.clear();
        addOrderByExpression(expression);
    }

    /**
     * Appends an expression of lower priority; a null expression is not added.
     */
    public void addOrderByExpression(IOrderByExpression expression) {
        if (expression != null) {
            orderByExpressions.add(expression);
        }
    }

    public IOrderByExpression[] getOrderByExpressions() {
        return (IOrderByExpression[]) orderByExpressions.toArray(new IOrderByExpression[orderByExpressions.size()]);
    }

    public void buildString(ISelectQueryCallback callback, StringBuffer sb) throws QueryException {
        callback.buildOrderBy(this, sb);
    }

    public String toString() {
        return "OrderBy" + orderByExpressions;
    }
}
