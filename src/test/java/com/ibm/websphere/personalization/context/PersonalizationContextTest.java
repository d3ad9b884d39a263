/*
 * Exercises PersonalizationContext.getRequestContext over servlet, portlet, in-memory and absent
 * requests, checking that the returned RequestContext reads and writes through to the request
 * behind it and becomes this thread's current context. Portlet data is reachable only when a
 * portlet request is present, either passed directly or held as the javax.portlet.request
 * attribute of a servlet request. The username test adds one source at a time to a single request
 * and expects each newer source to win. The last test turns on an id translator through PersConfig
 * and clears it again in a finally block.
 */
package com.ibm.websphere.personalization.context;

import static org.junit.Assert.*;

import com.ibm.websphere.personalization.PersConfig;
import com.ibm.websphere.personalization.PortletRequestObjectWrapper;
import com.ibm.websphere.personalization.PznPortletRequestObjectImplementor;
import com.ibm.websphere.personalization.PznRequestObjectImplementor;
import com.ibm.websphere.personalization.RequestContext;
import com.ibm.websphere.personalization.resources.Resource;
import com.ibm.websphere.personalization.security.AuthIDTranslator;
import com.ibm.websphere.personalization.testdb.TestDatabase;

import java.net.InetAddress;
import java.util.Date;

import javax.servlet.http.Cookie;

import org.junit.Test;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpSession;
import org.springframework.mock.web.portlet.MockPortletRequest;

/**
 * Request contexts over each kind of request, the values read and written through them, and the
 * user identity they resolve.
 */
public class PersonalizationContextTest {

	/** Translates "Name@domain" into the lower-case name, as a collection's id translator. */
	public static class DomainStrippingTranslator implements AuthIDTranslator {
		public String translateAuthID(String authId) {
			// Returns null when there is no '@'; for "Alice@example" the part before '@' is
			// "Alice", lower-cased to "alice".
			int at = authId.indexOf('@');
			return at < 0 ? null : authId.substring(0, at).toLowerCase();
		}
	}

	@Test
	public void servletRequestIsReadAndWrittenThroughTheContext() {
		MockHttpServletRequest req = new MockHttpServletRequest("GET", "/shop/home");
		req.setContextPath("/shop");
		req.setSession(new MockHttpSession());
		// Two values for one parameter: getRequestParameter must give the first, and
		// getRequestParameterValues must give both in order.
		req.addParameter("tab", "news", "sports");
		req.setAttribute("colour", "red");
		req.setCookies(new Cookie("theme", "dark"));
		req.getSession().setAttribute("basket", "3 items");

		// Creating the context also stores it as the thread's current context, which the next
		// assertion checks by identity.
		RequestContext ctx = PersonalizationContext.getRequestContext(req);
		assertSame(ctx, PersonalizationContext.getCurrentContext());
		assertEquals("news", ctx.getRequestParameter("tab"));
		assertArrayEquals(new String[] { "news", "sports" }, ctx.getRequestParameterValues("tab"));
		assertEquals("/shop", ctx.getContextPath());
		assertEquals("dark", ctx.getCookie("theme").getValue());
		// Keys with the pzn.ss. prefix are resolved against both scopes here: colour is a request
		// attribute and basket is a session attribute.
		assertEquals("red", ctx.get("pzn.ss.colour"));
		assertEquals("3 items", ctx.get("pzn.ss.basket"));

		// Writes go straight to the underlying request and session, so the mock objects see the
		// new values with no further step.
		ctx.setRequestAttribute("colour", "blue");
		assertTrue(ctx.setSessionAttribute("basket", "empty"));
		assertEquals("blue", req.getAttribute("colour"));
		assertEquals("empty", req.getSession().getAttribute("basket"));
		ctx.removeSessionAttribute("basket");
		assertNull(req.getSession().getAttribute("basket"));
		// a servlet request has no portlet data
		assertFalse(ctx.setPortletAttribute("a", "b"));
		assertNull(ctx.getPortletSetting("a"));
	}

	@Test
	public void portletRequestIsWrappedWithPortletAttributesAndSettings() throws Exception {
		MockPortletRequest preq = new MockPortletRequest();
		preq.setAttribute("colour", "green");
		preq.getPreferences().setValue("maxItems", "4");
		preq.setRemoteUser("bob");

		// The cast to Object selects the overload that accepts any kind of request; a portlet
		// request comes back wrapped in PortletRequestObjectWrapper.
		RequestContext ctx = PersonalizationContext.getRequestContext((Object) preq, null);
		assertTrue(ctx.getPznRequestObjectInterface() instanceof PortletRequestObjectWrapper);
		assertEquals("green", ctx.getRequestAttribute("colour"));
		assertEquals("4", ctx.getPortletSetting("maxItems"));
		assertTrue(ctx.setPortletAttribute("layout", "wide"));
		assertEquals("wide", ctx.getPortletAttribute("layout"));
		assertTrue(ctx.setSessionAttribute("seen", "yes"));
		assertEquals("yes", ctx.getSessionAttribute("seen"));
		assertNull("portlet and session scopes are apart", ctx.getSessionAttribute("layout"));
		assertEquals("bob", ctx.getRequestUsername());

		// a servlet request that carries a portlet request gets the portlet context
		MockHttpServletRequest req = new MockHttpServletRequest();
		// The servlet request holds nothing else, so "wide" below can only come from preq, written
		// through the first context.
		req.setAttribute("javax.portlet.request", preq);
		RequestContext viaServlet = PersonalizationContext.getRequestContext((Object) req, null);
		assertEquals("wide", viaServlet.getPortletAttribute("layout"));
	}

	@Test
	public void inMemoryRequestsAndClone() {
		PznPortletRequestObjectImplementor pr = new PznPortletRequestObjectImplementor();
		pr.setPortletSetting("region", "EU");
		RequestContext ctx = PersonalizationContext.getRequestContext(pr);
		assertEquals("EU", ctx.getPortletSetting("region"));
		// Stored as a request attribute on pr; the clone below must not see it.
		ctx.setRequestAttribute("pzn.userName", "carol");
		assertTrue(ctx.setPortletAttribute("k", "v"));
		assertEquals("v", pr.getPortletAttribute("k"));

		RequestContext plain = PersonalizationContext.getRequestContext(new PznRequestObjectImplementor());
		assertNull("no portlet data on a plain request", plain.getPortletAttribute("k"));

		// With no request at all the context still answers, with a null user name.
		RequestContext empty = PersonalizationContext.getRequestContext();
		assertNull(empty.getRequestUsername());

		Date date = ctx.getRequestDate();
		// The clone keeps the request date but has no request behind it.
		RequestContext clone = (RequestContext) ctx.clone();
		assertTrue(clone instanceof ClonedContext);
		assertEquals(date, clone.getRequestDate());
		assertNull("a clone has no request behind it", clone.getRequestAttribute("pzn.userName"));
		// off the request (no context stored for the thread) the clone is the current context
		com.ibm.websphere.personalization.util.PznRequestDataManager.getLocalThreadData()
			.remove(PersonalizationContext.class.getName() + ".CONTEXT");
		// Checked by identity: the current context is the clone object itself, not a new context.
		assertSame(clone, PersonalizationContext.getCurrentContext());
	}

	@Test(expected = IllegalArgumentException.class)
	public void anyOtherRequestObjectIsRejected() {
		// A String is none of the accepted request kinds, so the call throws the
		// IllegalArgumentException the annotation expects.
		PersonalizationContext.getRequestContext("not a request", null);
	}

	/** Each source of the user name is added in turn, from the weakest to the strongest. */
	@Test
	public void requestUsernameComesFromEachSourceInOrder() {
		// One request is reused and no source is ever removed, so each assertion shows that the
		// newest source outranks every source added before it.
		PznPortletRequestObjectImplementor r = new PznPortletRequestObjectImplementor();
		r.setServerName("localhost");
		// While the server name is localhost rather than the loopback address, this parameter is
		// ignored, so the first answer comes from the cookie.
		r.setRequestParameter("pzn.emailRecipient", "mailUser");
		r.addCookie(new Cookie("pzn.userName", "cookieUser"));
		assertEquals("cookieUser", username(r));
		r.setRemoteUser("remoteUser");
		assertEquals("remoteUser", username(r));
		r.setPortalUserId("portalUser");
		assertEquals("portalUser", username(r));
		r.setSessionAttribute("pzn.userName", "sessionUser");
		assertEquals("sessionUser", username(r));
		r.setRequestAttribute("pzn.userName", "attributeUser");
		assertEquals("attributeUser", username(r));
		// the e-mail recipient counts only on the loopback address, for a request from this machine
		r.setServerName(InetAddress.getLoopbackAddress().getHostAddress());
		r.setRemoteHost("client.example");
		assertEquals("attributeUser", username(r));
		r.setRemoteHost(InetAddress.getLoopbackAddress().getHostAddress());
		// With both server and remote host on the loopback address, the recipient outranks even
		// the request attribute.
		assertEquals("mailUser", username(r));
	}

	/**
	 * Builds a fresh context on each call, so each answer reflects the request as it stands at
	 * that moment.
	 */
	private static String username(PznPortletRequestObjectImplementor r) {
		return PersonalizationContext.getRequestContext(r).getRequestUsername();
	}

	@Test
	public void translatedUsernameFindsTheUserResource() {
		// Loads the test database holding the users collection read below.
		TestDatabase.setUp();
		PznRequestObjectImplementor r = new PznRequestObjectImplementor();
		r.setRequestAttribute("pzn.userName", "Alice@example");
		RequestContext ctx = PersonalizationContext.getRequestContext(r);
		// pzn.userName.users asks for the name as the users collection would see it; with no
		// translator configured it is the raw name.
		assertEquals("without a translator the id stays", "Alice@example", ctx.get("pzn.userName.users"));

		// The translator is named by class in configuration, and ctx was built before this
		// setting, so the context must read it at lookup time.
		PersConfig.setString("resourceCollection.users.idTranslator", DomainStrippingTranslator.class.getName());
		try {
			// The unqualified key still gives the raw name; only the collection-qualified lookups
			// are translated.
			assertEquals("Alice@example", ctx.get("pzn.userName"));
			assertEquals("alice", ctx.getTranslatedUsername("users"));
			// pzn.user.<collection> loads the user's resource by the translated id, so
			// "Alice@example" finds the row "alice".
			Resource user = (Resource) ctx.get("pzn.user.users");
			assertEquals("alice", user.getId());
			assertEquals("Paris", user.get("city"));
			// An unknown collection gives null rather than an error.
			assertNull(ctx.get("pzn.user.nosuchcollection"));
			assertEquals(ctx.getRequestDate(), ctx.get("pzn.requestDate"));
		} finally {
			// Clearing the setting in finally keeps a failing assertion from leaving the
			// translator on for other tests.
			PersConfig.setString("resourceCollection.users.idTranslator", null);
		}
	}
}
