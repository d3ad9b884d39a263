package com.ibm.websphere.personalization.resources;

import com.ibm.websphere.personalization.testdb.UserDomain;
import com.ibm.websphere.query.base.Query;
import com.ibm.websphere.query.base.QueryException;

import java.util.Enumeration;

/**
 * Application domains of the older generations over the users of the test database.
 */
public class OlderUserDomains {

	/** A version 1 domain. */
	public static class V1 implements ResourceDomain {
		private final UserDomain users = new UserDomain();

		public Resource findById(String id) {
			return users.findById(id, null);
		}

		public Enumeration findResourcesByProperty(String property, String value) {
			return users.findResourcesByProperty(property, value, null);
		}
	}

	/** A version 2 domain; it records the ResourceContext of its last call. */
	public static class V2 implements ResourceDomain2 {
		private final UserDomain users = new UserDomain();
		static ResourceContext lastContext;

		public Resource findById(String id, ResourceContext context) {
			lastContext = context;
			return users.findById(id, null);
		}

		public Enumeration findResourcesByProperty(String property, String value, ResourceContext context) {
			lastContext = context;
			return users.findResourcesByProperty(property, value, null);
		}

		public Enumeration findResourcesByQuery(Query query, ResourceContext context) throws QueryException {
			lastContext = context;
			return users.findResourcesByQuery(query, null);
		}
	}
}
