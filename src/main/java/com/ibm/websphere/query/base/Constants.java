package com.ibm.websphere.query.base;

/**
 * Shared values of the query model.
 */
public final class Constants {

    /**
     * The operator joining predicate bases that must all hold.
     */
    public static final IOperator OP_AND = new Operator("AND");

    /**
     * The value text of the only right operand of an IS or ISNOT condition: the attribute is,
     * or is not, null. It is never bound as a value.
     */
    public static final String VALUE_NULL = "NULL";

    private Constants() {
    }
}
