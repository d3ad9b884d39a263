package com.ibm.websphere.query.callbacks;

import com.ibm.websphere.personalization.log.LogFactory;
import com.ibm.websphere.personalization.log.Logger;
import com.ibm.websphere.query.base.Constants;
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
import com.ibm.websphere.query.base.ITable;
import com.ibm.websphere.query.base.IValue;
import com.ibm.websphere.query.base.PredicateBase;
import com.ibm.websphere.query.base.QueryException;

import java.math.BigDecimal;
import java.sql.Time;
import java.sql.Timestamp;
import java.sql.Types;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Renders a select query as an SQL statement of the generic (SQL:2008) dialect:
 * <pre>
 * SELECT {attributes | *} FROM table [alias] [JOIN t [alias] ON a = b]...
 *   [WHERE {collection params AND predicate}] [ORDER BY a ASC, b DESC] [FETCH FIRST n ROWS ONLY]
 * </pre>
 * The subclasses change only what their database writes differently.
 * <p>
 * <b>Values are never written into the SQL.</b> Each value is rendered as a <code>?</code>
 * marker and kept, converted to the Java object to bind (String, BigDecimal, java.sql.Date,
 * Time, Timestamp, or the dialect's form of a boolean), in the <code>variableMap</code> under
 * its 1-based JDBC parameter index (an Integer key); {@link #getParameters(Map)} reads them back
 * in order. The String forms that can carry values (buildQuery, buildSelectQuery,
 * buildPredicate, buildCondition, buildArithmeticCondition, buildFunction and buildValue)
 * start a new list of values; the others (attribute, operator, order by, limit) leave it, so
 * a caller that composes a statement from parts calls them in the order of its SQL.
 * <p>
 * <b>Names.</b> An attribute's name is its column, unless <code>variableMap</code> maps the
 * name (a String key) to a column expression, e.g. "pzn.id" to "ID".
 * <code>tableAliases</code> maps a table name to the alias the statement gives it; an attribute
 * of a named table is qualified with the alias, or else with the table name.
 * <p>
 * A query made by a rule names no table; such a select query cannot be rendered whole
 * (QueryException): give it a From first, or write its parts after your own SELECT and FROM
 * ({@link #buildClauses} gives the WHERE and ORDER BY clauses; through the String forms,
 * buildPredicate(IQuery) gives the WHERE condition without the keyword,
 * buildOrderBy(ISelectQuery) the ORDER BY clause, buildLimit the row-limit clause). A query
 * part that SQL cannot express gives a QueryException, never a silent drop.
 * An instance keeps the values of what it renders, so use one per statement and thread.
 */
public class SqlSelectQueryCallback extends SelectQueryCallbackAdapter {

    private static final Logger log = LogFactory.getLog(SqlSelectQueryCallback.class);

    /** The escape character of the LIKE patterns made for includes and STARTSWITH. */
    protected static final char LIKE_ESCAPE = '!';

    /** The comparison operators, written as they are named. */
    private static final List COMPARISONS = Arrays.asList(new String[] {"=", "<>", "<", ">", "<=", ">="});

    /** Model operator names and the SQL they are written as. */
    private static final Map SQL_OPERATORS = new HashMap();
    static {
        for (Iterator it = COMPARISONS.iterator(); it.hasNext();) {
            String comparison = (String) it.next();
            SQL_OPERATORS.put(comparison, comparison);
        }
        SQL_OPERATORS.put("AND", "AND");
        SQL_OPERATORS.put("OR", "OR");
        SQL_OPERATORS.put("BETWEEN", "BETWEEN");
        SQL_OPERATORS.put("IN", "IN");
        SQL_OPERATORS.put("MVANY", "IN");
        SQL_OPERATORS.put("LIKE", "LIKE");
        SQL_OPERATORS.put("STARTSWITH", "LIKE");
        SQL_OPERATORS.put("IS", "IS");
        SQL_OPERATORS.put("ISNOT", "IS NOT");
        SQL_OPERATORS.put("ASC", "ASC");
        SQL_OPERATORS.put("DES", "DESC");
    }

    private final Map tableAliases;
    private final Map variableMap;
    private int parameterCount = 0;

    public SqlSelectQueryCallback() {
        this(null, null);
    }

    /**
     * @param tableAliases table name to alias, or null
     * @param variableMap attribute name to column (read), and the bind values by parameter
     *        index (written); null for a map of the callback's own
     */
    public SqlSelectQueryCallback(Map tableAliases, Map variableMap) {
        super();
        this.tableAliases = tableAliases != null ? tableAliases : new HashMap();
        this.variableMap = variableMap != null ? variableMap : new HashMap();
    }

    /**
     * Returns the bind values a callback left in the map, in parameter order.
     */
    public static List getParameters(Map variableMap) {
        List values = new ArrayList();
        for (int i = 1; variableMap != null && variableMap.containsKey(Integer.valueOf(i)); i++) {
            values.add(variableMap.get(Integer.valueOf(i)));
        }
        return values;
    }

    /** Keeps a value for the next parameter marker. */
    protected void addParameter(Object value) {
        parameterCount++;
        variableMap.put(Integer.valueOf(parameterCount), value);
    }

    // ------------------------------------------------------------------ statement

    public void buildSelectQuery(ISelectQuery selectQuery, StringBuffer sb) throws QueryException {
        if (selectQuery == null) {
            throw new QueryException("There is no query to render");
        }
        if (selectQuery.getFrom() == null) {
            throw new QueryException("The query names no table to select from");
        }
        int start = sb.length();
        sb.append("SELECT ");
        if (selectQuery.getSelect() != null) {
            selectQuery.getSelect().buildString(this, sb);
        } else {
            sb.append('*');
        }
        sb.append(" FROM ");
        buildFrom(selectQuery, sb);
        buildClauses(selectQuery, sb);
        if (selectQuery.getLimit() != null) {
            appendRowLimit(sb, start, selectQuery.getLimit());
        }
    }

    /**
     * Writes the WHERE clause (the collection params and the predicate, joined by AND) and the
     * ORDER BY clause of a select query, each after a space; nothing for a part the query lacks.
     * The row limit is not written.
     */
    public void buildClauses(ISelectQuery selectQuery, StringBuffer sb) throws QueryException {
        List parts = new ArrayList();
        ICondition[] params = selectQuery.getCollectionParams();
        for (int i = 0; params != null && i < params.length; i++) {
            if (params[i] != null) {
                StringBuffer part = new StringBuffer();
                params[i].buildString(this, part);
                parts.add(part);
            }
        }
        StringBuffer predicate = new StringBuffer();
        buildPredicate(selectQuery, predicate);
        if (predicate.length() > 0) {
            parts.add(predicate);
        }
        if (!parts.isEmpty()) {
            sb.append(" WHERE ");
            join(parts, " AND ", parts.size() > 1, sb);
        }
        StringBuffer orderBy = new StringBuffer();
        buildOrderBy(selectQuery, orderBy);
        if (orderBy.length() > 0) {
            sb.append(' ').append(orderBy);
        }
    }

    /**
     * Limits the statement that starts at <code>start</code> in <code>sb</code> to the rows of
     * the limit. The generic dialect appends its row-limit clause.
     */
    protected void appendRowLimit(StringBuffer sb, int start, ILimit limit) throws QueryException {
        sb.append(' ');
        limit.buildString(this, sb);
    }

    /**
     * The row-limit clause of the dialect.
     */
    protected String rowLimitClause(int rows) {
        return "FETCH FIRST " + rows + " ROWS ONLY";
    }

    public void buildLimit(ILimit limit, StringBuffer sb) throws QueryException {
        if (limit == null) {
            return;
        }
        if (limit.getLimitValue() < 0) {
            throw new QueryException("A row limit cannot be negative: " + limit.getLimitValue());
        }
        sb.append(rowLimitClause(limit.getLimitValue()));
    }

    public void buildSelect(ISelect select, StringBuffer sb) throws QueryException {
        List attributes = select == null ? null : select.getAttributes();
        if (attributes == null || attributes.isEmpty()) {
            sb.append('*');
            return;
        }
        for (int i = 0; i < attributes.size(); i++) {
            if (i > 0) {
                sb.append(", ");
            }
            ((IAttribute) attributes.get(i)).buildString(this, sb);
        }
    }

    public void buildFrom(IFrom from, StringBuffer sb) throws QueryException {
        if (from == null || from.getTable() == null) {
            throw new QueryException("The FROM part names no table");
        }
        from.getTable().buildString(this, sb);
        IJoin[] joins = from.getJoins();
        for (int i = 0; joins != null && i < joins.length; i++) {
            if (joins[i] != null) {
                sb.append(' ');
                joins[i].buildString(this, sb);
            }
        }
    }

    public void buildJoin(IJoin join, StringBuffer sb) throws QueryException {
        if (join.getTable() == null || join.getFromAttribute() == null || join.getToAttribute() == null) {
            throw new QueryException("A join needs a table and the two attributes it joins on");
        }
        sb.append("JOIN ");
        join.getTable().buildString(this, sb);
        sb.append(" ON ");
        appendColumn(join.getFromAttribute(), null, sb);
        sb.append(" = ");
        appendColumn(join.getToAttribute(), join.getTable(), sb);
    }

    public void buildTable(ITable table, StringBuffer sb) throws QueryException {
        if (table.getName() == null) {
            throw new QueryException("A table has no name");
        }
        sb.append(table.getName());
        Object alias = tableAliases.get(table.getName());
        if (alias instanceof String) {
            sb.append(' ').append(alias);
        }
    }

    // ------------------------------------------------------------------ operands

    public void buildAttribute(IAttribute attribute, StringBuffer sb) throws QueryException {
        appendColumn(attribute, null, sb);
    }

    /**
     * Writes the column of an attribute, qualified by its table (or else the given default
     * table) when there is one.
     */
    private void appendColumn(IAttribute attribute, ITable defaultTable, StringBuffer sb) throws QueryException {
        if (attribute.getName() == null || attribute.getName().length() == 0) {
            throw new QueryException("An attribute has no name");
        }
        ITable table = attribute.getTable() != null ? attribute.getTable() : defaultTable;
        if (table != null) {
            Object alias = tableAliases.get(table.getName());
            sb.append(alias instanceof String ? (String) alias : table.getName()).append('.');
        }
        Object column = variableMap.get(attribute.getName());
        sb.append(column instanceof String ? (String) column : attribute.getName());
    }

    public void buildValue(IValue value, StringBuffer sb) throws QueryException {
        sb.append('?');
        addParameter(toBindValue(value));
    }

    public void buildArithmeticCondition(IArithmeticCondition arithmeticCondition, StringBuffer sb) throws QueryException {
        ILeftOperand[] elements = arithmeticCondition.getArithmeticConditionElements();
        if (elements == null || elements.length == 0) {
            throw new QueryException("An arithmetic expression has no elements");
        }
        String operation = arithmeticCondition.getArithmeticOperation();
        if (elements.length > 1 && (operation == null || operation.length() != 1 || "+-*/".indexOf(operation) < 0)) {
            throw new QueryException("Unknown arithmetic operation: " + operation);
        }
        sb.append('(');
        for (int i = 0; i < elements.length; i++) {
            if (elements[i] == null) {
                throw new QueryException("An arithmetic expression has a null element");
            }
            if (i > 0) {
                sb.append(' ').append(operation).append(' ');
            }
            elements[i].buildString(this, sb);
        }
        sb.append(')');
    }

    public void buildFunction(IFunction function, StringBuffer sb) throws QueryException {
        if (function.getName() == null || !function.getName().matches("[A-Za-z_][A-Za-z0-9_]*")) {
            throw new QueryException("Not a function name: " + function.getName());
        }
        sb.append(function.getName()).append('(');
        IFunctionElement[] elements = function.getFunctionElements();
        for (int i = 0; elements != null && i < elements.length; i++) {
            if (elements[i] == null) {
                throw new QueryException("A function has a null argument: " + function.getName());
            }
            if (i > 0) {
                sb.append(", ");
            }
            elements[i].buildString(this, sb);
        }
        sb.append(')');
    }

    public void buildOperator(IOperator operator, StringBuffer sb) throws QueryException {
        String sql = operator == null ? null : (String) SQL_OPERATORS.get(operator.getName());
        if (sql == null) {
            throw new QueryException("Unknown operator: " + (operator == null ? null : operator.getName()));
        }
        sb.append(sql);
    }

    // ------------------------------------------------------------------ predicates

    /**
     * Joins the bases with the predicate's operator, AND or OR, putting each nested predicate
     * in parentheses. Bases that render to nothing (empty predicates) are left out, and an
     * empty predicate renders to nothing.
     */
    public void buildPredicate(IPredicate predicate, StringBuffer sb) throws QueryException {
        if (predicate == null) {
            return;
        }
        PredicateBase[] bases = predicate.getPredicateBases();
        List parts = new ArrayList();
        for (int i = 0; bases != null && i < bases.length; i++) {
            if (bases[i] != null) {
                StringBuffer part = new StringBuffer();
                bases[i].buildString(this, part);
                if (part.length() > 0) {
                    parts.add(bases[i] instanceof IPredicate ? "(" + part + ")" : part.toString());
                }
            }
        }
        if (parts.size() > 1) {
            IOperator operator = predicate.getOperator();
            String name = operator == null ? null : operator.getName();
            if (!"AND".equals(name) && !"OR".equals(name)) {
                throw new QueryException("Predicate bases cannot be joined by operator " + name);
            }
            StringBuffer separator = new StringBuffer(" ");
            buildOperator(operator, separator);
            join(parts, separator.append(' ').toString(), false, sb);
        } else if (parts.size() == 1) {
            sb.append(parts.get(0));
        }
    }

    /**
     * Writes a condition by its operator: a comparison, BETWEEN (two operands), IN and MVANY
     * (any of one or more operands), LIKE (includes: the value as a pattern if it holds a %,
     * else any text containing it), STARTSWITH, IS and ISNOT (whose only operand is
     * Constants.VALUE_NULL). Any other operator, such as the hierarchy operators, and a right
     * operand that is another rule's predicate give a QueryException.
     */
    public void buildCondition(ICondition condition, StringBuffer sb) throws QueryException {
        if (condition == null) {
            throw new QueryException("There is no condition to render");
        }
        ILeftOperand left = condition.getLeftOperand();
        IOperator operator = condition.getOperator();
        if (left == null) {
            throw new QueryException("A condition has no left operand: " + condition);
        }
        if (operator == null || operator.getName() == null) {
            throw new QueryException("A condition has no operator: " + condition);
        }
        IRightOperand[] rights = condition.getRightOperands();
        if (rights == null) {
            rights = new IRightOperand[0];
        }
        for (int i = 0; i < rights.length; i++) {
            if (rights[i] == null) {
                throw new QueryException("A condition has a null right operand: " + condition);
            }
            if (rights[i] instanceof IPredicate) {
                throw new QueryException("A condition on the result of another rule cannot be written as SQL: " + condition);
            }
        }
        String name = operator.getName();
        if (name.equals("BETWEEN")) {
            checkOperandCount(condition, rights, 2, 2);
            left.buildString(this, sb);
            sb.append(" BETWEEN ");
            rights[0].buildString(this, sb);
            sb.append(" AND ");
            rights[1].buildString(this, sb);
        } else if (name.equals("IN") || name.equals("MVANY")) {
            checkOperandCount(condition, rights, 1, Integer.MAX_VALUE);
            left.buildString(this, sb);
            sb.append(" IN (");
            for (int i = 0; i < rights.length; i++) {
                if (i > 0) {
                    sb.append(", ");
                }
                rights[i].buildString(this, sb);
            }
            sb.append(')');
        } else if (name.equals("LIKE") || name.equals("STARTSWITH")) {
            checkOperandCount(condition, rights, 1, Integer.MAX_VALUE);
            List parts = new ArrayList();
            for (int i = 0; i < rights.length; i++) {
                StringBuffer part = new StringBuffer();
                left.buildString(this, part);
                part.append(" LIKE ?");
                addParameter(likePattern(rights[i], name.equals("STARTSWITH")));
                part.append(" ESCAPE '").append(LIKE_ESCAPE).append('\'');
                parts.add(part);
            }
            if (parts.size() > 1) {
                sb.append('(');
                join(parts, " OR ", false, sb);
                sb.append(')');
            } else {
                sb.append(parts.get(0));
            }
        } else if (name.equals("IS") || name.equals("ISNOT")) {
            checkOperandCount(condition, rights, 1, 1);
            if (!(rights[0] instanceof IValue) || !Constants.VALUE_NULL.equals(((IValue) rights[0]).getValueString())) {
                throw new QueryException("IS and ISNOT take only the null value: " + condition);
            }
            left.buildString(this, sb);
            sb.append(' ');
            operator.buildString(this, sb);
            sb.append(" NULL");
        } else if (COMPARISONS.contains(name)) {
            checkOperandCount(condition, rights, 1, 1);
            left.buildString(this, sb);
            sb.append(' ');
            operator.buildString(this, sb);
            sb.append(' ');
            rights[0].buildString(this, sb);
        } else {
            throw new QueryException("Unknown operator: " + name);
        }
    }

    private static void checkOperandCount(ICondition condition, IRightOperand[] rights, int min, int max) throws QueryException {
        if (rights.length < min || rights.length > max) {
            throw new QueryException("Operator " + condition.getOperator().getName() + " cannot take "
                    + rights.length + " right operand(s): " + condition);
        }
    }

    /**
     * The LIKE pattern of a value: for STARTSWITH the value, its wildcards escaped, then %; for
     * includes the value itself if it holds a %, else the escaped value between two %.
     */
    private static String likePattern(IRightOperand right, boolean startsWith) throws QueryException {
        if (!(right instanceof IValue) || ((IValue) right).getValueString() == null) {
            throw new QueryException("LIKE and STARTSWITH take a text value, not " + right);
        }
        String text = ((IValue) right).getValueString();
        if (startsWith) {
            return escapeLike(text) + "%";
        }
        return text.indexOf('%') >= 0 ? text : "%" + escapeLike(text) + "%";
    }

    private static String escapeLike(String text) {
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c == '%' || c == '_' || c == LIKE_ESCAPE) {
                sb.append(LIKE_ESCAPE);
            }
            sb.append(c);
        }
        return sb.toString();
    }

    // ------------------------------------------------------------------ ordering

    public void buildOrderBy(IOrderBy orderBy, StringBuffer sb) throws QueryException {
        IOrderByExpression[] expressions = orderBy.getOrderByExpressions();
        List parts = new ArrayList();
        for (int i = 0; expressions != null && i < expressions.length; i++) {
            if (expressions[i] != null) {
                StringBuffer part = new StringBuffer();
                expressions[i].buildString(this, part);
                parts.add(part);
            }
        }
        join(parts, ", ", false, sb);
    }

    /**
     * Writes "ORDER BY ..." when the query orders its results, else nothing.
     */
    public void buildOrderBy(ISelectQuery selectQuery, StringBuffer sb) throws QueryException {
        if (selectQuery.getOrderBy() != null) {
            StringBuffer list = new StringBuffer();
            selectQuery.getOrderBy().buildString(this, list);
            if (list.length() > 0) {
                sb.append("ORDER BY ").append(list);
            }
        }
    }

    /**
     * Writes the element and its direction: ASC, or DESC for the model's DES; no operator
     * leaves the database's ascending default.
     */
    public void buildOrderByExpression(IOrderByExpression orderByExpression, StringBuffer sb) throws QueryException {
        if (orderByExpression.getOrderByElement() == null) {
            throw new QueryException("An ordering expression has no element");
        }
        orderByExpression.getOrderByElement().buildString(this, sb);
        IOperator direction = orderByExpression.getOperator();
        if (direction != null) {
            if (!"ASC".equals(direction.getName()) && !"DES".equals(direction.getName())) {
                throw new QueryException("Unknown ordering direction: " + direction.getName());
            }
            sb.append(' ');
            direction.buildString(this, sb);
        }
    }

    // ------------------------------------------------------------------ values

    /**
     * Converts a value's text to the object bound for it, by its java.sql.Types code. Numeric
     * types give a BigDecimal, or the text itself if it is not a number (the rules type every
     * class they do not know as INTEGER).
     */
    protected Object toBindValue(IValue value) throws QueryException {
        String text = value.getValueString();
        if (text == null) {
            throw new QueryException("A value has no text: " + value);
        }
        switch (value.getDataType()) {
        case Types.DATE:
            return toDate(text);
        case Types.TIMESTAMP:
            java.util.Date date = parseDateTime(text);
            return date instanceof Timestamp ? date : new Timestamp(date.getTime());
        case Types.TIME:
        case 94: // PdmTime, a time of day
            return toTime(text);
        case Types.BIT:
        case Types.BOOLEAN:
            String t = text.trim();
            if (t.equalsIgnoreCase("true") || t.equals("1")) {
                return bitValue(true);
            } else if (t.equalsIgnoreCase("false") || t.equals("0")) {
                return bitValue(false);
            }
            throw new QueryException("Not a boolean value: " + text);
        case Types.TINYINT:
        case Types.SMALLINT:
        case Types.INTEGER:
        case Types.BIGINT:
        case Types.REAL:
        case Types.FLOAT:
        case Types.DOUBLE:
        case Types.NUMERIC:
        case Types.DECIMAL:
            try {
                return new BigDecimal(text.trim());
            } catch (NumberFormatException e) {
                return text;
            }
        default:
            return text;
        }
    }

    /**
     * The object bound for a boolean value: a Boolean in the generic dialect.
     */
    protected Object bitValue(boolean value) {
        return Boolean.valueOf(value);
    }

    private static java.sql.Date toDate(String text) throws QueryException {
        try {
            return java.sql.Date.valueOf(text.trim());
        } catch (IllegalArgumentException e) {
            return new java.sql.Date(parseDateTime(text).getTime());
        }
    }

    private static Time toTime(String text) throws QueryException {
        String t = text.trim();
        try {
            return Time.valueOf(t.matches("\\d{1,2}:\\d{2}") ? t + ":00" : t);
        } catch (IllegalArgumentException e) {
            return new Time(parseDateTime(text).getTime());
        }
    }

    /**
     * Reads a date and time as JDBC writes it (yyyy-mm-dd[ hh:mm:ss[.f...]], also with a T
     * before the time, or without seconds) or as java.util.Date.toString writes it.
     */
    private static java.util.Date parseDateTime(String text) throws QueryException {
        String t = text.trim().replace('T', ' ');
        try {
            return Timestamp.valueOf(t);
        } catch (IllegalArgumentException e) {
            // next form
        }
        try {
            return java.sql.Date.valueOf(t);
        } catch (IllegalArgumentException e) {
            // next form
        }
        String[] patterns = {"yyyy-MM-dd HH:mm", "EEE MMM dd HH:mm:ss zzz yyyy"};
        for (int i = 0; i < patterns.length; i++) {
            SimpleDateFormat format = new SimpleDateFormat(patterns[i], Locale.US);
            format.setLenient(false);
            try {
                return format.parse(i == 0 ? t : text.trim());
            } catch (ParseException e) {
                // next form
            }
        }
        throw new QueryException("Not a date or time: " + text);
    }

    // ------------------------------------------------------------------ helpers

    private static void join(List parts, String separator, boolean parenthesize, StringBuffer sb) {
        for (int i = 0; i < parts.size(); i++) {
            if (i > 0) {
                sb.append(separator);
            }
            sb.append(parenthesize ? "(" + parts.get(i) + ")" : parts.get(i).toString());
        }
    }

    /**
     * Starts a new list of values, before a String form renders a piece that can hold values:
     * removes the bind values of an earlier statement from the map.
     */
    protected void startValues() {
        for (Iterator it = variableMap.keySet().iterator(); it.hasNext();) {
            if (it.next() instanceof Integer) {
                it.remove();
            }
        }
        parameterCount = 0;
    }

    public String buildSelectQuery(ISelectQuery selectQuery) throws QueryException {
        String sql = super.buildSelectQuery(selectQuery);
        if (log.isDebugEnabled()) {
            log.debug("buildSelectQuery", sql, getParameters(variableMap));
        }
        return sql;
    }
}
