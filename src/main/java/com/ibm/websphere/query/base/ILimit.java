package com.ibm.websphere.query.base;

/**
 * The most rows a select query returns.
 */
public interface ILimit {

    int getLimitValue();

    void buildString(ISelectQueryCallback callback, StringBuffer sb) throws QueryException;
}
