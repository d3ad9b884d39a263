package com.ibm.websphere.query.base;

/**
 * An argument of a function.
 */
public interface IFunctionElement {

    void buildString(ISelectQueryCallback callback, StringBuffer sb) throws QueryException;
}
