package com.ibm.websphere.query.base;

/**
 * An arithmetic expression: its elements joined by one operation ("+", "-", "*" or "/").
 */
public interface IArithmeticCondition extends ILeftOperand, IFunctionElement {

    /**
     * Returns the operation, or null if none was given.
     */
    String getArithmeticOperation();

    ILeftOperand[] getArithmeticConditionElements();
}
