/*
 * Tests that wrap managers in a ResourceManagerWrapper over the "users" collection. UserManager
 * serves as version 3. UserManager2 serves as version 2, and also as version 1 when it is cast to
 * ResourceManager. Each write is checked by reading the USERS table back through a separate
 * UserDomain. The first test covers writes, init and csv import and export. The second checks that
 * version 2 calls receive the request's ResourceContext, and that version 1 gets neither init nor
 * streams. Both export helpers write through the wrapper into a byte buffer and decode it as
 * UTF-8.
 */
package com.ibm.websphere.personalization.resources;

import static com.ibm.websphere.personalization.resources.ResourceTestSupport.context;
import static com.ibm.websphere.personalization.resources.ResourceTestSupport.ids;
import static com.ibm.websphere.personalization.resources.ResourceTestSupport.user;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.fail;

import com.ibm.websphere.personalization.RequestContext;
import com.ibm.websphere.personalization.resources.collections.ResourceCollection;
import com.ibm.websphere.personalization.resources.collections.ResourceCollectionRegistry;
import com.ibm.websphere.personalization.testdb.TestDatabase;
import com.ibm.websphere.personalization.testdb.UserDomain;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;

/**
 * The manager wrapper reaches managers of each generation for writes, init and the
 * stream import and export, where they offer them.
 */
public class ResourceManagerWrapperTest {

	private RequestContext ctx;
	private ResourceCollection users;
	/**
	 * Used only to read rows back, apart from the wrapper under test.
	 */
	private final UserDomain table = new UserDomain();

	@Before
	public void setUp() {
		TestDatabase.setUp();
		ctx = context();
		// Every wrapper in these tests is built over this collection.
		users = ResourceCollectionRegistry.getResourceCollection("users", ctx);
	}

	private static String export(ResourceManagerWrapper manager, Resource... resources) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// A Vector supplies the Enumeration the wrapper takes. The context is null here, and "csv"
		// is the only format UserManager accepts.
		manager.writeResourcesToStream(new OutputStreamWriter(out, "UTF-8"), new java.util.Vector<Resource>(Arrays.asList(resources)).elements(), null, "csv");
		// Reading the buffer right away works because UserManager flushes the writer after
		// writing.
		return out.toString("UTF-8");
	}

	private static InputStreamReader reader(String text) throws Exception {
		return new InputStreamReader(new ByteArrayInputStream(text.getBytes("UTF-8")), "UTF-8");
	}

	@Test
	public void aVersion3ManagerWritesInitsImportsAndExports() throws Exception {
		UserManager manager = new UserManager();
		ResourceManagerWrapper wrapper = new ResourceManagerWrapper(manager, users);
		// The no-argument init is expected to reach UserManager.init exactly once.
		wrapper.init();
		assertEquals(1, manager.inits);
		wrapper.add(user("dave", "Dave", "Oslo"), ctx);
		wrapper.sync(user("dave", "David", "Oslo"), ctx);
		assertEquals("David", table.findById("dave", ctx).get("name"));
		// Delete needs only the id, so name and city are left null.
		wrapper.delete(user("dave", null, null), ctx);
		assertNull(table.findById("dave", ctx));

		assertArrayEquals(new String[] { "csv" }, wrapper.getSupportedStreamFormats());
		String csv = export(wrapper, table.findById("bob", ctx), table.findById("carol", ctx));
		// The header and field order come from UserManager's fixed column list, and missing
		// properties would come out as empty fields.
		assertEquals("id,name,age,status,city,interest\nbob,Bob,19,silver,Rome,music\ncarol,Carol,52,gold,Rome,news\n", csv);
		// Reading the exported text back gives the same two users in file order.
		assertEquals(Arrays.asList("bob", "carol"), ids(wrapper.createResourcesFromStream(reader(csv), ctx, "csv")));
		// A header with only three columns builds a resource with just those properties, and add
		// inserts only those columns.
		Resource erin = wrapper.createResourceFromStream(reader("id,name,city\nerin,Erin,Lyon\n"), ctx, "csv");
		wrapper.add(erin, ctx);
		assertEquals("Lyon", table.findById("erin", ctx).get("city"));
	}

	@Test
	public void olderManagersGetTheirOwnContextAndOnlyWhatTheyOffer() throws Exception {
		ResourceContext resourceContext = new ResourceContext();
		ctx.setResourceContext(resourceContext);
		UserManager2 v2 = new UserManager2();
		// The cast selects the wrapper's version 2 constructor.
		ResourceManagerWrapper wrapper = new ResourceManagerWrapper((ResourceManager2) v2, users);
		wrapper.add(user("dave", "Dave", "Oslo"), ctx);
		assertSame(resourceContext, v2.lastContext);
		assertEquals("Dave", wrapper.getForUpdate("dave", resourceContext).get("name"));
		// Called without a request context, the wrapper is expected to pass v2 a null
		// ResourceContext, which replaces the one recorded by getForUpdate.
		wrapper.sync(user("dave", "David", null));
		assertNull("no context given", v2.lastContext);
		assertEquals("David", table.findById("dave", ctx).get("name"));
		wrapper.delete(user("dave", null, null), ctx);
		assertNull(table.findById("dave", ctx));
		wrapper.init();
		// The wrapper's init reaches UserManager through UserManager2.init.
		assertEquals(1, v2.manager.inits);
		assertEquals("id,name,age,status,city,interest\nbob,Bob,19,silver,Rome,music\n",
				exportOne(wrapper, table.findById("bob", ctx)));
		// The stream export also passes the request's ResourceContext on.
		assertSame(resourceContext, v2.lastContext);

		UserManager2 v1 = new UserManager2();
		// Cast to ResourceManager, the same class is wrapped as a version 1 manager even though it
		// implements more.
		wrapper = new ResourceManagerWrapper((ResourceManager) v1, users);
		wrapper.add(user("dave", "Dave", "Oslo"));
		assertEquals("Dave", wrapper.getForUpdate("dave").get("name"));
		wrapper.sync(user("dave", "David", "Oslo"), ctx);
		assertEquals("David", table.findById("dave", ctx).get("name"));
		wrapper.delete(user("dave", null, null));
		assertNull(table.findById("dave", ctx));
		wrapper.init(ctx);
		// Calling init on a version 1 wrapper does nothing and does not fail.
		assertEquals("version 1 has no init", 0, v1.manager.inits);
		// A version 1 manager offers no stream formats, so the stream calls below must throw.
		assertEquals(0, wrapper.getSupportedStreamFormats().length);
		try {
			wrapper.createResourceFromStream(reader("id\nx\n"), ctx, "csv");
			fail("version 1 has no streams");
		} catch (CreateResourceFromStreamException expected) {
		}
		try {
			exportOne(wrapper, table.findById("bob", ctx));
			fail("version 1 has no streams");
		} catch (WriteResourceToStreamException expected) {
		}
	}

	/**
	 * Unlike export, passes the test's request context so the wrapper can derive a ResourceContext
	 * from it.
	 */
	private String exportOne(ResourceManagerWrapper wrapper, Resource resource) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		wrapper.writeResourceToStream(new OutputStreamWriter(out, "UTF-8"), resource, ctx, "csv");
		return out.toString("UTF-8");
	}

}
