package com.ibm.websphere.personalization.testdb;

import com.ibm.websphere.personalization.PersConfig;
import com.ibm.websphere.personalization.resources.cache.CacheManager;

import java.io.InputStream;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.Scanner;

import javax.naming.InitialContext;

import org.h2.jdbcx.JdbcDataSource;

/**
 * The shared test database: an in-memory H2 database made from testdb/schema.sql, bound in
 * the naming service as {@link #DATA_SOURCE}, behind the resource collections "content"
 * (ContentDomain) and "users" (UserDomain), both of TableResource objects.
 */
public final class TestDatabase {

	public static final String URL = "jdbc:h2:mem:pzn;DB_CLOSE_DELAY=-1";

	/** Name under which the data source is bound. */
	public static final String DATA_SOURCE = "jdbc/pzn";

	private TestDatabase() {
	}

	/**
	 * (Re)creates the tables with their fixed rows, binds the data source, registers the two
	 * collections in the settings and empties the cache, so nothing cached from earlier data
	 * survives.
	 */
	public static synchronized void setUp() {
		try {
			InputStream in = TestDatabase.class.getResourceAsStream("/testdb/schema.sql");
			String script = new Scanner(in, "UTF-8").useDelimiter("\\A").next();
			in.close();
			Connection c = DriverManager.getConnection(URL, "sa", "");
			try {
				Statement s = c.createStatement();
				s.execute("DROP ALL OBJECTS");
				for (String sql : script.replaceAll("(?m)^--.*$", "").split(";")) {
					if (sql.trim().length() > 0) {
						s.execute(sql);
					}
				}
			} finally {
				c.close();
			}
			JdbcDataSource ds = new JdbcDataSource();
			ds.setURL(URL);
			ds.setUser("sa");
			new InitialContext().rebind(DATA_SOURCE, ds);
		} catch (Exception e) {
			throw new IllegalStateException("Cannot set up the test database", e);
		}
		register("content", ContentDomain.class);
		register("users", UserDomain.class);
		CacheManager.invalidate();
	}

	/**
	 * Registers a resource collection in the settings: its resource domain class and the class
	 * of the resources it returns.
	 */
	public static void register(String collection, Class<?> domain) {
		PersConfig.setString("resourceCollection." + collection + ".domain", domain.getName());
		PersConfig.setString("resourceCollection." + collection + ".resource", TableResource.class.getName());
	}
}
