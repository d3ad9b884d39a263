package com.ibm.websphere.personalization;

import com.ibm.websphere.personalization.log.LogFactory;
import com.ibm.websphere.personalization.log.Logger;
import com.ibm.websphere.personalization.resources.ResourceContext;

import java.security.Principal;
import java.util.Enumeration;
import java.util.Locale;

import javax.portlet.PortletPreferences;
import javax.portlet.PortletRequest;
import javax.portlet.PortletSession;
import javax.portlet.ReadOnlyException;
import javax.servlet.http.Cookie;

/**
 * Adapts a javax.portlet.PortletRequest to PznPortletRequestObjectInterface.
 * Session attributes are the application-scope attributes of the portlet
 * session (shared with the servlets of the application), portlet attributes
 * are its portlet-scope attributes and portlet settings are the portlet
 * preferences.  Loaded by name by PersonalizationContext.
 */
public class PortletRequestObjectWrapper implements PznPortletRequestObjectInterface, PznRequestObjectInfoInterface {

    private static final Logger log = LogFactory.getLog(PortletRequestObjectWrapper.class);

    protected PortletRequest requestObject;

    /** The portal user id set through setPortalUserId, or null. */
    private String portalUserId;

    public PortletRequestObjectWrapper(PortletRequest request) {
        if (log.isEntryExitEnabled()) {
            log.entering(PortletRequestObjectWrapper.class.getName(), "constructor", request);
        }
        requestObject = request;
    }

    public String getRequestInfo() {
        return this + " base: " + requestObject;
    }

    public String getSessionInfo() {
        return this + " base: " + requestObject.getPortletSession(false);
    }

    public Object getRequestAttribute(String name) {
        return requestObject.getAttribute(name);
    }

    public void setRequestAttribute(String name, Object value) {
        requestObject.setAttribute(name, value);
    }

    public void removeRequestAttribute(String name) {
        requestObject.removeAttribute(name);
    }

    public Enumeration getRequestAttributeNames() {
        return requestObject.getAttributeNames();
    }

    public String getRequestParameter(String name) {
        return requestObject.getParameter(name);
    }

    /** The parameters of a portlet request cannot be changed: returns false. */
    public boolean setRequestParameter(String name, String value) {
        return false;
    }

    public Enumeration getRequestParameterNames() {
        return requestObject.getParameterNames();
    }

    public String[] getRequestParameterValues(String name) {
        return requestObject.getParameterValues(name);
    }

    public boolean setRequestParameterValues(String name, String[] values) {
        return false;
    }

    public Object getSessionAttribute(String name) {
        return getAttribute(name, PortletSession.APPLICATION_SCOPE);
    }

    public boolean setSessionAttribute(String name, Object value) {
        return setAttribute(name, value, PortletSession.APPLICATION_SCOPE);
    }

    public void removeSessionAttribute(String name) {
        setAttribute(name, null, PortletSession.APPLICATION_SCOPE);
    }

    /** Returns null when the request has no session. */
    public Enumeration getSessionAttributeNames() {
        PortletSession session = requestObject.getPortletSession(false);
        return session != null ? session.getAttributeNames(PortletSession.APPLICATION_SCOPE) : null;
    }

    public Object getPortletAttribute(String name) {
        return getAttribute(name, PortletSession.PORTLET_SCOPE);
    }

    public boolean setPortletAttribute(String name, Object value) {
        return setAttribute(name, value, PortletSession.PORTLET_SCOPE);
    }

    public void removePortletAttribute(String name) {
        setAttribute(name, null, PortletSession.PORTLET_SCOPE);
    }

    /** Returns null when the request has no session. */
    public Enumeration getPortletAttributeNames() {
        PortletSession session = requestObject.getPortletSession(false);
        return session != null ? session.getAttributeNames(PortletSession.PORTLET_SCOPE) : null;
    }

    /** @return the first value of the portlet preference, or null. */
    public Object getPortletSetting(String name) {
        PortletPreferences prefs = requestObject.getPreferences();
        return prefs != null ? prefs.getValue(name, null) : null;
    }

    /**
     * Sets the portlet preference to the string form of value for this
     * request (it is not stored).
     * @return false if the preference is read only.
     */
    public boolean setPortletSetting(String name, Object value) {
        PortletPreferences prefs = requestObject.getPreferences();
        if (prefs == null) {
            return false;
        }
        try {
            if (value == null) {
                prefs.reset(name);
            } else {
                prefs.setValue(name, value.toString());
            }
            return true;
        } catch (ReadOnlyException e) {
            if (log.isDebugEnabled()) {
                log.debug("setPortletSetting", "read only preference " + name, e);
            }
            return false;
        }
    }

    public void removePortletSetting(String name) {
        setPortletSetting(name, null);
    }

    /** @return the id set by setPortalUserId, else the name of the user principal. */
    public String getPortalUserId() {
        if (portalUserId != null) {
            return portalUserId;
        }
        return getUserPrincipal();
    }

    /** @return the user information map of the portal (PortletRequest.USER_INFO). */
    public Object getPortalUserObject() {
        return requestObject.getAttribute(PortletRequest.USER_INFO);
    }

    public void setPortalUserId(String userId) {
        this.portalUserId = userId;
    }

    public String getRemoteUser() {
        return requestObject.getRemoteUser();
    }

    public boolean setRemoteUser(String remoteUser) {
        return false;
    }

    public Locale getLocale() {
        return requestObject.getLocale();
    }

    public boolean setLocale(Locale locale) {
        return false;
    }

    public String getContextPath() {
        return requestObject.getContextPath();
    }

    public boolean setContextPath(String contextPath) {
        return false;
    }

    public Cookie[] getCookies() {
        return requestObject.getCookies();
    }

    public Cookie getCookie(String name) {
        Cookie[] cookies = requestObject.getCookies();
        if (cookies != null) {
            for (int i = 0; i < cookies.length; i++) {
                if (cookies[i].getName().equals(name)) {
                    return cookies[i];
                }
            }
        }
        return null;
    }

    /** A portlet request has no response to add a cookie to: returns false. */
    public boolean addCookie(Cookie cookie) {
        return false;
    }

    /** The portlet API does not give the remote host: returns null. */
    public String getRemoteHost() {
        return null;
    }

    public String getServerName() {
        return requestObject.getServerName();
    }

    public ResourceContext getResourceContext() {
        return (ResourceContext) getSessionAttribute("pzn.resource.context");
    }

    public String getUserPrincipal() {
        Principal principal = requestObject.getUserPrincipal();
        return principal != null ? principal.getName() : null;
    }

    public boolean setUserPrincipal(String userPrincipal) {
        return false;
    }

    private Object getAttribute(String name, int scope) {
        PortletSession session = requestObject.getPortletSession(false);
        return session != null ? session.getAttribute(name, scope) : null;
    }

    /** Sets (or, for a null value, removes) an attribute of the portlet session, creating it. */
    private boolean setAttribute(String name, Object value, int scope) {
        try {
            PortletSession session = requestObject.getPortletSession(true);
            if (value == null) {
                session.removeAttribute(name, scope);
            } else {
                session.setAttribute(name, value, scope);
            }
            return true;
        } catch (IllegalStateException e) {
            return false;
        }
    }
}
