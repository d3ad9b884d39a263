/*
 * Writes users into the USERS table of the test database through JDBC and converts users to and
 * from csv text. add, sync and delete build SQL from those of the resource's properties that are
 * USERS columns and bind their values as parameters. They run it through update, which opens a
 * TableDomain connection for each statement and closes it afterwards. The stream methods accept
 * only "csv". Reading maps each line's values onto the header names, and writing always emits all
 * six columns. The only state an instance holds is inits, the count of successful init calls.
 */
package com.ibm.websphere.personalization.resources;

import com.ibm.websphere.personalization.RequestContext;
import com.ibm.websphere.personalization.testdb.TableDomain;
import com.ibm.websphere.personalization.testdb.TableResource;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;
import java.util.Vector;

/**
 * An application's version 3 manager of the USERS table of the test database. Its stream
 * format "csv" is a header line of property names, then one line of values per resource.
 */
public class UserManager implements ResourceManager3 {

	/**
	 * Filters which resource properties reach SQL and fixes the column order of every export.
	 */
	private static final List<String> COLUMNS = Arrays.asList("id", "name", "age", "status", "city", "interest");

	/** Number of init calls this manager got. */
	public int inits;

	public void add(Resource resource, RequestContext context) throws AddResourceException, DuplicateResourceException {
		List<String> names = names(resource);
		// One placeholder per column: names [id, name, city] give "?,?,?".
		String marks = String.join(",", Collections.nCopies(names.size(), "?"));
		try {
			// With those names the statement is INSERT INTO USERS (id,name,city) VALUES (?,?,?),
			// with values bound in the same order; only the SQLException message is kept.
			update("INSERT INTO USERS (" + String.join(",", names) + ") VALUES (" + marks + ")", values(resource, names));
		} catch (SQLException e) {
			throw new AddResourceException(e.getMessage());
		}
	}

	public void delete(Resource resource, RequestContext context) throws DeleteResourceException {
		try {
			// A count of zero rows means no such id. The DeleteResourceException thrown here is
			// not an SQLException, so it leaves the method as is.
			if (update("DELETE FROM USERS WHERE ID = ?", Collections.<Object>singletonList(resource.getId())) == 0) {
				throw new DeleteResourceException("No user " + resource.getId());
			}
		} catch (SQLException e) {
			throw new DeleteResourceException(e.getMessage());
		}
	}

	public void sync(Resource resource, RequestContext context) throws ResourceUpdateException {
		List<String> names = names(resource);
		List<Object> values = values(resource, names);
		// The id goes last to match the trailing WHERE ID = ?.
		values.add(resource.getId());
		try {
			// Names [id, name, city] give "UPDATE USERS SET id = ?, name = ?, city = ? WHERE ID =
			// ?", which also sets id to its own value.
			if (update("UPDATE USERS SET " + String.join(" = ?, ", names) + " = ? WHERE ID = ?", values) == 0) {
				throw new ResourceUpdateException("No user " + resource.getId());
			}
		} catch (SQLException e) {
			throw new ResourceUpdateException(e.getMessage());
		}
	}

	public Resource createResourceFromStream(InputStreamReader reader, RequestContext context, String format)
			throws CreateResourceFromStreamException {
		Enumeration all = createResourcesFromStream(reader, context, format);
		// Reads the whole stream and keeps only the first user, or null when there are no data
		// lines.
		return all.hasMoreElements() ? (Resource) all.nextElement() : null;
	}

	public Enumeration createResourcesFromStream(InputStreamReader reader, RequestContext context, String format)
			throws CreateResourceFromStreamException {
		// The exception is built up front and is thrown only when the format is not "csv".
		checkFormat(format, new CreateResourceFromStreamException("Unknown format " + format));
		Vector<Resource> resources = new Vector<Resource>();
		try {
			BufferedReader in = new BufferedReader(reader);
			String[] header = in.readLine().split(",");
			// Reading stops at end of stream or at the first empty line.
			for (String line = in.readLine(); line != null && line.length() > 0; line = in.readLine()) {
				// A limit of -1 keeps trailing empty fields, so "bob,,," splits into four values
				// rather than one.
				String[] values = line.split(",", -1);
				TableResource resource = new TableResource();
				for (int i = 0; i < header.length; i++) {
					// Every value stays a String; an age is read as "19", not as a number.
					resource.put(header[i], values[i]);
				}
				resources.add(resource);
			}
		} catch (IOException e) {
			throw new CreateResourceFromStreamException(e.toString());
		}
		return resources.elements();
	}

	public void writeResourceToStream(OutputStreamWriter writer, Resource resource, RequestContext context, String format)
			throws WriteResourceToStreamException {
		// A single resource goes through the list writer, so it also gets the header line.
		writeResourcesToStream(writer, new Vector<Resource>(Collections.singletonList(resource)).elements(), context, format);
	}

	public void writeResourcesToStream(OutputStreamWriter writer, Enumeration resources, RequestContext context, String format)
			throws WriteResourceToStreamException {
		checkFormat(format, new WriteResourceToStreamException("Unknown format " + format));
		try {
			// The header is the fixed column list, whatever properties the resources carry.
			writer.write(String.join(",", COLUMNS) + "\n");
			while (resources.hasMoreElements()) {
				Resource resource = (Resource) resources.nextElement();
				List<String> line = new ArrayList<String>();
				for (String column : COLUMNS) {
					Object value = resource.get(column);
					// A missing or null property becomes an empty field.
					line.add(value == null ? "" : value.toString());
				}
				writer.write(String.join(",", line) + "\n");
			}
			// Flushes without closing; the caller keeps the writer and its stream.
			writer.flush();
		} catch (IOException e) {
			throw new WriteResourceToStreamException(e.toString());
		}
	}

	public String[] getSupportedStreamFormats() {
		return new String[] { "csv" };
	}

	public void init(RequestContext context) throws InitException {
		try {
			// The WHERE clause matches no rows, so the statement changes nothing. If it fails, the
			// failure becomes an InitException and inits is not counted.
			update("UPDATE USERS SET ID = ID WHERE 1 = 0", Collections.emptyList());
		} catch (SQLException e) {
			throw new InitException(e.getMessage());
		}
		inits++;
	}

	/**
	 * Generic so that each caller throws its own declared exception type.
	 */
	private static <E extends Exception> void checkFormat(String format, E unknown) throws E {
		if (!"csv".equals(format)) {
			throw unknown;
		}
	}

	/** The resource's properties that are columns of USERS. */
	private static List<String> names(Resource resource) {
		List<String> names = new ArrayList<String>();
		// Keeps the resource's key order and drops properties that are not USERS columns.
		for (Enumeration e = resource.keys(); e.hasMoreElements();) {
			String name = (String) e.nextElement();
			if (COLUMNS.contains(name)) {
				names.add(name);
			}
		}
		return names;
	}

	private static List<Object> values(Resource resource, List<String> names) {
		List<Object> values = new ArrayList<Object>();
		for (String name : names) {
			values.add(resource.get(name));
		}
		return values;
	}

	private static int update(String sql, List<?> parameters) throws SQLException {
		Connection c = TableDomain.connect();
		try {
			PreparedStatement ps = c.prepareStatement(sql);
			for (int i = 0; i < parameters.size(); i++) {
				// JDBC parameter indexes start at 1.
				ps.setObject(i + 1, parameters.get(i));
			}
			return ps.executeUpdate();
		} finally {
			// Closed in finally, so a failed statement still releases the connection.
			c.close();
		}
	}
}
