package com.ibm.websphere.query.base;

/**
 * The FROM part of a select query: its table and the tables joined to it.
 */
public interface IFrom {

    ITable getTable();

    /**
     * Returns the joins, in order, or null if there are none.
     */
    IJoin[] getJoins();

    void buildString(ISelectQueryCallback callback, StringBuffer sb) throws QueryException;
}
