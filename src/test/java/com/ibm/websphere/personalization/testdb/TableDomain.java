package com.ibm.websphere.personalization.testdb;

import com.ibm.websphere.personalization.RequestContext;
import com.ibm.websphere.personalization.resources.Resource;
import com.ibm.websphere.personalization.resources.ResourceDomain3;
import com.ibm.websphere.personalization.resources.SortingResourceDomain;
import com.ibm.websphere.personalization.utils.RuntimeSelectQueryCallback;
import com.ibm.websphere.query.base.From;
import com.ibm.websphere.query.base.IAttribute;
import com.ibm.websphere.query.base.IOrderBy;
import com.ibm.websphere.query.base.IOrderByExpression;
import com.ibm.websphere.query.base.ISelectQuery;
import com.ibm.websphere.query.base.Pagination;
import com.ibm.websphere.query.base.Query;
import com.ibm.websphere.query.base.QueryException;
import com.ibm.websphere.query.base.SelectQuery;
import com.ibm.websphere.query.base.Table;
import com.ibm.websphere.query.callbacks.SqlSelectQueryCallback;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.sql.DataSource;

/**
 * An application's resource domain over one table of the test database: each row is a
 * TableResource, each property a lower-case column name ("pzn.id" also names the ID column).
 * Queries are rendered by RuntimeSelectQueryCallback with every value bound as a JDBC
 * parameter; the query's pagination is applied to the rows it gives.
 */
public abstract class TableDomain implements ResourceDomain3, SortingResourceDomain {

	private final String table;

	/** Property name to column. */
	private final Map<String, String> columns = new HashMap<String, String>();

	protected TableDomain(String table, String... properties) {
		this.table = table;
		for (String property : properties) {
			columns.put(property, property.toUpperCase());
		}
		columns.put("pzn.id", "ID");
	}

	public Resource findById(String id, RequestContext context) {
		List<Resource> rows = select("SELECT * FROM " + table + " WHERE ID = ?", Collections.<Object>singletonList(id));
		return rows.isEmpty() ? null : rows.get(0);
	}

	public Enumeration findResourcesByProperty(String property, String value, RequestContext context) {
		String column = columns.get(property);
		if (column == null) {
			throw new IllegalArgumentException("No property " + property + " in " + table);
		}
		return Collections.enumeration(select("SELECT * FROM " + table + " WHERE " + column + " = ?",
				Collections.<Object>singletonList(value)));
	}

	public Enumeration findResourcesByQuery(Query query, RequestContext context) throws QueryException {
		return Collections.enumeration(page(run(query, true), query.getPagination()));
	}

	/**
	 * True when every ordering expression names a property of this table.
	 */
	public boolean orderBySupported(IOrderBy orderBy) {
		IOrderByExpression[] expressions = orderBy == null ? null : orderBy.getOrderByExpressions();
		for (int i = 0; expressions != null && i < expressions.length; i++) {
			if (!(expressions[i].getOrderByElement() instanceof IAttribute)
					|| !columns.containsKey(((IAttribute) expressions[i].getOrderByElement()).getName())) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Returns every row the query selects from this table (its pagination left aside), within
	 * its row limit or, for counting what is available, without it.
	 */
	protected List<Resource> run(Query query, boolean limited) throws QueryException {
		SelectQuery statement = new SelectQuery();
		statement.setFrom(new From(new Table(table)));
		statement.setPredicate(query.getPredicate());
		if (query instanceof ISelectQuery) {
			ISelectQuery select = (ISelectQuery) query;
			statement.setCollectionParams(select.getCollectionParams());
			statement.setOrderBy(select.getOrderBy());
			statement.setLimit(limited ? select.getLimit() : null);
		}
		Map variables = new HashMap(columns);
		String sql = new RuntimeSelectQueryCallback(null, variables, 0).buildSelectQuery(statement);
		try {
			return select(sql, SqlSelectQueryCallback.getParameters(variables));
		} catch (IllegalStateException e) {
			throw new QueryException(sql, e.getCause());
		}
	}

	/**
	 * Returns the rows of the page the pagination asks for; all of them without one.
	 */
	protected static <T> List<T> page(List<T> rows, Pagination pagination) {
		if (pagination == null) {
			return rows;
		}
		int from = Math.min(rows.size(), pagination.getPage() * pagination.getPageSize());
		return new ArrayList<T>(rows.subList(from, Math.min(rows.size(), from + pagination.getPageSize())));
	}

	/**
	 * Returns a connection from the data source bound in the naming service.
	 */
	public static Connection connect() throws SQLException {
		try {
			return ((DataSource) new InitialContext().lookup(TestDatabase.DATA_SOURCE)).getConnection();
		} catch (NamingException e) {
			throw new SQLException("No data source " + TestDatabase.DATA_SOURCE, e);
		}
	}

	/**
	 * Runs the statement with its parameters and returns its rows; a failure of the database
	 * is thrown as an IllegalStateException with the SQLException as its cause.
	 */
	protected static List<Resource> select(String sql, List<Object> parameters) {
		try {
			Connection c = connect();
			try {
				PreparedStatement ps = c.prepareStatement(sql);
				for (int i = 0; i < parameters.size(); i++) {
					ps.setObject(i + 1, parameters.get(i));
				}
				ResultSet rs = ps.executeQuery();
				ResultSetMetaData meta = rs.getMetaData();
				List<Resource> rows = new ArrayList<Resource>();
				while (rs.next()) {
					Map<String, Object> row = new LinkedHashMap<String, Object>();
					for (int i = 1; i <= meta.getColumnCount(); i++) {
						row.put(meta.getColumnLabel(i).toLowerCase(), rs.getObject(i));
					}
					rows.add(new TableResource(row));
				}
				return rows;
			} finally {
				c.close();
			}
		} catch (SQLException e) {
			throw new IllegalStateException(e.getMessage(), e);
		}
	}
}
