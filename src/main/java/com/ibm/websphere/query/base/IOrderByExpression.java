package com.ibm.websphere.query.base;

/**
 * One ordering expression: the element to order by and the direction operator, "ASC" or
 * "DES" (descending).
 */
public interface IOrderByExpression {

    IOperator getOperator();

    ILeftOperand getOrderByElement();

    void buildString(ISelectQueryCallback callback, StringBuffer sb) throws QueryException;
}
