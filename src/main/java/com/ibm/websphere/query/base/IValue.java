package com.ibm.websphere.query.base;

/**
 * A literal value, held as text together with the java.sql.Types code that says how to read it.
 */
public interface IValue extends IRightOperand, ILeftOperand, IFunctionElement {

    String getValueString();

    int getDataType();

    void buildString(ISelectQueryCallback callback, StringBuffer sb) throws QueryException;
}
