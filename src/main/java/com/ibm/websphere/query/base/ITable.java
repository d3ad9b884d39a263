package com.ibm.websphere.query.base;

/**
 * A table of the store, by name.
 */
public interface ITable {

    String getName();

    void buildString(ISelectQueryCallback callback, StringBuffer sb) throws QueryException;
}
