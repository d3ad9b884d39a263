package com.ibm.websphere.query.callbacks;

import com.ibm.websphere.query.base.ILimit;
import com.ibm.websphere.query.base.QueryException;

import java.util.Map;

/**
 * The SQL of Oracle, which has no row-limit clause: a limited statement is wrapped as
 * <code>SELECT * FROM (statement) WHERE ROWNUM &lt;= n</code>, so the rows are limited after
 * they are ordered. The limit on its own renders as the condition <code>ROWNUM &lt;= n</code>.
 * A boolean is bound as the number 1 or 0, since Oracle has no boolean columns.
 */
public class OracleSqlSelectQueryCallback extends SqlSelectQueryCallback {

    public OracleSqlSelectQueryCallback(Map tableAliases, Map variableMap) {
        super(tableAliases, variableMap);
    }

    protected void appendRowLimit(StringBuffer sb, int start, ILimit limit) throws QueryException {
        sb.insert(start, "SELECT * FROM (");
        sb.append(") WHERE ");
        limit.buildString(this, sb);
    }

    protected String rowLimitClause(int rows) {
        return "ROWNUM <= " + rows;
    }

    protected Object bitValue(boolean value) {
        return Integer.valueOf(value ? 1 : 0);
    }
}
