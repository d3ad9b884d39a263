/*
 * Turns a select-query tree into a bracketed string for use as a cache key, by acting as the
 * callback that each query part hands itself to. Every build method appends a one-letter tag and
 * "[", then lets child parts write themselves through buildString(this, sb), then appends "]", so
 * the bracket nesting follows the nesting of the query. All output goes into the one StringBuffer
 * passed down the recursion, and the class holds no fields of its own. Names and values go through
 * escape so that their brackets cannot be taken for structural ones.
 * buildSelectQuery(ISelectQuery) is the String-returning entry point that creates the buffer; the
 * other String-returning overloads throw UnsupportedOperationException.
 */
package com.ibm.websphere.personalization.resources.cache;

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
 * This class generates a unique string out of a ISelectQuery object that
 * can be used as a cache key.
 *
 */
public class QueryCacheKeyCallback implements ISelectQueryCallback {
       
    public QueryCacheKeyCallback() {
        super();
    }
    
    /**
     * Writes the escaped attribute name and then lets the attribute's table write itself inside
     * the same a[...] group. Two attributes with the same name on different tables therefore give
     * different keys.
     */
    public void buildAttribute(IAttribute attribute, StringBuffer sb) throws QueryException {
        if (attribute != null) {
            sb.append("a[");
            sb.append(escape(attribute.getName()));
            if (attribute.getTable() != null) {
                attribute.getTable().buildString(this, sb);
            }
            sb.append("]");
        }
    }
    
    /**
     * Appends the left operand, the operator and the non-null right operands in that fixed order
     * inside c[...]. A null part is skipped and leaves no placeholder, so the key can only tell
     * parts apart by the tags the parts themselves write.
     */
    public void buildCondition(ICondition condition, StringBuffer sb) throws QueryException {
        if (condition != null) {
            sb.append("c[");
            if (condition.getLeftOperand() != null) {
                condition.getLeftOperand().buildString(this, sb);
            }
            if (condition.getOperator() != null) {
                condition.getOperator().buildString(this, sb);
            }
            IRightOperand rightOperandArray[] = condition.getRightOperands();
            if (rightOperandArray != null) {
                for (int i = 0; i < rightOperandArray.length; i++) {
                    if (rightOperandArray[i] != null) {
                        rightOperandArray[i].buildString(this, sb);
                    }
                }
            }
        sb.append("]");    
        }
    }    
    
    /**
     * The escaped function name comes first, followed by each non-null function element in array
     * order, all inside n[...].
     */
    public void buildFunction(IFunction function, StringBuffer sb) throws QueryException {
        if (function != null) {
            sb.append("n[");
            sb.append(escape(function.getName()));
            IFunctionElement[] functionElementArray = function.getFunctionElements();
            if (functionElementArray != null) {
                for (int i = 0; i < functionElementArray.length; i++) {
                    if (functionElementArray[i] != null) {
                        functionElementArray[i].buildString(this, sb);
                    }
                }
            }
            sb.append("]");
        }
    }
    
    public void buildArithmeticCondition(IArithmeticCondition arithmeticCondition, StringBuffer sb) throws QueryException {
        if (arithmeticCondition != null) {
            sb.append("r[");
            // The arithmetic operation is appended as returned, without passing through escape,
            // unlike the names and values elsewhere.
            sb.append(arithmeticCondition.getArithmeticOperation());
            ILeftOperand[] leftOperandArray = arithmeticCondition.getArithmeticConditionElements();
            if (leftOperandArray != null) {
                for (int i = 0; i < leftOperandArray.length; i++) {
                    if (leftOperandArray[i] != null) {
                        leftOperandArray[i].buildString(this, sb);
                    }
                }
            }
            sb.append("]");
        }
    }

    /**
     * Only the operator name is written, so operators with equal names give the same key.
     */
    public void buildOperator(IOperator operator, StringBuffer sb) throws QueryException {
        if (operator != null) {
            sb.append("o[");
            sb.append(escape(operator.getName()));
            sb.append("]");
        }
    }
    
    /**
     * Writes no tag of its own, only the b[...] groups of its expressions, so an order-by clause
     * with no expressions adds nothing. orderBy is dereferenced without a null check, so callers
     * must pass a non-null value, as the ISelectQuery overload below does.
     */
    public void buildOrderBy(IOrderBy orderBy, StringBuffer sb) throws QueryException {
        IOrderByExpression[] orderByExpressionArray = orderBy.getOrderByExpressions();
        if (orderByExpressionArray != null) {
            for (int i = 0; i < orderByExpressionArray.length; i++) {
                if (orderByExpressionArray[i] != null) {
                    orderByExpressionArray[i].buildString(this, sb);
                }
            }
        }
    }
    
    /**
     * Delegates to the query's order-by part when there is one and writes nothing otherwise.
     */
    public void buildOrderBy(ISelectQuery selectQuery, StringBuffer sb) throws QueryException {
        if (selectQuery.getOrderBy() != null) {
            selectQuery.getOrderBy().buildString(this, sb);
        }           
    }
    
    /**
     * The operator is written before the ordered element, so a direction change on the same
     * element changes the key.
     */
    public void buildOrderByExpression(IOrderByExpression orderByExpression, StringBuffer sb) throws QueryException {
        if (orderByExpression != null) {
            sb.append("b[");
            if (orderByExpression.getOperator() != null) {
                orderByExpression.getOperator().buildString(this, sb);
            }
            if (orderByExpression.getOrderByElement() != null) {
                orderByExpression.getOrderByElement().buildString(this, sb);
            }
            sb.append("]");
        }
    }
    
    public void buildLimit(ILimit limit, StringBuffer sb) throws QueryException {
        if (limit != null) {
            sb.append("l[");
            // The limit is written as decimal text, so a limit of 10 gives "l[10]". The escape
            // call leaves digit strings unchanged.
            sb.append(escape(Integer.toString(limit.getLimitValue())));
            sb.append("]");
        }
    }
    
    /**
     * Delegates to the query's limit only when one is set.
     */
    public void buildLimit(ISelectQuery selectQuery, StringBuffer sb) throws QueryException {
        if (selectQuery.getLimit() != null) {
            selectQuery.getLimit().buildString(this, sb);
        }           
    }
    
    /**
     * The predicate's operator comes first, followed by each non-null predicate base in array
     * order, inside p[...].
     */
    public void buildPredicate(IPredicate predicate, StringBuffer sb) throws QueryException {     
        if (predicate != null) {
            sb.append("p[");
            if (predicate.getOperator() != null) {
                predicate.getOperator().buildString(this, sb);
            }
            PredicateBase[] predicateBaseArray = predicate.getPredicateBases();
            if (predicateBaseArray != null) {
                for (int i = 0; i < predicateBaseArray.length; i++) {
                    if (predicateBaseArray[i] != null) {
                        predicateBaseArray[i].buildString(this, sb);
                    }
                }
            }
            sb.append("]");
        }
    }  
    
    /**
     * Accepts any IQuery, not only select queries, and writes nothing if the query has no
     * predicate.
     */
    public void buildPredicate(IQuery query, StringBuffer sb) throws QueryException {     
        if (query.getPredicate() != null) {
            query.getPredicate().buildString(this, sb);
        } 
    }
    
    /**
     * The parts are written in the fixed order from, select, collection parameters, predicate,
     * limit and order-by. Reordering these steps would change every key, so new keys would no
     * longer match entries already cached under the old layout.
     */
    public void buildSelectQuery(ISelectQuery selectQuery, StringBuffer sb) throws QueryException {     
        if (selectQuery != null) {
            sb.append("q[");
            if (selectQuery.getFrom() != null) {
                selectQuery.getFrom().buildString(this, sb);
            }
            if (selectQuery.getSelect() != null) {
                selectQuery.getSelect().buildString(this, sb);
            }
            // Once the collection-parameter array is non-null, the i[...] marker is written even
            // when the array is empty, so an empty array and a null array give different keys.
            if (selectQuery.getCollectionParams() != null) {
                ICondition[] conditionArray = selectQuery.getCollectionParams();
                sb.append("i[");
                for (int i = 0; i < conditionArray.length; i++) {
                    if (conditionArray[i] != null) {
                        conditionArray[i].buildString(this, sb);
                    }
                }
                sb.append("]"); 
            }
            if (selectQuery.getPredicate() != null) {
                selectQuery.getPredicate().buildString(this, sb);
            } 
            if (selectQuery.getLimit() != null) {
                selectQuery.getLimit().buildString(this, sb);
            } 
            if (selectQuery.getOrderBy() != null) {
                selectQuery.getOrderBy().buildString(this, sb);
            }
            sb.append("]");
        }
    }
    
    public void buildValue(IValue value, StringBuffer sb) throws QueryException {    
        if (value != null) {
            sb.append("v[");             
            // The value is keyed by its string form, so two values with equal value strings
            // produce the same key.
            sb.append(escape(value.getValueString())); 
            sb.append("]");
        }    
    } 
    
    
    public void buildTable(ITable table, StringBuffer sb) throws QueryException {
        if (table != null) {
            sb.append("t[");
            // The table is keyed by its escaped name only.
            sb.append(escape(table.getName()));
            sb.append("]");
        }
    }
    
    public void buildSelect(ISelect select, StringBuffer sb) throws QueryException {
        if (select != null) {
            sb.append("s[");
            // List elements are cast to IAttribute and used without a null check, so every element
            // must be a non-null IAttribute or the call fails with a ClassCastException or
            // NullPointerException.
            List attributeList = select.getAttributes();
            if (attributeList != null) {
                Iterator attributeIt = attributeList.iterator();
                while (attributeIt.hasNext()) {
                    IAttribute attr = (IAttribute) attributeIt.next();
                    attr.buildString(this, sb);
                }
            }
            sb.append("]");
        }
    }
    
    public void buildFrom(IFrom from, StringBuffer sb) throws QueryException {
        if (from != null) {
            sb.append("f[");
            // The table is used without a null check, so a from clause must always have a table.
            // Joins follow in array order.
            from.getTable().buildString(this, sb);
            IJoin[] joinArray = from.getJoins();
            if (joinArray != null) {
            for (int i = 0; i < joinArray.length; i++) {
                    if (joinArray[i] != null) {
                        joinArray[i].buildString(this, sb);
                    }
                }
            }
            sb.append("]");
        }
    }
    
    /**
     * Delegates to the query's from part when there is one.
     */
    public void buildFrom(ISelectQuery selectQuery, StringBuffer sb) throws QueryException {
        if (selectQuery.getFrom() != null) {
            selectQuery.getFrom().buildString(this, sb);
        }           
    }   

    /**
     * The joined table comes first, then the from-attribute and then the to-attribute, each
     * written only when present, inside j[...].
     */
    public void buildJoin(IJoin join, StringBuffer sb) throws QueryException {
        if (join != null) {
            sb.append("j[");
            if (join.getTable() != null) {
                join.getTable().buildString(this, sb);
            }
            if (join.getFromAttribute() != null) {
                join.getFromAttribute().buildString(this, sb);
            }
            if (join.getToAttribute() != null) {
                join.getToAttribute().buildString(this, sb);
            }
            sb.append("]");
        }
    }   

    /*
     * Escapes the bracket markers that are used in the serialized query object 
     * such that those characters are not mangled in the processing.  The method 
     * is called for names and values that get serialized into the 
     * key representation.
     * 
     * @param name or value string such as "s[t[MyTable]]" 
     * @return the escaped string such as "s/[t/[MyTable/]/]"
     */
    private final static String escape(String inStr) {
        // Both replacements use regular expressions, so the brackets must be escaped in the
        // pattern. The input must be non-null, or replaceAll throws a NullPointerException.
        return inStr.replaceAll("\\[","/[").replaceAll("\\]","/]");
    }
    
    public String buildQuery(IQuery query) throws QueryException {
        // Building a key needs a single buffer shared by the whole recursion, so the
        // String-returning overloads refuse to work on their own.
        throw new UnsupportedOperationException("Use StringBuffer methods only");
    }

    public String buildAttribute(IAttribute attribute) throws QueryException {
        throw new UnsupportedOperationException("Use StringBuffer methods only");
    }

    public String buildCondition(ICondition condition) throws QueryException {
        throw new UnsupportedOperationException("Use StringBuffer methods only");
    }

    public String buildFunction(IFunction function) throws QueryException {
        throw new UnsupportedOperationException("Use StringBuffer methods only");
    }
    
    public String buildArithmeticCondition(IArithmeticCondition arithmeticCondition) throws QueryException {
        throw new UnsupportedOperationException("Use StringBuffer methods only");
    }

    public String buildOperator(IOperator operator) throws QueryException {
        throw new UnsupportedOperationException("Use StringBuffer methods only");
    }

    public String buildOrderBy(IOrderBy orderBy) throws QueryException {
        throw new UnsupportedOperationException("Use StringBuffer methods only");
    }

    public String buildOrderBy(ISelectQuery selectQuery) throws QueryException {
        throw new UnsupportedOperationException("Use StringBuffer methods only");
    }
    
    public String buildOrderByExpression(IOrderByExpression orderByExpression) throws QueryException {
        throw new UnsupportedOperationException("Use StringBuffer methods only");
    }

    public String buildLimit(ILimit limit) throws QueryException {
        throw new UnsupportedOperationException("Use StringBuffer methods only");
    }

    public String buildLimit(ISelectQuery selectQuery) throws QueryException {
        throw new UnsupportedOperationException("Use StringBuffer methods only");
    }
    
    public String buildPredicate(IPredicate predicate) throws QueryException {
        throw new UnsupportedOperationException("Use StringBuffer methods only");
    }
    
    public String buildPredicate(IQuery query) throws QueryException {
        throw new UnsupportedOperationException("Use StringBuffer methods only");
    }
    
    public String buildValue(IValue value) throws QueryException {
        throw new UnsupportedOperationException("Use StringBuffer methods only");
    } 

    /**
     * Each call creates a fresh buffer, so one instance can build keys for many queries in a row.
     */
    public String buildSelectQuery(ISelectQuery selectQuery) throws QueryException {
        StringBuffer sb = new StringBuffer();
        buildSelectQuery(selectQuery, sb);
        return sb.toString();
    }
}
