package com.ibm.websphere.query.base;

/**
 * The left side of a condition: an attribute, a function, an arithmetic expression or a value.
 */
public interface ILeftOperand {

    /**
     * Returns the java.sql.Types code of this operand.
     */
    int getDataType();

    void buildString(ISelectQueryCallback callback, StringBuffer sb) throws QueryException;
}
