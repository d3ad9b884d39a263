package com.ibm.websphere.query.base;

import java.io.Serializable;

/**
 * An operator of the model, known by its name. Operators are immutable, so one instance can
 * be shared (see Constants.OP_AND).
 */
public class Operator implements IOperator, Serializable {

    private static final long serialVersionUID = 1L;

    private final String name;

    public Operator(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public void buildString(ISelectQueryCallback callback, StringBuffer sb) throws QueryException {
        callback.buildOperator(this, sb);
    }

    public String toString() {
        return "Operator[" + name + "]";
    }
}
