package com.ibm.websphere.personalization;

import com.ibm.websphere.personalization.log.LogFactory;
import com.ibm.websphere.personalization.log.Logger;
import com.ibm.websphere.personalization.resources.ResourceContext;

import java.io.Serializable;
import java.security.Principal;
import java.util.Enumeration;
import java.util.Locale;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

/**
 * Adapts a live servlet request to the personalization request interfaces. Reads go straight to
 * the request, and most setters leave it unchanged and return false.
 */
public class HttpServletRequestObjectWrapper implements PznHttpRequestObjectInterface, PznRequestObjectInfoInterface, Serializable {

    private static final String COPYRIGHT = "Licensed Materials - Property of IBM, 5724-E76 and 5724-E77, (C) Copyright IBM Corp. 2001, 2004 - All Rights reserved. US Government Users Restricted Rights - Use, duplication or disclosure restricted by GSA ADP Schedule Contract with IBM Corp."; 

    private static final Logger log = LogFactory.getLog(
        HttpServletRequestObjectWrapper.class);

    protected HttpServletRequest requestObject;
    protected HttpSession sessionObject;

    /**
     * sro must not be null, because the session lookup below dereferences it even when logging is
     * off.
     */
    public HttpServletRequestObjectWrapper(HttpServletRequest sro) {

        if (log.isEntryExitEnabled()) {
            log.entering(HttpServletRequestObjectWrapper.class.getName(), "constructor", sro);
            log.debug("constructor", "sro class name", sro.getClass().getName());
        }

        requestObject = sro;
                
        // getSession(false) never creates a session, so sessionObject stays null for a request
        // without one. A session created on the request after this point is not seen by this
        // wrapper.
        sessionObject = sro.getSession(false);

        if (log.isDebugEnabled()) {
            log.debug("constructor", "sessionObject - after", sessionObject);
        }
    }

    public HttpServletRequest getServletRequest() {
        return requestObject;
    }

    public String getRequestInfo() {
        return this + " base: " + requestObject;
    }
    public String getSessionInfo() {
        return this + " base: " + sessionObject;
    }

    /**
     * Gets the value of a request-scope attribute.
     *
     * @param name String name of the attribute in request-scope
     * @return Object value of the attribute in request-scope
     */
    public Object getRequestAttribute(String name) {
        return requestObject.getAttribute(name);
    }

    /**
     * Sets value of a request-scope attribute.
     *
     * @param name String name of the attribute
     * @param value Object value of the attribute
     */
    public void setRequestAttribute(String name, Object value) {
        requestObject.setAttribute(name, value);
    }

    /**
     * Removes a request-scope attribute.
     *
     * @param name String name of the attribute
     */
    public void removeRequestAttribute(String name) {
        requestObject.removeAttribute(name);
    } 

    public Enumeration getRequestAttributeNames() {
        return requestObject.getAttributeNames();
    }

    /**
     * Gets the value of a request parameter.
     *
     * @param name Request parameter name.
     * @return value of the parameter.
     */
    public String getRequestParameter(String name) {
        return requestObject.getParameter(name);
    }
    /**
     * A servlet request's parameters cannot be changed through this wrapper. The false return
     * tells the caller the value was not applied, and the other setters returning false follow the
     * same rule.
     */
    public boolean setRequestParameter(String name, String value) {
        return false;
    }

    public Enumeration getRequestParameterNames() {
        return requestObject.getParameterNames();
    }

    /**
     * Gets the values of a request parameter.
     *
     * @param name Request parameter name
     * @return Values of the parameter.
     */
    public String[] getRequestParameterValues(String name) {
        return requestObject.getParameterValues(name);
    }
    public boolean setRequestParameterValues(String name, String values[]) {
        return false;
    }

    /**
     * Gets the value of a session-scoped attribute.
     * 
     * @param name String name of the attribute in session-scope
     * @return Object with the value of the session attribute.
     */
    public Object getSessionAttribute(String name) {
        if (sessionObject != null)
            return sessionObject.getAttribute(name);

        if (log.isEntryExitEnabled())
            log.exiting(HttpServletRequestObjectWrapper.class.getName(),
                "getSessionAttribute(null return)");

        return null;
    }

    /**
     * Sets value of a session-scope attribute.
     * 
     * @param name String name of the attribute
     * @param value Object value of the attribute
     */
    public boolean setSessionAttribute(String name, Object value) {
        // Stays false when there is no session. It also stays false when the session was
        // invalidated and setAttribute throws IllegalStateException.
        boolean status = false;
        if (sessionObject != null) {
            try {
                sessionObject.setAttribute(name, value);
                status = true;
            }
            catch(IllegalStateException e) {}
        }                
        return status;
    }

    /**
     * Removes a session-scope attribute.
     * 
     * @param name String name of the attribute
     */
    public void removeSessionAttribute(String name) {
        if (sessionObject != null)
            sessionObject.removeAttribute(name);
    }

    /**
     * Returns null, not an empty enumeration, when the request had no session at construction.
     */
    public Enumeration getSessionAttributeNames() {
        if (sessionObject != null) {
            return sessionObject.getAttributeNames();
        }

        if (log.isDebugEnabled())
            log.debug("getSessionAttributeNames", "sessionObject is null");

        return null;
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

    public boolean addCookie(Cookie cookie) {
        return false;
    }

    public Cookie getCookie(String name) {
        // getCookies returns null when the request carries no cookies, which is why the guard is
        // needed.
        Cookie[] cookies = requestObject.getCookies();
        if (cookies != null) {
            for (int i=0; i < cookies.length; i++) {
                // Names compare case-sensitively, and the first match wins if several cookies
                // share a name.
                if (cookies[i].getName().equals(name))
                    return cookies[i];
            }
        }
        return null;
    }

    public ResourceContext getResourceContext() {
        // This is read from session scope, so it is null when there is no session. A value of
        // another type stored under this key raises ClassCastException.
        return (ResourceContext)getSessionAttribute("pzn.resource.context");
    }
    
    /**
     * Gets the remote host name.
     * 
     * @return String with the name of the remote host.
     */
    public String getRemoteHost() {
        return requestObject.getRemoteHost();
    }
    
    /**
     * Gets the server name.
     * 
     * @return String with the name of the server.
     */
    public String getServerName() {
        return requestObject.getServerName();
    }
    
    /**
     * Gets the user principal.
     * 
     * @return String with the name of the principal.
     */
    public String getUserPrincipal() {
        // Null for an unauthenticated request; otherwise only the principal's name is returned,
        // not the Principal.
        String principalName = null;
        Principal principal = requestObject.getUserPrincipal();
        if (principal != null) {
            principalName = principal.getName();
        }
        return principalName;
    }
    public boolean setUserPrincipal(String principal) {
        return false;
    }

}
