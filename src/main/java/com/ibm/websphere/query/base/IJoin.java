package com.ibm.websphere.query.base;

/**
 * An inner join of a table on the equality of two attributes.
 */
public interface IJoin {

    ITable getTable();

    IAttribute getFromAttribute();

    IAttribute getToAttribute();

    void buildString(ISelectQueryCallback callback, StringBuffer sb) throws QueryException;
}
