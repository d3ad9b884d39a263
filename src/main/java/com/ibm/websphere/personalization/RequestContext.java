package com.ibm.websphere.personalization;

import com.ibm.websphere.personalization.resources.Resource;
import com.ibm.websphere.personalization.resources.ResourceContext;

import java.util.Date;
import java.util.Locale;

import javax.servlet.http.Cookie;

/**
 * The context of one personalization request.  It gives the rules, resources
 * and application objects access to the request, session, portlet and user
 * information of the current request, whatever kind of request is behind it
 * (servlet request, portlet request, in-memory request object or a detached
 * clone).  Instances are created by
 * {@link com.ibm.websphere.personalization.context.PersonalizationContext}.
 */
public interface RequestContext {

    /**
     * Returns a value of the request by a well known key (pzn.userName,
     * pzn.userName.&lt;collection&gt;, pzn.user.&lt;collection&gt;, pzn.requestDate,
     * pzn.ss.&lt;attribute&gt;, pzn.browser).
     * @param key the key.
     * @return the value, or null.
     */
    Object get(String key);

    /**
     * Returns the application object found by its registry path.
     * @param path the path of the application object.
     * @return the application object, or null.
     */
    Object getApplicationObjectByPath(String path);

    /**
     * Returns the application object stored under key, creating it from
     * className when it is self initializing.
     * @param key the key under which the object is stored.
     * @param className the class of the object, may be null.
     * @return the application object, or null.
     */
    Object getApplicationObject(String key, String className);

    /** @return true if personalization is in preview mode. */
    boolean isPreviewMode();

    /** @param previewMode whether personalization is in preview mode. */
    void setPreviewMode(boolean previewMode);

    /**
     * @param collectionName the user collection.
     * @return the user resource chosen by the preview state, or null.
     */
    Resource getPreviewUserResource(String collectionName);

    /** @return request information, for tracing. */
    String getRequestInfo();

    /** @return session information, for tracing. */
    String getSessionInfo();

    Object getRequestAttribute(String key);

    void setRequestAttribute(String key, Object value);

    void removeRequestAttribute(String key);

    Object getSessionAttribute(String key);

    boolean setSessionAttribute(String key, Object value);

    void removeSessionAttribute(String key);

    Object getPortletAttribute(String key);

    boolean setPortletAttribute(String key, Object value);

    void removePortletAttribute(String key);

    Object getPortletSetting(String name);

    String getRequestParameter(String key);

    boolean setRequestParameter(String key, String value);

    String[] getRequestParameterValues(String key);

    boolean setRequestParameterValues(String key, String[] values);

    String getRemoteUser();

    boolean setRemoteUser(String remoteUser);

    String getRemoteHost();

    String getServerName();

    Locale getLocale();

    boolean setLocale(Locale locale);

    String getContextPath();

    boolean setContextPath(String contextPath);

    Cookie[] getCookies();

    Cookie getCookie(String name);

    boolean addCookie(Cookie cookie);

    /** @return the date of the request, or the preview time when previewing. */
    Date getRequestDate();

    ResourceContext getResourceContext();

    void setResourceContext(ResourceContext resourceContext);

    /** @return the user name of the current request. */
    String getRequestUsername();

    void setRequestUsername(String requestUserName);

    /** @return the user name from the security context. */
    String getAuthenticatedUsername();

    /**
     * @param collectionName a user collection.
     * @return the request user name translated by the collection's AuthIDTranslator.
     */
    String getTranslatedUsername(String collectionName);

    /** @return the request object behind this context. */
    PznRequestObjectInterface getPznRequestObjectInterface();

    /** @return a detached copy of this context. */
    Object clone();
}
