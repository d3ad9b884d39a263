package com.ibm.websphere.query.base;

/**
 * A condition: a left operand, an operator and the right operands the operator takes.
 */
public interface ICondition {

    ILeftOperand getLeftOperand();

    IOperator getOperator();

    IRightOperand[] getRightOperands();

    void buildString(ISelectQueryCallback callback, StringBuffer sb) throws QueryException;
}
