package com.ibm.websphere.query.callbacks;

import java.util.Map;

/**
 * The SQL of DB2 (Linux, UNIX and Windows): as the generic dialect, with FETCH FIRST n ROWS
 * ONLY for the row limit, but a boolean is bound as the number 1 or 0, since DB2 keeps flags
 * in SMALLINT columns.
 */
public class DB2SqlSelectQueryCallback extends SqlSelectQueryCallback {

    public DB2SqlSelectQueryCallback(Map tableAliases, Map variableMap) {
        super(tableAliases, variableMap);
    }

    protected Object bitValue(boolean value) {
        return Integer.valueOf(value ? 1 : 0);
    }
}
