package com.ibm.websphere.query.base;

import java.util.List;

/**
 * The list of attributes a select query returns; an empty list selects them all.
 */
public interface ISelect {

    /**
     * Returns the selected attributes, a list of non-null IAttribute.
     */
    List getAttributes();

    void buildString(ISelectQueryCallback callback, StringBuffer sb) throws QueryException;
}
