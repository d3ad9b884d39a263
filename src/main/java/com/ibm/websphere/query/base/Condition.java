package com.ibm.websphere.query.base;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * A condition: a left operand, an operator, and the right operands the operator takes (one
 * for a comparison, two for BETWEEN, any number for IN).
 */
public class Condition extends PredicateBase implements ICondition {

    private static final long serialVersionUID = 1L;

    private ILeftOperand leftOperand;
    private IOperator operator;
    private final List rightOperands = new ArrayList();

    public Condition() {
    }

    public Condition(ILeftOperand leftOperand, IOperator operator) {
        this.leftOperand = leftOperand;
        this.operator = operator;
    }

    public Condition(ILeftOperand leftOperand, IOperator operator, IRightOperand rightOperand) {
        this(leftOperand, operator);
        addRightOperand(rightOperand);
    }

    public ILeftOperand getLeftOperand() {
        return leftOperand;
    }

    public void setLeftOperand(ILeftOperand leftOperand) {
        this.leftOperand = leftOperand;
    }

    public IOperator getOperator() {
        return operator;
    }

    public void setOperator(IOperator operator) {
        this.operator = operator;
    }

    /**
     * Returns true if the condition has an operator of the given name.
     */
    public boolean operatorNameEquals(String name) {
        return operator != null && operator.getName() != null && operator.getName().equals(name);
    }

    /**
     * Appends a right operand; a null operand is not added.
     */
    public void addRightOperand(IRightOperand rightOperand) {
        if (rightOperand != null) {
            rightOperands.add(rightOperand);
        }
    }

    /**
     * Replaces all right operands with the given one.
     */
    public void setRightOperand(IRightOperand rightOperand) {
        rightOperands.clear();
        addRightOperand(rightOperand);
    }

    /**
     * Replaces all right operands with those given, in order.
     */
    public void setRightOperands(IRightOperand[] operands) {
        rightOperands.clear();
        if (operands != null) {
            for (int i = 0; i < operands.length; i++) {
                addRightOperand(operands[i]);
            }
        }
    }

    public IRightOperand[] getRightOperands() {
        return (IRightOperand[]) rightOperands.toArray(new IRightOperand[rightOperands.size()]);
    }

    public void buildString(ISelectQueryCallback callback, StringBuffer sb) throws QueryException {
        callback.buildCondition(this, sb);
    }

    public String toString() {
        return "Condition[" + leftOperand + " " + (operator != null ? operator.getName() : null) + " "
                + Arrays.asList(getRightOperands()) + "]";
    }
}
