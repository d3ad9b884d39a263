package com.ibm.websphere.query.base;

import java.util.ArrayList;
import java.util.List;

/**
 * Predicate bases joined by one operator, AND or OR. Nested predicates group their bases. A
 * predicate can also be the right operand of a condition that compares with the result of
 * another rule.
 */
public class Predicate extends PredicateBase implements IPredicate, IRightOperand {

    private static final long serialVersionUID = 1L;

    private IOperator operator;
    private final List predicateBases = new ArrayList();

    public Predicate() {
    }

    public IOperator getOperator() {
        return operator;
    }

    public void setOperator(IOperator operator) {
        this.operator = operator;
    }

    /**
     * Appends a base; a null base is not added, so a missing part leaves the predicate as it is.
     */
    public void addPredicateBase(PredicateBase predicateBase) {
        if (predicateBase != null) {
            predicateBases.add(predicateBase);
        }
    }

    public PredicateBase[] getPredicateBases() {
        return (PredicateBase[]) predicateBases.toArray(new PredicateBase[predicateBases.size()]);
    }

    public void buildString(ISelectQueryCallback callback, StringBuffer sb) throws QueryException {
        callback.buildPredicate(this, sb);
    }

    public String toString() {
        return "Predicate[" + (operator != null ? operator.getName() : null) + " " + predicateBases + "]";
    }
}
