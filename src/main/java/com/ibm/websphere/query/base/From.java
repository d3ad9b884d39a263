package com.ibm.websphere.query.base;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * The FROM part of a select query: a table and the tables joined to it, in order.
 */
public class From implements IFrom, Serializable {

    private static final long serialVersionUID = 1L;

    private final ITable table;
    private final List joins = new ArrayList();

    public From(ITable table) {
        this.table = table;
    }

    public ITable getTable() {
        return table;
    }

    public void addJoin(IJoin join) {
        if (join != null) {
            joins.add(join);
        }
    }

    public IJoin[] getJoins() {
        return joins.isEmpty() ? null : (IJoin[]) joins.toArray(new IJoin[joins.size()]);
    }

    public void buildString(ISelectQueryCallback callback, StringBuffer sb) throws QueryException {
        callback.buildFrom(this, sb);
    }
}
