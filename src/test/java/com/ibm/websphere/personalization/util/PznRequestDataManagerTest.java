/*
 * Exercises PznRequestDataManager's per-thread request data. A nested initRequest hides the
 * enclosing request's thread data, node cache and context until its clearRequest brings them back.
 * A cleared request's data is parked and handed back when the same request object starts again,
 * until the background task drops it once CLEAR_TIMEOUT has passed.
 */
package com.ibm.websphere.personalization.util;

import static org.junit.Assert.*;

import com.ibm.websphere.personalization.RequestContext;
import com.ibm.websphere.personalization.context.PersonalizationContext;

import org.junit.Test;
import org.springframework.mock.web.MockHttpServletRequest;

/**
 * Per-request thread data: nested requests, and cleared request data parked for reuse until the
 * background task drops it.
 */
public class PznRequestDataManagerTest {

	private static final PznRequestDataManager RDM = PznRequestDataManager.getInstance();

	@Test
	public void nestedRequestsEachHaveTheirDataAndContext() {
		MockHttpServletRequest outer = new MockHttpServletRequest();
		MockHttpServletRequest inner = new MockHttpServletRequest();
		RDM.initRequest(outer);
		RequestContext outerContext = PersonalizationContext.getCurrentContext();
		PznRequestDataManager.getLocalThreadData().put("owner", "outer");
		PznRequestDataManager.getLocalNodeCache().put("node", "outer");

		// Starting a request while one is open gives the inner request empty data and a new
		// context.
		RDM.initRequest(inner);
		assertNull(PznRequestDataManager.getLocalThreadData().get("owner"));
		assertTrue(PznRequestDataManager.getLocalNodeCache().isEmpty());
		assertNotSame(outerContext, PersonalizationContext.getCurrentContext());

		// Clearing the inner request restores all three from the outer one, down to the same
		// context object.
		RDM.clearRequest();
		assertEquals("outer", PznRequestDataManager.getLocalThreadData().get("owner"));
		assertEquals("outer", PznRequestDataManager.getLocalNodeCache().get("node"));
		assertSame(outerContext, PersonalizationContext.getCurrentContext());
		RDM.clearRequest();

		// the inner request's parked map, taken back by a top-level request, has no enclosing map
		RDM.clearRequest(); // leaves the thread with no request data
		RDM.initRequest(inner);
		RDM.clearRequest();
		assertNull(PznRequestDataManager.getLocalThreadData().get("owner"));
	}

	@Test
	public void clearedDataIsReusedThenDroppedByTheBackgroundTask() throws Exception {
		MockHttpServletRequest req = new MockHttpServletRequest();
		RDM.initRequest(req);
		PznRequestDataManager.getLocalThreadData().put("kept", "yes");
		RDM.clearRequest();
		assertNull("the thread's data is gone", PznRequestDataManager.getLocalThreadData().get("kept"));

		// Passing the same request object a second time is what brings the parked map back.
		RDM.initRequest(req);
		assertEquals("the same request gets its parked data back", "yes",
			PznRequestDataManager.getLocalThreadData().get("kept"));
		long timeout = PznRequestDataManager.CLEAR_TIMEOUT;
		// With a timeout of zero, parked data is old enough to drop at the background task's next
		// scan; the finally block puts the old value back for other tests.
		PznRequestDataManager.CLEAR_TIMEOUT = 0;
		try {
			RDM.clearRequest();
			// the task scans every 10 seconds
			Thread.sleep(11000);
			// The test therefore runs for over eleven seconds.
			RDM.initRequest(req);
			assertNull("dropped by the background task", PznRequestDataManager.getLocalThreadData().get("kept"));
			RDM.clearRequest();
		} finally {
			PznRequestDataManager.CLEAR_TIMEOUT = timeout;
		}
	}
}
