package com.ibm.websphere.query.callbacks;

import java.util.Map;

/**
 * The SQL of Cloudscape (Apache Derby): the generic dialect's, FETCH FIRST n ROWS ONLY
 * included, but a boolean is bound as the number 1 or 0, since Cloudscape keeps flags in
 * SMALLINT columns.
 */
public class CloudscapeSqlSelectQueryCallback extends SqlSelectQueryCallback {

    public CloudscapeSqlSelectQueryCallback(Map tableAliases, Map variableMap) {
        super(tableAliases, variableMap);
    }

    protected Object bitValue(boolean value) {
        return Integer.valueOf(value ? 1 : 0);
    }
}
