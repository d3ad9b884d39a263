/*
 * Runs finds on the users and content collections of the test database with the cache switched on
 * and off through PersConfig, and inspects the map bound under CacheManager.DEFAULT_CACHE_NAME to
 * see what was stored. Rows are changed directly over JDBC, so a stale cached answer can be told
 * apart from a fresh read. Changes made through ResourceManagerWrapper or CacheManager.invalidate
 * make the next find read the database again. The concurrency test drives EnumerationProxy and the
 * QUERY_RUNNING marker from several threads, using latches and thread-state polling.
 */
package com.ibm.websphere.personalization.resources;

import static com.ibm.websphere.personalization.resources.ResourceTestSupport.context;
import static com.ibm.websphere.personalization.resources.ResourceTestSupport.ids;
import static com.ibm.websphere.personalization.resources.ResourceTestSupport.query;
import static com.ibm.websphere.personalization.resources.ResourceTestSupport.user;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.ibm.websphere.personalization.PersConfig;
import com.ibm.websphere.personalization.RequestContext;
import com.ibm.websphere.personalization.resources.cache.CacheManager;
import com.ibm.websphere.personalization.resources.cache.EnumerationProxy;
import com.ibm.websphere.personalization.resources.cache.FindByQueryCacheIdGenerator;
import com.ibm.websphere.personalization.resources.cache.FindByIdCacheIdGenerator;
import com.ibm.websphere.personalization.resources.collections.ResourceCollection;
import com.ibm.websphere.personalization.resources.collections.ResourceCollectionRegistry;
import com.ibm.websphere.personalization.testdb.TableDomain;
import com.ibm.websphere.personalization.testdb.TestDatabase;
import com.ibm.websphere.query.base.Query;

import java.sql.Connection;
import java.util.Arrays;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.FutureTask;

import javax.naming.InitialContext;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * With the cache on, repeated finds are answered from the DistributedMap until a
 * manager changes the collection or the cache is invalidated; with it off nothing is stored.
 */
public class ResourceCacheTest {

	/**
	 * Rebuilt before each test, so no context or collection carries over between tests.
	 */
	private RequestContext ctx;
	private ResourceCollection users;

	@Before
	public void setUp() {
		TestDatabase.setUp();
		ctx = context();
		users = ResourceCollectionRegistry.getResourceCollection("users", ctx);
	}

	@After
	public void tearDown() {
		// Both the global flag and the users flag are switched back on, since a test may turn off
		// either.
		PersConfig.setString("rulesEngine.cache.enabled", "true");
		PersConfig.setString("rulesEngine.cache.enabled.users", "true");
	}

	/** Changes the database behind the runtime's back. */
	private static void sql(String update) throws Exception {
		// Bypasses the resource managers, so the cache is not told of the change.
		Connection c = TableDomain.connect();
		try {
			c.createStatement().executeUpdate(update);
		} finally {
			c.close();
		}
	}

	private static Map cache() throws Exception {
		// The cache map is looked up in the naming service, so tests can check its keys and
		// emptiness directly.
		return (Map) new InitialContext().lookup(CacheManager.DEFAULT_CACHE_NAME);
	}

	private String city(String id) {
		// Goes through the wrapper each time; once the id is stored, the answer comes from the
		// cache.
		return (String) users.getResourceDomain(ctx).findById(id, ctx).get("city");
	}

	private Object inRome() throws Exception {
		// Ids of the users in Rome, ordered by name, turned into a list by ids.
		return ids(users.getResourceDomain(ctx).findResourcesByQuery(query("city", "Rome", "name"), ctx));
	}

	@Test
	public void findsAreCachedUntilAManagerChangesTheCollection() throws Exception {
		assertEquals("Rome", city("bob"));
		// The find-by-id key is built from the collection name and the id.
		assertTrue(cache().containsKey(FindByIdCacheIdGenerator.getId("users", "bob")));
		assertEquals(Arrays.asList("bob", "carol"), inRome());
		sql("UPDATE USERS SET CITY = 'Oslo' WHERE ID IN ('bob', 'carol')");
		// Still Rome after the direct update, so both finds were answered from the cache.
		assertEquals("Rome", city("bob"));
		assertEquals(Arrays.asList("bob", "carol"), inRome());

		ResourceManagerWrapper manager = new ResourceManagerWrapper(new UserManager(), users);
		// The sync clears the collection's cached finds, so both finds read the database: bob is
		// now in Paris, and carol's earlier direct change to Oslo also shows, leaving Rome empty.
		manager.sync(user("bob", "Bob", "Paris"), ctx);
		assertEquals("Paris", city("bob"));
		assertEquals(Collections.emptyList(), inRome());
		// Adding and then deleting dave through the manager each clear the cached query again.
		manager.add(user("dave", "Dave", "Rome"), ctx);
		assertEquals(Arrays.asList("dave"), inRome());
		manager.delete(user("dave", "Dave", "Rome"), ctx);
		assertEquals(Collections.emptyList(), inRome());
	}

	@Test
	public void invalidateRemovesAnEntryByItsKeyOrEverything() throws Exception {
		String summer = FindByIdCacheIdGenerator.getId(CacheManager.CAMPAIGN_COLLECTION_NAME, "summer");
		String winter = FindByIdCacheIdGenerator.getId(CacheManager.CAMPAIGN_COLLECTION_NAME, "winter");
		CacheManager.put(CacheManager.CAMPAIGN_CACHE_NAME, summer, "S");
		CacheManager.put(CacheManager.CAMPAIGN_CACHE_NAME, winter, "W");
		// Invalidating by collection and id removes that one key; winter stays.
		assertTrue(CacheManager.invalidate(CacheManager.CAMPAIGN_COLLECTION_NAME, "summer"));
		assertNull(CacheManager.get(CacheManager.CAMPAIGN_CACHE_NAME, summer));
		assertEquals("W", CacheManager.get(CacheManager.CAMPAIGN_CACHE_NAME, winter));

		assertEquals("Rome", city("carol"));
		sql("UPDATE USERS SET CITY = 'Oslo' WHERE ID = 'carol'");
		// Invalidating the whole users collection drops carol's cached entry, so the direct update
		// becomes visible.
		assertTrue(CacheManager.invalidate("users"));
		assertEquals("Oslo", city("carol"));
		// The no-argument form empties the entire cache.
		assertTrue(CacheManager.invalidate());
		assertTrue(cache().isEmpty());
	}

	@Test
	public void aQueryWhoseResultCouldNotBeCachedRunsAgain() throws Exception {
		ResourceDomainWrapper content = ResourceCollectionRegistry.getResourceCollection("content", ctx).getResourceDomain(ctx);
		Query sports = query("category", "sports", "id");
		// what the wrapper stores for a result set too large for the cache or not prepared for it
		CacheManager.put(CacheManager.getCacheName("content", CacheManager.CACHE_BY_QUERY),
			FindByQueryCacheIdGenerator.getId("content", sports, ctx), Boolean.FALSE);
		// Boolean.FALSE under the query's key marks an uncacheable result, so the find runs the
		// query instead of returning the marker.
		assertEquals(Arrays.asList("c1", "c2"), ids(content.findResourcesByQuery(sports, ctx)));
	}

	@Test
	public void aResultReadByTwoThreadsAtOnceIsReadOnceAndEachGetsItsOwnCopy() throws Exception {
		// reading opens once the first thread is inside nextElement; release holds that thread
		// there until the second thread is blocked.
		final CountDownLatch reading = new CountDownLatch(1), release = new CountDownLatch(1);
		final EnumerationProxy proxy = new EnumerationProxy(new Enumeration() {
			int n = 0;

			public boolean hasMoreElements() {
				// Yields exactly two elements, c1 and c2.
				return n < 2;
			}

			public Object nextElement() {
				reading.countDown();
				try {
					release.await();
				} catch (InterruptedException e) {
					throw new IllegalStateException(e);
				}
				return "c" + ++n;
			}
		}, null, null);
		// The first thread starts reading through the proxy and stops in nextElement.
		new Thread(new FutureTask<Integer>(proxy::size)).start();
		reading.await();
		FutureTask<Integer> second = new FutureTask<Integer>(proxy::size);
		Thread secondThread = new Thread(second);
		secondThread.start();
		// BLOCKED shows the second size call is waiting on the proxy's lock while the first thread
		// reads, rather than reading the source itself.
		while (secondThread.getState() != Thread.State.BLOCKED)
			Thread.sleep(1);
		release.countDown();
		// The second thread gets 2 from what the first thread read; a second pass over the source
		// would have found it already exhausted and counted 0.
		assertEquals(Integer.valueOf(2), second.get());

		// a reader that waits for the query of another gets a copy of the result it stores
		final String cacheName = CacheManager.getCacheName("content", CacheManager.CACHE_BY_QUERY);
		// The first get with the waiting flag finds nothing stored and gets QUERY_RUNNING, marking
		// the query as running.
		assertEquals(CacheManager.QUERY_RUNNING, CacheManager.get(cacheName, "arriving", true));
		FutureTask<Object> waiting = new FutureTask<Object>(() -> CacheManager.get(cacheName, "arriving", true));
		Thread waitingThread = new Thread(waiting);
		waitingThread.start();
		// TIMED_WAITING shows the second get is waiting for the running query to finish rather
		// than returning at once.
		while (waitingThread.getState() != Thread.State.TIMED_WAITING)
			Thread.sleep(1);
		CacheManager.put(cacheName, "arriving", proxy);
		// notifyDone wakes the waiting thread, which then reads the stored proxy.
		CacheManager.notifyDone(cacheName, "arriving", true);
		// The waiting thread receives a copy, not the stored proxy itself.
		assertNotSame(proxy, waiting.get());
	}

	@Test
	public void withTheCacheOffNothingIsStored() throws Exception {
		// Turning off only the users flag keeps users finds out of the cache, while content still
		// caches.
		PersConfig.setString("rulesEngine.cache.enabled.users", "false");
		assertEquals("Rome", city("bob"));
		assertEquals(Arrays.asList("bob", "carol"), inRome());
		assertTrue(cache().isEmpty());
		ResourceDomainWrapper content = ResourceCollectionRegistry.getResourceCollection("content", ctx).getResourceDomain(ctx);
		content.findById("c1", ctx);
		assertTrue("the other collection still caches", cache().containsKey(FindByIdCacheIdGenerator.getId("content", "c1")));

		// With the global flag off, caching stops for content too: the direct update is seen at
		// once, and c2 is not stored.
		PersConfig.setString("rulesEngine.cache.enabled", "false");
		sql("UPDATE USERS SET CITY = 'Oslo' WHERE ID = 'bob'");
		assertEquals("Oslo", city("bob"));
		assertEquals(Arrays.asList("carol"), inRome());
		content.findById("c2", ctx);
		assertFalse(cache().containsKey(FindByIdCacheIdGenerator.getId("content", "c2")));
	}
}
