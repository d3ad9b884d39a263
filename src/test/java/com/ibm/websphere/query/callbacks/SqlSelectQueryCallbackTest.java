/*
 * Tests RuntimeSelectQueryCallback against the in-memory test database. Each test builds
 * SelectQuery objects with the helpers at the end, renders them for a database code, binds the
 * values SqlSelectQueryCallback.getParameters takes from the variables map in order, runs the
 * statement on H2 and compares the ids returned. It also covers booleans, dates, nested and empty
 * predicates, collection params, aliased joins and the inputs that must raise a QueryException.
 */
package com.ibm.websphere.query.callbacks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.ibm.websphere.personalization.testdb.TestDatabase;
import com.ibm.websphere.personalization.utils.RuntimeSelectQueryCallback;
import com.ibm.websphere.query.base.ArithmeticCondition;
import com.ibm.websphere.query.base.Attribute;
import com.ibm.websphere.query.base.Condition;
import com.ibm.websphere.query.base.From;
import com.ibm.websphere.query.base.IRightOperand;
import com.ibm.websphere.query.base.Join;
import com.ibm.websphere.query.base.Limit;
import com.ibm.websphere.query.base.Operator;
import com.ibm.websphere.query.base.OrderBy;
import com.ibm.websphere.query.base.OrderByExpression;
import com.ibm.websphere.query.base.Predicate;
import com.ibm.websphere.query.base.PredicateBase;
import com.ibm.websphere.query.base.QueryException;
import com.ibm.websphere.query.base.Select;
import com.ibm.websphere.query.base.SelectQuery;
import com.ibm.websphere.query.base.Table;
import com.ibm.websphere.query.base.Value;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * RuntimeSelectQueryCallback renders a select query as the SQL of the database code it
 * is given, with every value as a ? marker kept in order for binding, and that SQL selects the
 * expected rows of the test database's CONTENT table.
 */
public class SqlSelectQueryCallbackTest {

    @BeforeClass
    public static void database() {
        // Recreates the tables and empties the cache once before the tests here, so every row id
        // they expect comes from the fixed schema script.
        TestDatabase.setUp();
    }

    @Test
    public void rendersAndRunsOneQueryForEveryDatabaseCode() throws Exception {
        // The IN and BETWEEN conditions are ANDed, then ORed with a prefix match on title; the
        // rendered text shows the inner group in parentheses.
        SelectQuery query = content(or(and(cond("category", Types.VARCHAR, "IN", "sports", "music"),
                cond("price", Types.INTEGER, "BETWEEN", "10", "100")), cond("title", Types.VARCHAR, "STARTSWITH", "Mar")));
        // DES is written out as DESC in the SQL.
        query.setOrderBy(order("priority", "DES", "id", "ASC"));
        query.setLimit(new Limit(3));

        Map vars = new HashMap();
        RuntimeSelectQueryCallback generic = new RuntimeSelectQueryCallback(null, vars, 99);
        // Rendering twice into the same vars leaves only the second statement's five values, not
        // ten.
        generic.buildSelectQuery(query);
        // Each value becomes one ?: two for IN, two for BETWEEN (bound as BigDecimal since they
        // are INTEGER) and one for STARTSWITH, whose value gets a trailing % and an escape clause;
        // the limit of 3 becomes FETCH FIRST 3 ROWS ONLY.
        assertEquals("SELECT * FROM CONTENT WHERE (category IN (?, ?) AND price BETWEEN ? AND ?) OR title LIKE ? ESCAPE '!'"
                + " ORDER BY priority DESC, id ASC FETCH FIRST 3 ROWS ONLY", generic.buildSelectQuery(query));
        // a second statement starts a new list of values
        assertEquals(Arrays.asList("sports", "music", new BigDecimal("10"), new BigDecimal("100"), "Mar%"),
                SqlSelectQueryCallback.getParameters(vars));

        // Every listed code has to render SQL that H2 accepts and that returns the same three ids
        // in the same order.
        for (int code : new int[] {0, 1, 2, 4, 9, 10, 11, 12, 99}) {
            assertEquals("database code " + code, Arrays.asList("c6", "c1", "c3"), run(code, query, null));
        }
        // Code 4 applies the limit by wrapping the statement in an outer ROWNUM filter, and code 6
        // adds an OPTIMIZE FOR clause after FETCH FIRST; neither is run on H2.
        String oracle = new RuntimeSelectQueryCallback(null, null, 4).buildSelectQuery(query);
        assertTrue(oracle, oracle.startsWith("SELECT * FROM (SELECT * FROM CONTENT WHERE ") && oracle.endsWith(") WHERE ROWNUM <= 3"));
        String db2zos = new RuntimeSelectQueryCallback(null, null, 6).buildSelectQuery(query);
        assertTrue(db2zos, db2zos.endsWith("FETCH FIRST 3 ROWS ONLY OPTIMIZE FOR 3 ROWS"));
    }

    @Test
    public void booleansAreBoundAsTheDialectKeepsThem() throws Exception {
        // BIT values are bound per database code: Boolean.TRUE for codes 0 and 99, the integer 1
        // for every other code listed.
        SelectQuery query = content(cond("flag", Types.BIT, "=", "true"));
        for (int code : new int[] {0, 1, 2, 4, 6, 9, 10, 11, 12, 99}) {
            Map vars = new HashMap();
            new RuntimeSelectQueryCallback(null, vars, code).buildSelectQuery(query);
            Object expected = code == 0 || code == 99 ? (Object) Boolean.TRUE : (Object) Integer.valueOf(1);
            assertEquals("database code " + code, Arrays.asList(expected), SqlSelectQueryCallback.getParameters(vars));
        }
    }

    @Test
    public void eachConditionSelectsTheExpectedRows() throws Exception {
        // price * priority > 100 puts an arithmetic expression on the left side; only c2 passes.
        ArithmeticCondition total = new ArithmeticCondition();
        total.setArithmeticOperation("*");
        total.addArithmeticConditionElement(new Attribute("price", Types.INTEGER));
        total.addArithmeticConditionElement(new Attribute("priority", Types.INTEGER));
        assertRows("c2", new Condition(total, new Operator(">"), new Value("100", Types.INTEGER)));
        assertRows("c2", cond("title", Types.VARCHAR, "LIKE", "tick"));
        assertRows("c1 c5 c6", cond("title", Types.VARCHAR, "LIKE", "M%"));
        // Where LIKE with M% matches three titles, STARTSWITH with the same text matches none, so
        // its % does not act as a wildcard.
        assertRows("", cond("title", Types.VARCHAR, "STARTSWITH", "M%"));
        assertRows("c1 c2 c3 c4 c5 c6", cond("audience", Types.VARCHAR, "ISNOT", "NULL"));
        // Every row has an audience, per the ISNOT NULL line above, so IS NULL selects nothing.
        assertRows("", cond("audience", Types.VARCHAR, "IS", "NULL"));
        assertRows("c4 c5 c6", cond("published", Types.TIMESTAMP, ">", "2026-04-01"));
        // The DATE value is java.util.Date's default text for the same midnight, so the callback
        // has to parse that form; it selects exactly the rows the TIMESTAMP line does not.
        String dateText = new java.util.Date(Timestamp.valueOf("2026-04-01 00:00:00").getTime()).toString();
        assertRows("c1 c2 c3", cond("published", Types.DATE, "<", dateText));
        assertRows("c2 c4", and(cond("priority", Types.INTEGER, "<=", "2"), cond("audience", Types.VARCHAR, "<>", "all")));
        assertRows("c3 c4", cond("category", -1, "MVANY", "music"));
        // an empty nested predicate adds nothing
        Predicate nested = and(new Predicate(), cond("category", Types.VARCHAR, "=", "music"));
        // A base added after construction joins the same AND, and priority, used with INTEGER
        // elsewhere, is compared here with a DOUBLE value.
        nested.addPredicateBase(cond("priority", Types.DOUBLE, "=", "2"));
        assertRows("c3", nested);
        // With no conditions at all the query selects all six rows.
        assertRows("c1 c2 c3 c4 c5 c6", new Predicate());

        SelectQuery params = content(cond("category", Types.VARCHAR, "=", "music"));
        // Collection params are combined with the predicate: together they leave only c4.
        params.setCollectionParams(new Condition[] {cond("audience", Types.VARCHAR, "=", "gold")});
        assertEquals(Arrays.asList("c4"), run(0, params, null));
    }

    @Test
    public void joinsAliasedTablesAndSelectsTheirColumns() throws Exception {
        // Table names map to aliases; the rendered SQL uses c and u in FROM, in JOIN and for every
        // column given a table.
        Map aliases = new HashMap();
        aliases.put("CONTENT", "c");
        aliases.put("USERS", "u");
        Table users = new Table("USERS");
        Table content = new Table("CONTENT");
        From from = new From(content);
        Attribute category = new Attribute("category");
        category.setTable(content);
        // The join's right attribute has no table of its own and is rendered with the joined
        // table's alias u.
        from.addJoin(new Join(users, category, new Attribute("interest")));
        Select select = new Select();
        Attribute id = new Attribute("id");
        id.setTable(content);
        select.addAttribute(id);
        Attribute status = new Attribute("status");
        status.setTable(users);
        SelectQuery query = new SelectQuery();
        query.setFrom(from);
        query.setSelect(select);
        query.setPredicate(new Condition(status, new Operator("="), new Value("gold")));
        // The ordering attribute has no table, so ORDER BY keeps the bare name.
        query.setOrderBy(order("id", "ASC"));
        assertEquals("SELECT c.id FROM CONTENT c JOIN USERS u ON c.category = u.interest WHERE u.status = ? ORDER BY id ASC",
                new RuntimeSelectQueryCallback(aliases, null, 0).buildSelectQuery(query));
        assertEquals(Arrays.asList("c1", "c2", "c5", "c6"), run(0, query, aliases));
    }

    @Test
    public void partsSqlCannotExpressAreRefused() throws Exception {
        // Each case must raise a QueryException: no FROM, a missing attribute, operator or value,
        // an unknown operator, a predicate as right operand, wrong value counts for BETWEEN or =,
        // IS with anything but NULL, an unparsable timestamp, two bases without an operator, an
        // unknown direction.
        assertFails(new SelectQuery());
        assertFails(content(new Condition(null, new Operator("="), new Value("x"))));
        assertFails(content(new Condition(new Attribute("title"), null, new Value("x"))));
        assertFails(content(new Condition(new Attribute("title"), new Operator("="), new Value(null))));
        assertFails(content(cond("title", Types.VARCHAR, "isExactly", "x")));
        assertFails(content(new Condition(new Attribute("parent"), new Operator("="), new Predicate())));
        assertFails(content(cond("price", Types.INTEGER, "BETWEEN", "1")));
        assertFails(content(cond("price", Types.INTEGER, "=", "1", "2")));
        assertFails(content(cond("audience", Types.VARCHAR, "IS", "gold")));
        assertFails(content(cond("published", Types.TIMESTAMP, ">", "yesterday")));
        Predicate noOperator = new Predicate();
        noOperator.addPredicateBase(cond("id", Types.VARCHAR, "=", "c1"));
        noOperator.addPredicateBase(cond("id", Types.VARCHAR, "=", "c2"));
        assertFails(content(noOperator));
        SelectQuery sideways = content(null);
        sideways.setOrderBy(order("id", "SIDEWAYS"));
        assertFails(sideways);
    }

    // ------------------------------------------------------------------ helpers

    private static void assertFails(SelectQuery query) {
        // Only a QueryException counts as refusal; any other exception escapes and fails the test.
        try {
            new RuntimeSelectQueryCallback(null, null, 0).buildSelectQuery(query);
            fail("rendered a query SQL cannot express");
        } catch (QueryException expected) {
            // refused
        }
    }

    private static void assertRows(String ids, PredicateBase predicate) throws Exception {
        SelectQuery query = content(predicate);
        query.setOrderBy(order("id", "ASC"));
        // Splitting an empty string would give one empty id, so no ids is turned into an empty
        // list.
        List<String> expected = ids.length() == 0 ? new ArrayList<String>() : Arrays.asList(ids.split(" "));
        assertEquals(predicate.toString(), expected, run(0, query, null));
    }

    /** Renders the query for the database code and runs it; returns the first column of each row. */
    private static List<String> run(int code, SelectQuery query, Map aliases) throws Exception {
        Map vars = new HashMap();
        // Each render gets a new vars map, so the bound parameters are exactly this statement's.
        String sql = new RuntimeSelectQueryCallback(aliases, vars, code).buildSelectQuery(query);
        List<String> ids = new ArrayList<String>();
        // Connects through DriverManager to the same in-memory URL rather than the bound data
        // source; DB_CLOSE_DELAY=-1 in that URL keeps the data between connections.
        Connection c = DriverManager.getConnection(TestDatabase.URL, "sa", "");
        try {
            PreparedStatement ps = c.prepareStatement(sql);
            List parameters = SqlSelectQueryCallback.getParameters(vars);
            // JDBC parameters are 1-based, so list entry i binds marker i + 1, in the order the
            // markers were rendered.
            for (int i = 0; i < parameters.size(); i++) {
                ps.setObject(i + 1, parameters.get(i));
            }
            ResultSet rs = ps.executeQuery();
            while (rs.next()) {
                ids.add(rs.getString(1));
            }
        } finally {
            c.close();
        }
        return ids;
    }

    private static SelectQuery content(PredicateBase predicate) {
        SelectQuery query = new SelectQuery();
        query.setFrom(new From(new Table("CONTENT")));
        query.setPredicate(predicate);
        return query;
    }

    private static Condition cond(String attribute, int type, String operator, String... values) {
        Condition condition = new Condition(new Attribute(attribute, type), new Operator(operator));
        // Every value takes the attribute's SQL type; no values gives an empty operand array, not
        // null.
        IRightOperand[] operands = new IRightOperand[values.length];
        for (int i = 0; i < values.length; i++) {
            operands[i] = new Value(values[i], type);
        }
        condition.setRightOperands(operands);
        return condition;
    }

    private static Predicate and(PredicateBase... bases) {
        return join("AND", bases);
    }

    private static Predicate or(PredicateBase... bases) {
        return join("OR", bases);
    }

    /**
     * A predicate holding more than one base needs this operator, as the refusal test shows.
     */
    private static Predicate join(String operator, PredicateBase... bases) {
        Predicate predicate = new Predicate();
        predicate.setOperator(new Operator(operator));
        for (PredicateBase base : bases) {
            predicate.addPredicateBase(base);
        }
        return predicate;
    }

    /** Ordering by attribute and direction pairs. */
    private static OrderBy order(String... pairs) {
        OrderBy orderBy = new OrderBy();
        // The arguments must come in attribute and direction pairs; an odd count reads past the
        // array's end.
        for (int i = 0; i < pairs.length; i += 2) {
            orderBy.addOrderByExpression(new OrderByExpression(new Operator(pairs[i + 1]), new Attribute(pairs[i])));
        }
        return orderBy;
    }
}
