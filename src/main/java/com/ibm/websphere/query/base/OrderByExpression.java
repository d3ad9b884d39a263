/*
 * Pairs an element to order by with a direction operator, both settable after construction. It
 * renders through the callback's buildOrderByExpression and never reads the direction itself.
 */
package com.ibm.websphere.query.base;

import java.io.Serializable;

/**
 * One ordering expression: an element and its direction, "ASC" or "DES" (descending).
 */
public class OrderByExpression implements IOrderByExpression, Serializable {

    private static final long serialVersionUID = 1L;

    private IOperator operator;
    private ILeftOperand orderByElement;

    public OrderByExpression() {
    }

    /**
     * Neither argument is checked, so a null operator or element is kept as it is.
     */
    public OrderByExpression(IOperator operator, ILeftOperand orderByElement) {
        this.operator = operator;
        this.orderByElement = orderByElement;
    }

    public IOperator getOperator() {
        return operator;
    }

    public void setOperator(IOperator operator) {
        this.operator = operator;
    }

    public ILeftOperand getOrderByElement() {
        return orderByElement;
    }

    public void setOrderByElement(ILeftOperand orderByElement) {
        this.orderByElement = orderByElement;
    }

    public void buildString(ISelectQueryCallback callback, StringBuffer sb) throws QueryException {
        callback.buildOrderByExpression(this, sb);
    }

    /**
     * A null operator prints as "null" instead of throwing, so half-built expressions can still be
     * shown.
     */
    public String toString() {
        return orderByElement + " " + (operator != null ? operator.getName() : null);
    }
}
