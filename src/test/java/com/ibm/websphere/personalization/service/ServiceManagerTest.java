/*
 * Checks how ServiceManager finds a service: the setting "service." plus the interface's full name
 * names the class to create, the instance made on the first lookup is returned on later ones, and
 * an interface without that setting fails with a ServiceException.
 */
package com.ibm.websphere.personalization.service;

import static org.junit.Assert.*;

import com.ibm.websphere.personalization.PersConfig;
import com.ibm.websphere.personalization.context.PersonalizationContext;
import com.ibm.websphere.personalization.service.preview.IPreviewStateService;

import java.util.concurrent.Callable;

import org.junit.Test;

/**
 * Services are created from the class the settings name for their interface, once.
 */
public class ServiceManagerTest {

	/** A service interface for which the tests name implementations. */
	public interface Counter extends Callable<Integer> {
	}

	/**
	 * Counts calls per instance, so a count of 2 across two lookups shows both lookups returned
	 * one object.
	 */
	public static class CountingService implements Counter {
		private int calls;

		public Integer call() {
			return ++calls;
		}
	}

	@Test
	public void namedImplementationIsCreatedOnceAndKept() throws Exception {
		Object preview = ServiceManager.getInstance().getService(IPreviewStateService.class,
			PersonalizationContext.getRequestContext());
		assertEquals(PersConfig.getString("service." + IPreviewStateService.class.getName()),
			preview.getClass().getName());

		// The setting has to be in place before the first lookup of Counter, since that lookup
		// creates the instance.
		PersConfig.setString("service." + Counter.class.getName(), CountingService.class.getName());
		Counter counter = (Counter) ServiceManager.getInstance().getService(Counter.class, null);
		counter.call();
		Counter again = (Counter) ServiceManager.getInstance().getService(Counter.class, null);
		assertSame(counter, again);
		assertEquals(2, again.call().intValue());
	}

	@Test
	public void interfaceWithoutSettingGivesServiceException() {
		try {
			ServiceManager.getInstance().getService(Runnable.class, null);
			fail("no implementation is named for Runnable");
		} catch (ServiceException expected) {
			// The message has to carry the whole missing setting key.
			assertTrue(expected.getMessage().contains("service.java.lang.Runnable"));
		}
	}
}
