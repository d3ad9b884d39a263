package com.ibm.websphere.query.callbacks;

import java.util.Map;

/**
 * The SQL of DB2 for z/OS (OS/390): as DB2, and a limited statement also tells the optimizer
 * how many rows will be read (OPTIMIZE FOR n ROWS), which z/OS does not infer from the limit.
 */
public class DB2390SqlSelectQueryCallback extends DB2SqlSelectQueryCallback {

    public DB2390SqlSelectQueryCallback(Map tableAliases, Map variableMap) {
        super(tableAliases, variableMap);
    }

    protected String rowLimitClause(int rows) {
        return super.rowLimitClause(rows) + " OPTIMIZE FOR " + rows + " ROWS";
    }
}
