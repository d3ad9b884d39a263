/*
 * Tests reaching the "content" and "users" collections through RuleTrigger and
 * ResourceCollectionRegistry. A trigger built on an in-memory request returns every content id and
 * single users. It returns null for an unknown user id and throws an IllegalArgumentException
 * naming the collection when the collection is unknown. The registry is expected to return the
 * same collection object on repeat lookups. It returns null both for a name with no settings and
 * for one whose configured domain class cannot be loaded.
 */
package com.ibm.websphere.personalization.resources;

import static com.ibm.websphere.personalization.resources.ResourceTestSupport.context;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.ibm.websphere.personalization.PersConfig;
import com.ibm.websphere.personalization.PznRequestObjectImplementor;
import com.ibm.websphere.personalization.RequestContext;
import com.ibm.websphere.personalization.RuleTrigger;
import com.ibm.websphere.personalization.resources.collections.ResourceCollection;
import com.ibm.websphere.personalization.resources.collections.ResourceCollectionRegistry;
import com.ibm.websphere.personalization.testdb.TestDatabase;
import com.ibm.websphere.personalization.testdb.UserDomain;

import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * RuleTrigger finds the application's resources through the registry; the registry
 * builds collections from the settings.
 */
public class ResourceLookupTest {

	@Before
	public void setUp() {
		TestDatabase.setUp();
	}

	@After
	public void tearDown() {
		// Clears the setting made by registryBuildsFromTheSettings so the broken collection does
		// not carry into later tests.
		PersConfig.setString("resourceCollection.broken.domain", null);
	}

	@Test
	public void ruleTriggerReturnsTheApplicationsResources() throws Exception {
		RuleTrigger trigger = new RuleTrigger();
		trigger.setRequest(new PznRequestObjectImplementor());
		String[] ids = trigger.getIds("content");
		// Sorted because the test does not depend on the order getIds returns.
		Arrays.sort(ids);
		assertEquals(Arrays.asList("c1", "c2", "c3", "c4", "c5", "c6"), Arrays.asList(ids));
		assertEquals("Rome", trigger.getResource("bob", "users").get("city"));
		// An unknown id in a known collection yields null, not an exception.
		assertNull(trigger.getResource("nobody", "users"));
		try {
			trigger.getResource("bob", "nosuch");
			fail("an unknown collection must be reported");
		} catch (IllegalArgumentException e) {
			assertTrue(e.getMessage().contains("nosuch"));
		}
		try {
			trigger.getIds("nosuch");
			fail("an unknown collection must be reported");
		} catch (IllegalArgumentException e) {
			assertTrue(e.getMessage().contains("nosuch"));
		}
	}

	@Test
	public void registryBuildsFromTheSettings() {
		RequestContext ctx = context();
		ResourceCollection users = ResourceCollectionRegistry.getResourceCollection("users", ctx);
		// A second lookup of the same name returns the very same instance.
		assertSame(users, ResourceCollectionRegistry.getResourceCollection("users", ctx));
		assertTrue(users.getResourceDomain(ctx).getResourceDomainObject() instanceof UserDomain);

		assertNull(ResourceCollectionRegistry.getResourceCollection("nosuch", ctx));
		// Names a domain class that does not exist; the registry is expected to give null instead
		// of throwing.
		PersConfig.setString("resourceCollection.broken.domain", "no.such.Domain");
		assertNull(ResourceCollectionRegistry.getResourceCollection("broken", ctx));
	}

}
