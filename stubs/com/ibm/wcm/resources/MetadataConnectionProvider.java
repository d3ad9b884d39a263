/*
 * Stand-in for the content manager's MetadataConnectionProvider interface: implemented by a
 * resource domain or manager that can hand out a connection to the store of its collection
 * and describe that store (schema, base table, key columns, SQL dialect).
 */
package com.ibm.wcm.resources;

import com.ibm.websphere.personalization.RequestContext;
import com.ibm.websphere.query.base.ISelectQueryCallback;

public interface MetadataConnectionProvider {

	/** Returns a connection to the store, for example a java.sql.Connection, or null. */
	Object getMetadataConnection(RequestContext context);

	/** Closes a connection got from getMetadataConnection; false if it was not closed. */
	boolean closeMetadataConnection(Object connection, RequestContext context);

	/** Returns true if the store's metadata can be read. */
	boolean supportsMetadata();

	/** Returns the name of the store's schema. */
	String getMetadataSchemaName();

	/** Returns the name of the table that holds the collection. */
	String getBaseTableName();

	/** Returns the names of the primary key columns. */
	String[] getPrimaryKeyColumnNames();

	/** Returns the callback that renders queries in the store's SQL dialect. */
	ISelectQueryCallback getMetadataCallback();
}
