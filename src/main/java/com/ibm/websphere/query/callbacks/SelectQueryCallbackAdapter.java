/*
 * Walks a query tree without writing any text, so a subclass can override only the node kinds it
 * renders. Each StringBuffer form passes the non-null parts of its node, in reading order, to
 * their buildString with this callback, so dispatch returns to the matching form here or in the
 * subclass. buildOperator, buildLimit(ILimit), buildValue and buildTable are the leaves and write
 * nothing. Each String form runs its StringBuffer form on a new buffer through render, and the
 * forms whose piece can hold values call startValues first.
 */
package com.ibm.websphere.query.callbacks;

import com.ibm.websphere.query.base.IArithmeticCondition;
import com.ibm.websphere.query.base.IAttribute;
import com.ibm.websphere.query.base.ICondition;
import com.ibm.websphere.query.base.IFrom;
import com.ibm.websphere.query.base.IFunction;
import com.ibm.websphere.query.base.IFunctionElement;
import com.ibm.websphere.query.base.IJoin;
import com.ibm.websphere.query.base.ILeftOperand;
import com.ibm.websphere.query.base.ILimit;
import com.ibm.websphere.query.base.IOperator;
import com.ibm.websphere.query.base.IOrderBy;
import com.ibm.websphere.query.base.IOrderByExpression;
import com.ibm.websphere.query.base.IPredicate;
import com.ibm.websphere.query.base.IQuery;
import com.ibm.websphere.query.base.IRightOperand;
import com.ibm.websphere.query.base.ISelect;
import com.ibm.websphere.query.base.ISelectQuery;
import com.ibm.websphere.query.base.ISelectQueryCallback;
import com.ibm.websphere.query.base.ITable;
import com.ibm.websphere.query.base.IValue;
import com.ibm.websphere.query.base.PredicateBase;
import com.ibm.websphere.query.base.QueryException;

import java.util.Iterator;
import java.util.List;

/**
 * A callback that writes nothing itself: each StringBuffer form walks into the parts of its
 * node, in the order the query reads, so a subclass that overrides only some forms (say
 * buildValue) still sees every node of that kind. Each String form renders its node through
 * the matching StringBuffer form into a new buffer.
 */
public class SelectQueryCallbackAdapter implements ISelectQueryCallback {

    /**
     * The adapter has no fields, so one instance can walk any number of queries; only subclasses
     * that collect values keep state between calls.
     */
    public SelectQueryCallbackAdapter() {
        super();
    }

    /**
     * Only the attribute's table is visited, not its name, so an override of buildTable also sees
     * tables reached through attributes.
     */
    public void buildAttribute(IAttribute attribute, StringBuffer sb) throws QueryException {
        if (attribute != null && attribute.getTable() != null) {
            attribute.getTable().buildString(this, sb);
        }
    }

    /**
     * Visits left operand, operator, then each right operand, the infix order of a condition such
     * as a = ?; a null condition or a null part is skipped, not rejected.
     */
    public void buildCondition(ICondition condition, StringBuffer sb) throws QueryException {
        if (condition == null) {
            return;
        }
        if (condition.getLeftOperand() != null) {
            condition.getLeftOperand().buildString(this, sb);
        }
        if (condition.getOperator() != null) {
            condition.getOperator().buildString(this, sb);
        }
        IRightOperand[] rightOperands = condition.getRightOperands();
        for (int i = 0; rightOperands != null && i < rightOperands.length; i++) {
            if (rightOperands[i] != null) {
                rightOperands[i].buildString(this, sb);
            }
        }
    }

    /**
     * A null function or element array visits nothing; null entries are skipped and the rest keep
     * their order.
     */
    public void buildFunction(IFunction function, StringBuffer sb) throws QueryException {
        IFunctionElement[] elements = function == null ? null : function.getFunctionElements();
        for (int i = 0; elements != null && i < elements.length; i++) {
            if (elements[i] != null) {
                elements[i].buildString(this, sb);
            }
        }
    }

    /**
     * Only the operands are visited; the arithmetic operation itself is not passed to any form
     * here.
     */
    public void buildArithmeticCondition(IArithmeticCondition arithmeticCondition, StringBuffer sb) throws QueryException {
        ILeftOperand[] elements = arithmeticCondition == null ? null : arithmeticCondition.getArithmeticConditionElements();
        for (int i = 0; elements != null && i < elements.length; i++) {
            if (elements[i] != null) {
                elements[i].buildString(this, sb);
            }
        }
    }

    /**
     * A leaf: operator text is written only by subclasses, for instance by mapping the operator's
     * name.
     */
    public void buildOperator(IOperator operator, StringBuffer sb) throws QueryException {
    }

    public void buildOrderBy(IOrderBy orderBy, StringBuffer sb) throws QueryException {
        IOrderByExpression[] expressions = orderBy == null ? null : orderBy.getOrderByExpressions();
        for (int i = 0; expressions != null && i < expressions.length; i++) {
            if (expressions[i] != null) {
                expressions[i].buildString(this, sb);
            }
        }
    }

    /**
     * Reaches the OrderBy through the query; a query with none adds nothing.
     */
    public void buildOrderBy(ISelectQuery selectQuery, StringBuffer sb) throws QueryException {
        if (selectQuery != null && selectQuery.getOrderBy() != null) {
            selectQuery.getOrderBy().buildString(this, sb);
        }
    }

    /**
     * Element first, then its direction operator, the order of a DESC.
     */
    public void buildOrderByExpression(IOrderByExpression orderByExpression, StringBuffer sb) throws QueryException {
        if (orderByExpression == null) {
            return;
        }
        if (orderByExpression.getOrderByElement() != null) {
            orderByExpression.getOrderByElement().buildString(this, sb);
        }
        if (orderByExpression.getOperator() != null) {
            orderByExpression.getOperator().buildString(this, sb);
        }
    }

    /**
     * A leaf, like buildOperator: the limit's number is written only by subclasses.
     */
    public void buildLimit(ILimit limit, StringBuffer sb) throws QueryException {
    }

    public void buildLimit(ISelectQuery selectQuery, StringBuffer sb) throws QueryException {
        if (selectQuery != null && selectQuery.getLimit() != null) {
            selectQuery.getLimit().buildString(this, sb);
        }
    }

    /**
     * The operator is visited once, before the bases, not between them; a subclass that writes the
     * operator between parts must override this form instead of relying on the walk.
     */
    public void buildPredicate(IPredicate predicate, StringBuffer sb) throws QueryException {
        if (predicate == null) {
            return;
        }
        if (predicate.getOperator() != null) {
            predicate.getOperator().buildString(this, sb);
        }
        PredicateBase[] bases = predicate.getPredicateBases();
        for (int i = 0; bases != null && i < bases.length; i++) {
            if (bases[i] != null) {
                bases[i].buildString(this, sb);
            }
        }
    }

    /**
     * Works for any query, select or not; buildQuery uses it for a query that is not a select
     * query.
     */
    public void buildPredicate(IQuery query, StringBuffer sb) throws QueryException {
        if (query != null && query.getPredicate() != null) {
            query.getPredicate().buildString(this, sb);
        }
    }

    /**
     * Visit order is from, select, collection params, predicate, order by, limit; a subclass whose
     * text needs another clause order overrides this method rather than the parts.
     */
    public void buildSelectQuery(ISelectQuery selectQuery, StringBuffer sb) throws QueryException {
        if (selectQuery == null) {
            return;
        }
        buildFrom(selectQuery, sb);
        if (selectQuery.getSelect() != null) {
            selectQuery.getSelect().buildString(this, sb);
        }
        // On SelectQuery this is a copy, so the loop works on an array the query cannot change
        // underneath it.
        ICondition[] params = selectQuery.getCollectionParams();
        for (int i = 0; params != null && i < params.length; i++) {
            if (params[i] != null) {
                params[i].buildString(this, sb);
            }
        }
        buildPredicate(selectQuery, sb);
        buildOrderBy(selectQuery, sb);
        buildLimit(selectQuery, sb);
    }

    /**
     * The leaf a value-collecting subclass overrides to record each value as it is met, in visit
     * order.
     */
    public void buildValue(IValue value, StringBuffer sb) throws QueryException {
    }

    public void buildTable(ITable table, StringBuffer sb) throws QueryException {
    }

    /**
     * A null select or list visits nothing; each element is cast to IAttribute, so the list may
     * hold only attributes.
     */
    public void buildSelect(ISelect select, StringBuffer sb) throws QueryException {
        List attributes = select == null ? null : select.getAttributes();
        if (attributes != null) {
            for (Iterator it = attributes.iterator(); it.hasNext();) {
                ((IAttribute) it.next()).buildString(this, sb);
            }
        }
    }

    public void buildFrom(IFrom from, StringBuffer sb) throws QueryException {
        if (from == null) {
            return;
        }
        if (from.getTable() != null) {
            from.getTable().buildString(this, sb);
        }
        IJoin[] joins = from.getJoins();
        for (int i = 0; joins != null && i < joins.length; i++) {
            if (joins[i] != null) {
                joins[i].buildString(this, sb);
            }
        }
    }

    public void buildFrom(ISelectQuery selectQuery, StringBuffer sb) throws QueryException {
        if (selectQuery != null && selectQuery.getFrom() != null) {
            selectQuery.getFrom().buildString(this, sb);
        }
    }

    /**
     * Visits the joined table, then the attribute on each side of the join.
     */
    public void buildJoin(IJoin join, StringBuffer sb) throws QueryException {
        if (join == null) {
            return;
        }
        if (join.getTable() != null) {
            join.getTable().buildString(this, sb);
        }
        if (join.getFromAttribute() != null) {
            join.getFromAttribute().buildString(this, sb);
        }
        if (join.getToAttribute() != null) {
            join.getToAttribute().buildString(this, sb);
        }
    }

    /**
     * Called by the String forms that render a piece that can hold values (query, select
     * query, predicate, condition, arithmetic, function and value) before they render it: a
     * callback that collects the values starts a new list here. It does nothing here.
     */
    protected void startValues() {
    }

    /**
     * Renders a select query through buildSelectQuery, and any other query through its
     * predicate.
     */
    public String buildQuery(IQuery query) throws QueryException {
        // Called once; the lambda calls the StringBuffer buildSelectQuery, not the String form, so
        // the list is not restarted a second time.
        startValues();
        // A null query is not an ISelectQuery, so it falls to the predicate branch, which renders
        // an empty string.
        if (query instanceof ISelectQuery) {
            // sb is a StringBuffer, so the call resolves to the two-argument form and does not
            // recurse into this String form.
            return render(sb -> buildSelectQuery((ISelectQuery) query, sb));
        }
        return render(sb -> buildPredicate(query, sb));
    }

    /**
     * The attribute, operator, order by and limit forms skip startValues, so any values a subclass
     * records while rendering them add to the current list; call them in the order of the finished
     * text.
     */
    public String buildAttribute(IAttribute attribute) throws QueryException {
        return render(sb -> buildAttribute(attribute, sb));
    }

    public String buildCondition(ICondition condition) throws QueryException {
        startValues();
        return render(sb -> buildCondition(condition, sb));
    }

    public String buildFunction(IFunction function) throws QueryException {
        startValues();
        return render(sb -> buildFunction(function, sb));
    }

    public String buildArithmeticCondition(IArithmeticCondition arithmeticCondition) throws QueryException {
        startValues();
        return render(sb -> buildArithmeticCondition(arithmeticCondition, sb));
    }

    public String buildOperator(IOperator operator) throws QueryException {
        return render(sb -> buildOperator(operator, sb));
    }

    public String buildOrderBy(IOrderBy orderBy) throws QueryException {
        return render(sb -> buildOrderBy(orderBy, sb));
    }

    public String buildOrderBy(ISelectQuery selectQuery) throws QueryException {
        return render(sb -> buildOrderBy(selectQuery, sb));
    }

    public String buildOrderByExpression(IOrderByExpression orderByExpression) throws QueryException {
        return render(sb -> buildOrderByExpression(orderByExpression, sb));
    }

    public String buildLimit(ILimit limit) throws QueryException {
        return render(sb -> buildLimit(limit, sb));
    }

    public String buildLimit(ISelectQuery selectQuery) throws QueryException {
        return render(sb -> buildLimit(selectQuery, sb));
    }

    public String buildPredicate(IPredicate predicate) throws QueryException {
        startValues();
        return render(sb -> buildPredicate(predicate, sb));
    }

    public String buildPredicate(IQuery query) throws QueryException {
        startValues();
        return render(sb -> buildPredicate(query, sb));
    }

    public String buildValue(IValue value) throws QueryException {
        startValues();
        return render(sb -> buildValue(value, sb));
    }

    public String buildSelectQuery(ISelectQuery selectQuery) throws QueryException {
        // SqlSelectQueryCallback's startValues removes the Integer keys of its map and resets the
        // count, so the values listed afterwards belong to this statement alone.
        startValues();
        return render(sb -> buildSelectQuery(selectQuery, sb));
    }

    /** Writes one piece into a buffer. */
    private interface Piece {
        /**
         * Unlike the java.util.function types, this method may throw the checked QueryException,
         * so the build forms can be passed as lambdas.
         */
        void build(StringBuffer sb) throws QueryException;
    }

    /** Renders one piece into a new buffer and returns its text. */
    private static String render(Piece piece) throws QueryException {
        // A fresh buffer per call keeps the text of separately rendered pieces apart.
        StringBuffer sb = new StringBuffer();
        piece.build(sb);
        return sb.toString();
    }
}
