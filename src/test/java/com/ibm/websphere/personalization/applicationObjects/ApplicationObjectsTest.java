/*
 * Exercises application objects obtained from a RequestContext, either by path or by key. The
 * tests check whether the storage-location setting keeps an object nowhere, in the session or in
 * the request. They check that the request, session and portlet objects read and write their own
 * scopes, and that the action and category objects read the feedback beans stored under their
 * session keys. The @After method resets the storage settings, because PersConfig is static state
 * shared across tests. Each test builds its own context from a fresh portlet implementor or mock
 * servlet request.
 */
package com.ibm.websphere.personalization.applicationObjects;

import static org.junit.Assert.*;

import com.ibm.websphere.personalization.PersConfig;
import com.ibm.websphere.personalization.PznPortletRequestObjectImplementor;
import com.ibm.websphere.personalization.RequestContext;
import com.ibm.websphere.personalization.context.PersonalizationContext;
import com.ibm.websphere.personalization.resources.Resource;
import com.ibm.websphere.personalization.service.feedback.beans.IAction;
import com.ibm.websphere.personalization.service.feedback.beans.ICategory;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.junit.After;
import org.junit.Test;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpSession;

/**
 * Application objects found through the registry, created, initialized and stored as the
 * storage setting says.
 */
public class ApplicationObjectsTest {

	/**
	 * General storage setting. A per-class override is this key plus "." and the class's simple
	 * name.
	 */
	private static final String LOCATION = "rulesEngine.autoSelfInitializingApplicationObjectLocation";

	/** A session bean that counts what it is told, as the feedback beans do. */
	static class CountingBean implements IAction, ICategory {
		/**
		 * Maps each name to the number of times it was passed to the constructor.
		 */
		final Map<String, Integer> counts = new HashMap<String, Integer>();

		CountingBean(String... names) {
			for (String name : names) {
				// For example, ("buy", "buy", "view") gives buy=2 and view=1.
				counts.put(name, counts.containsKey(name) ? counts.get(name) + 1 : 1);
			}
		}

		public String[] getActionNames(HttpServletRequest request) {
			return counts.keySet().toArray(new String[0]);
		}

		public int getActionCount(HttpServletRequest request, String name) {
			return counts.containsKey(name) ? counts.get(name) : 0;
		}

		public String[] getCategoryNames(HttpServletRequest request) {
			// Reports the number of distinct names, so a bean built from ("music") answers
			// "category:1".
			return new String[] { "category:" + counts.size() };
		}

		public int getCategoryCount(HttpServletRequest request, String name) {
			// Ten times the action count, so a bean built from ("music") counts 10 for music. This
			// lets the test tell the category figures apart from the action figures.
			return 10 * getActionCount(request, name);
		}
	}

	@After
	public void resetLocation() {
		// Puts back "none", under which objects are not stored, so the next test starts with no
		// stored objects.
		PersConfig.setString(LOCATION, "none");
		// Clears the per-class override that the storage test sets to "request".
		PersConfig.setString(LOCATION + ".DateApplicationObject", null);
	}

	@Test
	public void dateObjectIsFoundByPathCreatedAndInitialized() {
		RequestContext ctx = PersonalizationContext.getRequestContext(new PznPortletRequestObjectImplementor());
		// A path with the folder prefix resolves, just as the bare name "SessionAttribute" does in
		// a later test.
		DateApplicationObject date = (DateApplicationObject) ctx.getApplicationObjectByPath("/Application Objects/Date");
		Calendar cal = Calendar.getInstance();
		cal.setTime(ctx.getRequestDate());
		assertEquals(cal.get(Calendar.YEAR), date.getYear().intValue());
		// The date object reports the context's request date, not a fresh clock reading.
		assertEquals(ctx.getRequestDate(), date.getDate());
		// Unknown paths and keys give null rather than an exception.
		assertNull("unknown path", ctx.getApplicationObjectByPath("NoSuchObject"));
		assertNull("unknown key", ctx.getApplicationObject("noSuchKey", null));
	}

	@Test
	public void storageSettingDecidesWhereTheObjectIsKept() {
		RequestContext ctx = PersonalizationContext.getRequestContext(new PznPortletRequestObjectImplementor());
		Object first = ctx.getApplicationObject("date", null);
		assertNull("none: not stored", ctx.getRequestAttribute("date"));
		// Under "none" each lookup builds a new object.
		assertNotSame(first, ctx.getApplicationObject("date", null));

		PersConfig.setString(LOCATION, "session");
		Object stored = ctx.getApplicationObject("date", null);
		assertSame(stored, ctx.getSessionAttribute("date"));
		// Once stored, a later lookup returns the stored instance instead of creating one.
		assertSame("found again where it was stored", stored, ctx.getApplicationObject("date", null));
		// Removed so that the later check that the session is empty proves the request-scope
		// override was honoured.
		ctx.removeSessionAttribute("date");

		// the per-class setting wins over the general one
		PersConfig.setString(LOCATION + ".DateApplicationObject", "request");
		stored = ctx.getApplicationObject("date", null);
		assertSame(stored, ctx.getRequestAttribute("date"));
		assertNull(ctx.getSessionAttribute("date"));
	}

	@Test
	public void requestSessionAndPortletObjectsReadTheirScopes() {
		PznPortletRequestObjectImplementor r = new PznPortletRequestObjectImplementor();
		r.setRequestParameter("q", "fromParameter");
		r.setSessionAttribute("tier", "gold");
		r.setPortletSetting("maxItems", "5");
		RequestContext ctx = PersonalizationContext.getRequestContext(r);

		Resource request = (Resource) ctx.getApplicationObject("request", null);
		// The request object is also registered as a portlet attribute under its class name.
		assertSame("registered as a portlet attribute", request,
			ctx.getPortletAttribute(RequestApplicationObject.class.getName()));
		assertEquals("fromParameter", request.get("q"));
		// put writes a request attribute that shadows the parameter. remove uncovers the parameter
		// again.
		request.put("q", "fromAttribute");
		assertEquals("an attribute shadows the parameter", "fromAttribute", request.get("q"));
		request.remove("q");
		assertEquals("fromParameter", request.get("q"));

		Resource session = (Resource) ctx.getApplicationObjectByPath("SessionAttribute");
		assertEquals("gold", session.get("tier"));
		session.put("tier", "silver");
		// Writes through the session object reach the underlying session.
		assertEquals("silver", r.getSessionAttribute("tier"));

		Resource portlet = (Resource) ctx.getApplicationObject("portletAttribute", null);
		assertEquals("5", portlet.get("maxItems"));
	}

	@Test
	public void feedbackBeansAreReadFromTheirSessionKeys() {
		MockHttpServletRequest req = new MockHttpServletRequest();
		MockHttpSession session = new MockHttpSession();
		req.setSession(session);
		session.setAttribute("actionBean", new CountingBean("buy", "buy", "view"));
		session.setAttribute("categoryBean", new CountingBean("music"));
		// Built from a servlet request here rather than a portlet implementor.
		RequestContext ctx = PersonalizationContext.getRequestContext(req);

		ActionBeanApplicationObject actions = (ActionBeanApplicationObject) ctx.getApplicationObjectByPath("ActionBean");
		// The action bean holds two distinct names, buy and view.
		assertEquals(2, actions.getActionNames().length);
		assertEquals(2, ((Resource) ctx.getApplicationObject("actionCount", null)).get("buy"));
		// the category objects read the category bean, not the action bean
		CategoryBeanApplicationObject categories = (CategoryBeanApplicationObject) ctx.getApplicationObjectByPath("CategoryBean");
		assertArrayEquals(new String[] { "category:1" }, categories.getCategoryNames());
		assertEquals(10, ((Resource) ctx.getApplicationObject("categoryCount", null)).get("music"));

		session.removeAttribute("categoryBean");
		// With the bean gone from the session, the names come back null instead of failing.
		assertNull("no bean, no names", categories.getCategoryNames());
	}
}
