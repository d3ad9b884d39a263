/*
 * Names a table of the store; rendering it hands the table to the callback's buildTable, which
 * decides how the name is written.
 */
package com.ibm.websphere.query.base;

import java.io.Serializable;

/**
 * A table of the store, by name.
 */
public class Table implements ITable, Serializable {

    private static final long serialVersionUID = 1L;

    private final String name;

    public Table(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public void buildString(ISelectQueryCallback callback, StringBuffer sb) throws QueryException {
        callback.buildTable(this, sb);
    }
}
