package com.ibm.websphere.query.base;

import java.io.Serializable;
import java.sql.Types;
import java.util.ArrayList;
import java.util.List;

/**
 * An arithmetic expression: its elements, in order, joined by one operation.
 */
public class ArithmeticCondition implements IArithmeticCondition, Serializable {

    private static final long serialVersionUID = 1L;

    private String arithmeticOperation;
    private final List elements = new ArrayList();

    public ArithmeticCondition() {
    }

    public String getArithmeticOperation() {
        return arithmeticOperation;
    }

    /**
     * Sets the operation: "+", "-", "*" or "/".
     */
    public void setArithmeticOperation(String arithmeticOperation) {
        this.arithmeticOperation = arithmeticOperation;
    }

    /**
     * Appends an element; a null element is not added.
     */
    public void addArithmeticConditionElement(ILeftOperand element) {
        if (element != null) {
            elements.add(element);
        }
    }

    public ILeftOperand[] getArithmeticConditionElements() {
        return (ILeftOperand[]) elements.toArray(new ILeftOperand[elements.size()]);
    }

    /**
     * The type of the expression is that of its first element, or INTEGER while it has none.
     */
    public int getDataType() {
        if (elements.isEmpty()) {
            return Types.INTEGER;
        }
        return ((ILeftOperand) elements.get(0)).getDataType();
    }

    public void buildString(ISelectQueryCallback callback, StringBuffer sb) throws QueryException {
        callback.buildArithmeticCondition(this, sb);
    }

    public String toString() {
        return "ArithmeticCondition[" + arithmeticOperation + " " + elements + "]";
    }
}
