package com.ibm.websphere.query.base;

/**
 * A named attribute (property, column) of the queried objects, optionally of a given table.
 */
public interface IAttribute extends ILeftOperand, IFunctionElement {

    String getName();

    /**
     * Returns the table the attribute belongs to, or null for the query's own table.
     */
    ITable getTable();
}
