package com.ibm.websphere.query.base;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * The attributes a select query returns, in order; with none, all are returned.
 */
public class Select implements ISelect, Serializable {

    private static final long serialVersionUID = 1L;

    private final List attributes = new ArrayList();

    public Select() {
    }

    /**
     * Appends an attribute; a null attribute is not added.
     */
    public void addAttribute(IAttribute attribute) {
        if (attribute != null) {
            attributes.add(attribute);
        }
    }

    public List getAttributes() {
        return new ArrayList(attributes);
    }

    public void buildString(ISelectQueryCallback callback, StringBuffer sb) throws QueryException {
        callback.buildSelect(this, sb);
    }
}
