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
import com.ibm.websphere.personalization.security.AuthIDTranslator;
import com.ibm.websphere.personalization.testdb.TestDatabase;
import com.ibm.websphere.personalization.testdb.UserDomain;

import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * Job 1: RuleTrigger finds the application's resources through the registry; the registry
 * builds collections from the settings.
 */
public class ResourceLookupTest {

	/** Translates an authentication id to the lower-case user id. */
	public static class LowerCase implements AuthIDTranslator {
		public String translateAuthID(String authId) {
			return authId.toLowerCase();
		}
	}

	@Before
	public void setUp() {
		TestDatabase.setUp();
	}

	@After
	public void tearDown() {
		PersConfig.setString("resourceCollection.users.idTranslator", null);
		PersConfig.setString("resourceCollection.broken.domain", null);
	}

	@Test
	public void ruleTriggerReturnsTheApplicationsResources() throws Exception {
		RuleTrigger trigger = new RuleTrigger();
		trigger.setRequest(new PznRequestObjectImplementor());
		String[] ids = trigger.getIds("content");
		Arrays.sort(ids);
		assertEquals(Arrays.asList("c1", "c2", "c3", "c4", "c5", "c6"), Arrays.asList(ids));
		assertEquals("Rome", trigger.getResource("bob", "users").get("city"));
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
	public void registryBuildsFromTheSettingsAndRebuildsWhenTheyChange() {
		RequestContext ctx = context();
		ResourceCollection users = ResourceCollectionRegistry.getResourceCollection("users", ctx);
		assertEquals("users", users.getCollectionName());
		assertEquals("com.ibm.websphere.personalization.testdb.TableResource", users.getResourceClass());
		assertNull(users.getIdTranslator());
		assertSame(users, ResourceCollectionRegistry.getResourceCollection("users", ctx));
		assertTrue(users.getResourceDomain(ctx).getResourceDomainObject() instanceof UserDomain);

		PersConfig.setString("resourceCollection.users.idTranslator", LowerCase.class.getName());
		ResourceCollection translated = ResourceCollectionRegistry.getResourceCollection("users", ctx);
		assertTrue(translated.getIdTranslator() instanceof LowerCase);
		ctx.setRequestUsername("CAROL");
		assertEquals("carol", ctx.getTranslatedUsername("users"));
		assertEquals("Carol", ((Resource) ctx.get("pzn.user.users")).get("name"));

		assertNull(ResourceCollectionRegistry.getResourceCollection("nosuch", ctx));
		PersConfig.setString("resourceCollection.broken.domain", "no.such.Domain");
		assertNull(ResourceCollectionRegistry.getResourceCollection("broken", ctx));
		PersConfig.setString("resourceCollection.broken.domain", String.class.getName());
		assertNull("a class that is no resource domain", ResourceCollectionRegistry.getResourceCollection("broken", ctx));
	}

}
