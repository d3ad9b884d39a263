/*
 * Checks preview mode, switched on by the ibmpzn.previewCookie cookie or the ibmpzn.previewPortal
 * session attribute. The cookie value is a list of name=value pairs joined by '&': time sets the
 * request date, user names the preview user, ao.<object>.<name> gives the values of preview
 * application objects, and portlet.<name> is merged into portlet attributes. Each test builds a
 * fresh in-memory request whose live values differ from the preview ones, so each assertion shows
 * which side answered.
 */
package com.ibm.websphere.personalization.context;

import static org.junit.Assert.*;

import com.ibm.websphere.personalization.PznPortletRequestObjectImplementor;
import com.ibm.websphere.personalization.RequestContext;
import com.ibm.websphere.personalization.applicationObjects.preview.PreviewRequestApplicationObject;
import com.ibm.websphere.personalization.applicationObjects.preview.PreviewSessionAttributeApplicationObject;
import com.ibm.websphere.personalization.resources.Resource;
import com.ibm.websphere.personalization.testdb.TestDatabase;

import java.text.SimpleDateFormat;

import javax.servlet.http.Cookie;

import org.junit.Test;

/**
 * Preview switched on by the preview attribute or cookie, and the preview state's date, user and
 * application objects.
 */
public class PreviewTest {

	/**
	 * The request user carol and the live colour parameter are chosen to differ from the preview
	 * state's user and values.
	 */
	private static RequestContext previewContext(String cookieValue) {
		PznPortletRequestObjectImplementor r = new PznPortletRequestObjectImplementor();
		r.setRequestAttribute("pzn.userName", "carol");
		r.setRequestParameter("colour", "live");
		r.addCookie(new Cookie("ibmpzn.previewCookie", cookieValue));
		return PersonalizationContext.getRequestContext(r);
	}

	@Test
	public void previewCookieGivesTheStateDateUserAndObjects() throws Exception {
		TestDatabase.setUp();
		RequestContext ctx = previewContext("time=2026-03-01&user=bob&ao.request.colour=blue&ao.sessionAttribute.tier=gold");
		assertTrue(ctx.isPreviewMode());
		// The time entry, parsed as yyyy-MM-dd, replaces the request date.
		assertEquals(new SimpleDateFormat("yyyy-MM-dd").parse("2026-03-01"), ctx.getRequestDate());

		Resource user = (Resource) ctx.get("pzn.user.users");
		assertEquals("the preview user, not the request user", "bob", user.getId());
		assertEquals("bob", ctx.getPreviewUserResource("users").getId());

		Resource request = (Resource) ctx.getApplicationObject("request", null);
		assertTrue(request instanceof PreviewRequestApplicationObject);
		assertEquals("blue", request.get("colour"));
		// Writing to the preview object changes only the preview copy: the live parameter keeps
		// its value and no request attribute appears.
		request.put("colour", "green");
		assertEquals("live", ctx.getRequestParameter("colour"));
		assertNull("the live request is left alone", ctx.getRequestAttribute("colour"));

		// Looked up by path rather than by name; with a preview state present, either lookup
		// yields the preview implementation.
		Resource session = (Resource) ctx.getApplicationObjectByPath("SessionAttribute");
		assertTrue(session instanceof PreviewSessionAttributeApplicationObject);
		assertEquals("gold", session.get("tier"));
		assertNull(ctx.getSessionAttribute("tier"));
	}

	@Test
	public void previewAttributeTurnsPreviewOnWithoutState() {
		PznPortletRequestObjectImplementor r = new PznPortletRequestObjectImplementor();
		RequestContext ctx = PersonalizationContext.getRequestContext(r);
		assertFalse(ctx.isPreviewMode());
		ctx.setPreviewMode(true);
		// preview without a state keeps the real objects
		assertFalse(ctx.getApplicationObject("request", null) instanceof PreviewRequestApplicationObject);
		ctx.setPreviewMode(false);
		// An empty value is enough; having the attribute in the session turns preview on.
		r.setSessionAttribute("ibmpzn.previewPortal", "");
		assertTrue("the session attribute turns preview on too", ctx.isPreviewMode());
	}

	@Test
	public void previewStatePortletValuesAreMergedOnce() {
		RequestContext ctx = previewContext("portlet.layout=wide");
		assertEquals("wide", ctx.getPortletAttribute("layout"));
		ctx.setPortletAttribute("layout", "narrow");
		// A new request carrying the same cookie value; the null below shows the portlet values
		// are not merged into it.
		RequestContext again = previewContext("portlet.layout=wide");
		assertNull("the state was merged into the first request only", again.getPortletAttribute("layout"));
	}
}
