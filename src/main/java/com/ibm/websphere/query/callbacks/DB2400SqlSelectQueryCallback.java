package com.ibm.websphere.query.callbacks;

import java.util.Map;

/**
 * The SQL of DB2 for iSeries (AS/400), which writes what this code generates as DB2 does.
 */
public class DB2400SqlSelectQueryCallback extends DB2SqlSelectQueryCallback {

    public DB2400SqlSelectQueryCallback(Map tableAliases, Map variableMap) {
        super(tableAliases, variableMap);
    }
}
