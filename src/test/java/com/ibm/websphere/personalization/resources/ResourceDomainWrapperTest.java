/*
 * Tests a ResourceDomainWrapper taken from the collection registry against the test database that
 * TestDatabase.setUp prepares before each test. Each test gets a wrapper by collection name
 * through domain(), runs lookups with the shared request context, and checks the returned ids and
 * the wrapper's paging figures. Two tests switch the rules-engine cache off through PersConfig,
 * and tearDown turns it back on. The tests that register extra collections depend on
 * TestDatabase.register. FlakyUsers and OlderUserDomains.V2 keep static state, so the tests reset
 * it before each scenario.
 */
package com.ibm.websphere.personalization.resources;

import static com.ibm.websphere.personalization.resources.ResourceTestSupport.context;
import static com.ibm.websphere.personalization.resources.ResourceTestSupport.ids;
import static com.ibm.websphere.personalization.resources.ResourceTestSupport.query;
import static com.ibm.websphere.personalization.testdb.TestDatabase.register;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.ibm.websphere.ce.cm.StaleConnectionException;
import com.ibm.websphere.personalization.PersConfig;
import com.ibm.websphere.personalization.RequestContext;
import com.ibm.websphere.personalization.resources.collections.ResourceCollectionRegistry;
import com.ibm.websphere.personalization.testdb.TestDatabase;
import com.ibm.websphere.personalization.testdb.UserDomain;
import com.ibm.websphere.query.base.Pagination;
import com.ibm.websphere.query.base.Query;
import com.ibm.websphere.query.base.QueryException;
import com.ibm.websphere.query.base.SelectQuery;

import java.sql.SQLException;
import java.util.Arrays;
import java.util.Collections;
import java.util.Enumeration;

import javax.naming.InitialContext;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * The wrapper finds resources by id, property and query over domains of each
 * generation, with paging figures and totals, and retries a stale connection once.
 */
public class ResourceDomainWrapperTest {

	/** Fails its first query with a QueryException of the given cause. */
	public static class FlakyUsers extends UserDomain {
		/**
		 * Static so that the instance the registry creates reads whatever the test last set; it
		 * becomes the cause of the QueryException from the first call.
		 */
		static Throwable cause;
		/**
		 * Counts the calls made since the test last set it to zero; nothing here resets it.
		 */
		static int calls;

		public Enumeration findResourcesByQuery(Query query, RequestContext context) throws QueryException {
			// The pre-increment makes only the first call after a reset fail (calls becomes 1),
			// and later calls reach UserDomain; a final count of 2 therefore means exactly one
			// retry.
			if (++calls == 1) {
				throw new QueryException("first call fails", cause);
			}
			return super.findResourcesByQuery(query, context);
		}
	}

	/** A user transaction that is active. */
	public static class ActiveTransaction {
		public int getStatus() {
			// 0 is the value of javax.transaction.Status.STATUS_ACTIVE, so a wrapper that reads
			// this object from JNDI sees a running transaction.
			return 0;
		}
	}

	/**
	 * Built anew in setUp for each test and passed to every lookup.
	 */
	private RequestContext ctx;

	@Before
	public void setUp() {
		TestDatabase.setUp();
		ctx = context();
	}

	@After
	public void tearDown() {
		// Restores the setting that two tests set to false, so their change does not reach later
		// tests.
		PersConfig.setString("rulesEngine.cache.enabled", "true");
	}

	/**
	 * The registry returns null for an unknown collection (see ResourceLookupTest), so an
	 * unregistered name fails here with a NullPointerException.
	 */
	private ResourceDomainWrapper domain(String collection) {
		return ResourceCollectionRegistry.getResourceCollection(collection, ctx).getResourceDomain(ctx);
	}

	@Test
	public void findsByIdPropertyAndQueryWithPagingAndTotal() throws Exception {
		ResourceDomainWrapper content = domain("content");
		assertEquals("New album", content.findById("c3", ctx).get("title"));
		assertEquals(Arrays.asList("c3", "c4"), ids(content.findResourcesByProperty("category", "music", ctx)));

		SelectQuery query = query("audience", "all", "priority");
		// Page 1 with size 2 is the second page. Three items match audience=all, so pages of two
		// leave only the third, c5, on it.
		query.setPagination(new Pagination(1, 2));
		assertEquals(Arrays.asList("c5"), ids(content.findResourcesByQuery(query, ctx)));
		// One item from that page is cached. The page is not the first one, and not all three
		// items are held.
		assertEquals(1, content.getItemsCached());
		assertEquals(1, content.getFirstPageRetrieved());
		assertFalse(content.getAllItemsCached());
		// Passing true asks for the total: 3 matches. The query's own pagination is expected to
		// come back unchanged, still page 1.
		content.findResourcesByQuery(query, true, ctx);
		assertEquals(3, content.getMaxAvailableItems());
		assertEquals(1, query.getPagination().getPage());
	}

	@Test
	public void withTheCacheOffTheDomainPagesAndCounts() throws Exception {
		PersConfig.setString("rulesEngine.cache.enabled", "false");
		ResourceDomainWrapper content = domain("content");
		SelectQuery query = query("category", "news", "price");
		// Page 0 with size 1 is the first page. Of the two news items ordered by price, it holds
		// c5.
		query.setPagination(new Pagination(0, 1));
		assertEquals(Collections.singletonList("c5"), ids(content.findResourcesByQuery(query, ctx)));
		content.findResourcesByQuery(query, true, ctx);
		assertEquals(2, content.getMaxAvailableItems());
		// a plain ResourceDomain3 knows no total
		ResourceDomainWrapper users = domain("users");
		assertEquals(Arrays.asList("bob", "carol"), ids(users.findResourcesByQuery(query("city", "Rome", "age"), true, ctx)));
		// The users domain gives -1 as the total even though the true flag asked for one.
		assertEquals(-1, users.getMaxAvailableItems());
	}

	@Test
	public void olderGenerationsGetTheirOwnContext() throws Exception {
		// Registers the two older-generation domain classes under their own collection names.
		register("users1", OlderUserDomains.V1.class);
		register("users2", OlderUserDomains.V2.class);
		ResourceContext resourceContext = new ResourceContext();
		// The wrapper is expected to hand this same ResourceContext object to version 2 calls.
		ctx.setResourceContext(resourceContext);

		ResourceDomainWrapper v2 = domain("users2");
		assertEquals("Bob", v2.findById("bob", ctx).get("name"));
		assertSame(resourceContext, OlderUserDomains.V2.lastContext);
		// Clearing it between calls makes each assertSame prove that the call just made passed the
		// context.
		OlderUserDomains.V2.lastContext = null;
		assertEquals(Arrays.asList("alice", "carol"), ids(v2.findResourcesByProperty("status", "gold", ctx)));
		assertSame(resourceContext, OlderUserDomains.V2.lastContext);
		OlderUserDomains.V2.lastContext = null;
		assertEquals(Arrays.asList("bob", "carol"), ids(v2.findResourcesByQuery(query("city", "Rome", "age"), ctx)));
		assertSame(resourceContext, OlderUserDomains.V2.lastContext);
		// For a version 2 domain no domain object is exposed, unlike the users collection in
		// ResourceLookupTest.
		assertNull(v2.getResourceDomainObject());

		ResourceDomainWrapper v1 = domain("users1");
		assertEquals("Alice", v1.findById("alice", ctx).get("name"));
		assertEquals(Arrays.asList("bob"), ids(v1.findResourcesByProperty("interest", "music", ctx)));
		// A version 1 domain answers a query with an empty enumeration rather than an exception.
		assertFalse("version 1 has no queries", v1.findResourcesByQuery(query("city", "Rome", "age"), ctx).hasMoreElements());
	}

	@Test
	public void aStaleConnectionIsRetriedOnceOutsideATransaction() throws Exception {
		// The test counts the calls that reach FlakyUsers, so results must not come from the
		// cache.
		PersConfig.setString("rulesEngine.cache.enabled", "false");
		register("flaky", FlakyUsers.class);
		ResourceDomainWrapper flaky = domain("flaky");
		SelectQuery rome = query("city", "Rome", "age");

		FlakyUsers.cause = new StaleConnectionException("connection reset");
		FlakyUsers.calls = 0;
		assertEquals(Arrays.asList("bob", "carol"), ids(flaky.findResourcesByQuery(rome, ctx)));
		// The stale connection is retried once, and the second call returns the Rome users ordered
		// by age.
		assertEquals(2, FlakyUsers.calls);

		FlakyUsers.cause = new SQLException("syntax");
		FlakyUsers.calls = 0;
		// Any other SQLException cause gets no retry, and the wrapper returns an empty result
		// instead of throwing.
		assertFalse(flaky.findResourcesByQuery(rome, ctx).hasMoreElements());
		assertEquals(1, FlakyUsers.calls);

		FlakyUsers.cause = new StaleConnectionException("connection reset");
		FlakyUsers.calls = 0;
		// With an active transaction bound, even a stale connection is not retried.
		new InitialContext().rebind("java:comp/UserTransaction", new ActiveTransaction());
		try {
			assertFalse(flaky.findResourcesByQuery(rome, ctx).hasMoreElements());
			assertEquals(1, FlakyUsers.calls);
		} finally {
			// Unbinding in finally keeps the binding from reaching other tests when an assertion
			// fails.
			new InitialContext().unbind("java:comp/UserTransaction");
		}
	}
}
