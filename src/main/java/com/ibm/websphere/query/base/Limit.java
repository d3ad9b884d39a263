/*
 * Holds a fixed row count for a select query and hands itself to the callback's buildLimit to be
 * rendered. The count is stored as given, with no range check.
 */
package com.ibm.websphere.query.base;

import java.io.Serializable;

/**
 * The most rows a select query returns.
 */
public class Limit implements ILimit, Serializable {

    private static final long serialVersionUID = 1L;

    private final int limitValue;

    public Limit(int limitValue) {
        this.limitValue = limitValue;
    }

    public int getLimitValue() {
        return limitValue;
    }

    public void buildString(ISelectQueryCallback callback, StringBuffer sb) throws QueryException {
        callback.buildLimit(this, sb);
    }

    public String toString() {
        return "Limit[" + limitValue + "]";
    }
}
