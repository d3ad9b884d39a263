package com.ibm.websphere.personalization;

import com.ibm.websphere.personalization.resources.ResourceContext;

import java.util.Enumeration;
import java.util.Locale;

import javax.servlet.http.Cookie;

/**
 * The request data that personalization reads and writes: request and
 * session attributes, parameters, cookies and request properties.  It is
 * implemented over a servlet request ({@link HttpServletRequestObjectWrapper}),
 * a portlet request, or in memory ({@link PznRequestObjectImplementor}).
 */
public interface PznRequestObjectInterface {

    Object getRequestAttribute(String name);

    void setRequestAttribute(String name, Object value);

    void removeRequestAttribute(String name);

    Enumeration getRequestAttributeNames();

    String getRequestParameter(String name);

    boolean setRequestParameter(String name, String value);

    Enumeration getRequestParameterNames();

    String[] getRequestParameterValues(String name);

    boolean setRequestParameterValues(String name, String[] values);

    Object getSessionAttribute(String name);

    boolean setSessionAttribute(String name, Object value);

    void removeSessionAttribute(String name);

    Enumeration getSessionAttributeNames();

    String getRemoteUser();

    boolean setRemoteUser(String remoteUser);

    Locale getLocale();

    boolean setLocale(Locale locale);

    String getContextPath();

    boolean setContextPath(String contextPath);

    Cookie[] getCookies();

    Cookie getCookie(String name);

    boolean addCookie(Cookie cookie);

    String getRemoteHost();

    String getServerName();

    ResourceContext getResourceContext();

    String getUserPrincipal();

    boolean setUserPrincipal(String userPrincipal);
}
