package com.ibm.websphere.personalization.testdb;

/**
 * The users of the test database (table USERS): a plain ResourceDomain3, whose query results
 * the cache keeps as an enumeration.
 */
public class UserDomain extends TableDomain {

	public UserDomain() {
		super("USERS", "id", "name", "age", "status", "city", "interest");
	}
}
