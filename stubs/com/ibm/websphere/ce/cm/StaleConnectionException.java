/*
 * Stand-in for the application server's StaleConnectionException: the SQLException a data
 * source raises when a pooled connection to the database is no longer usable, so the work
 * may be retried on a new connection.
 */
package com.ibm.websphere.ce.cm;

import java.sql.SQLException;

public class StaleConnectionException extends SQLException {

	public StaleConnectionException(String reason) {
		super(reason);
	}
}
