package com.ibm.websphere.query.base;

import java.io.Serializable;
import java.sql.Types;

/**
 * A named attribute of the queried objects, with the java.sql.Types code of its values.
 */
public class Attribute implements IAttribute, Serializable {

    private static final long serialVersionUID = 1L;

    private final String name;
    private final int dataType;
    private ITable table;

    /**
     * An attribute of character values.
     */
    public Attribute(String name) {
        this(name, Types.VARCHAR);
    }

    public Attribute(String name, int dataType) {
        this.name = name;
        this.dataType = dataType;
    }

    public String getName() {
        return name;
    }

    public int getDataType() {
        return dataType;
    }

    public ITable getTable() {
        return table;
    }

    /**
     * Names the table the attribute belongs to, for queries over joined tables.
     */
    public void setTable(ITable table) {
        this.table = table;
    }

    public void buildString(ISelectQueryCallback callback, StringBuffer sb) throws QueryException {
        callback.buildAttribute(this, sb);
    }

    public String toString() {
        return "Attribute[" + (table != null ? table.getName() + "." : "") + name + "]";
    }
}
