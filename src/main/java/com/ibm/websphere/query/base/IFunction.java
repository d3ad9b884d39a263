package com.ibm.websphere.query.base;

/**
 * A call of a function of the store, such as UPPER, with its arguments.
 */
public interface IFunction extends ILeftOperand, IFunctionElement {

    String getName();

    IFunctionElement[] getFunctionElements();
}
