package com.ibm.websphere.query.base;

import java.io.Serializable;

/**
 * An inner join of a table on fromAttribute = toAttribute. An attribute that names no table
 * of its own is taken, for the to-side, from the joined table.
 */
public class Join implements IJoin, Serializable {

    private static final long serialVersionUID = 1L;

    private final ITable table;
    private final IAttribute fromAttribute;
    private final IAttribute toAttribute;

    public Join(ITable table, IAttribute fromAttribute, IAttribute toAttribute) {
        this.table = table;
        this.fromAttribute = fromAttribute;
        this.toAttribute = toAttribute;
    }

    public ITable getTable() {
        return table;
    }

    public IAttribute getFromAttribute() {
        return fromAttribute;
    }

    public IAttribute getToAttribute() {
        return toAttribute;
    }

    public void buildString(ISelectQueryCallback callback, StringBuffer sb) throws QueryException {
        callback.buildJoin(this, sb);
    }
}
