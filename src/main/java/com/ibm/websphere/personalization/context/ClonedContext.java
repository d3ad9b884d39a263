/*
 * Detached copy of a request context for work that has no live servlet request behind it. The
 * constructor copies locale, context path, users, remote host, server name, request date and
 * preview mode from the parent. It also keeps the parent's request and session info strings,
 * clones the parent's resource context, and finally stores itself in PznRequestDataManager's local
 * thread data so getCurrentContext can find it. Request-, session- and cookie-related methods have
 * nothing to act on: getters return null, boolean setters return false, and the others do nothing.
 * getPreviewUserResource always throws.
 */
package com.ibm.websphere.personalization.context;

import com.ibm.websphere.personalization.PznRequestObjectInterface;
import com.ibm.websphere.personalization.RequestContext;
import com.ibm.websphere.personalization.resources.Resource;
import com.ibm.websphere.personalization.resources.ResourceContext;
import com.ibm.websphere.personalization.util.PznRequestDataManager;

import java.util.Date;
import java.util.Locale;

import javax.servlet.http.Cookie;

public class ClonedContext extends PersonalizationContext implements RequestContext {

	private static final String COPYRIGHT =
	 "Licensed Materials - Property of IBM, 5724-E76 and 5724-E77, (C) Copyright IBM Corp. 2001, 2004 - All Rights reserved. " +
	 "US Government Users Restricted Rights - Use, duplication or disclosure restricted by " +
	 "GSA ADP Schedule Contract with IBM Corp.";

	/**
	 * Every instance is stored under this one key, so getCurrentContext returns the instance most
	 * recently stored there.
	 */
	private static final String CONTEXT_KEY = ClonedContext.class.getName();
	
    private Date requestDate;
    private String remoteHost;
    private String serverName;
    private String remoteUser;
    private Locale locale;
    private String contextPath;
    private ResourceContext resourceContext;
    private String requestUsername;
    private String authenticatedUsername;
    private boolean previewMode;
    private Resource previewUserResource;
    
    // request and session info of the parent context
	String baseRequest = "";
    String baseSession = "";

	public ClonedContext(RequestContext parent) {
		this.setContextPath(parent.getContextPath());
		this.setLocale(parent.getLocale());
		this.setRemoteUser(parent.getRemoteUser());
		// Both username fields take the parent's authenticated username; the parent's request
		// username is not read.
		this.setRequestUsername(parent.getAuthenticatedUsername());
		this.setAuthenticatedUsername(parent.getAuthenticatedUsername());
		this.setRemoteHost(parent.getRemoteHost());
		this.setRequestDate(parent.getRequestDate());
		this.setServerName(parent.getServerName());
		this.setPreviewMode(parent.isPreviewMode());
		// keep the parent's request and session info
		baseRequest = parent.getRequestInfo();
		baseSession = parent.getSessionInfo();
		// clone the parent's resource context
		ResourceContext parentResourceContext = parent.getResourceContext();
		// When the parent has no resource context, this field stays null. Otherwise a clone is
		// held, not the parent's own object.
		if(parentResourceContext != null) {
			this.setResourceContext((ResourceContext)parentResourceContext.clone());
		}
		// now save the reference in ThreadData for easy retrieval later
		PznRequestDataManager.getLocalThreadData().put(CONTEXT_KEY,this);
	}
	
	public static RequestContext getCurrentContext() {
		// Casts whatever is stored under CONTEXT_KEY.
		return (RequestContext)PznRequestDataManager.getLocalThreadData().get(CONTEXT_KEY);
	}
	
	@Override
	public String getRequestInfo() {
		// Combines the class name, this object's string form and the parent's request info
		// captured at construction.
		return this.getClass().getName()+" "+this+" base: "+baseRequest;
	}
	
	@Override
	public String getSessionInfo() {
		return this.getClass().getName()+" "+this+" base: "+baseSession;
	}

	@Override
	public PznRequestObjectInterface getPznRequestObjectInterface() {
		// There is no underlying request object, so callers must be ready for null.
		return null;
	}

	@Override
	public Object getRequestAttribute(String name) {
		return null;
	}

	@Override
	public void setRequestAttribute(String name, Object value) {
		// no-op
	}

	@Override
	public void removeRequestAttribute(String name) {
		// no-op
	}

	@Override
	public String getRequestParameter(String name) {
		return null;
	}

	@Override
	public boolean setRequestParameter(String name, String value) {
		// Returns false to signal that the parameter was not stored.
		return false;
	}

	@Override
	public String[] getRequestParameterValues(String name) {
		return null;
	}

	@Override
	public boolean setRequestParameterValues(String name, String[] value) {
		return false;
	}

	@Override
	public Object getSessionAttribute(String name) {
		return null;
	}

	@Override
	public boolean setSessionAttribute(String name, Object value) {
		// Returns false because there is no session to write to.
		return false;
	}

	@Override
	public void removeSessionAttribute(String name) {
		// no-op
	}

	@Override
	public Cookie[] getCookies() {
		return null;
	}

	@Override
	public Cookie getCookie(String name) {
		return null;
	}

	@Override
	public boolean addCookie(Cookie cookie) {
		return false;
	}

	@Override
	public Date getRequestDate() {
		return requestDate;
	}

	/**
	 * Private, so only the constructor sets the request date.
	 */
	private void setRequestDate(Date requestDate) {
		this.requestDate = requestDate;
		
	}

	@Override
	public String getRemoteHost() {
		return this.remoteHost;
	}

	protected void setRemoteHost(String remoteHost) {
		this.remoteHost = remoteHost;
		
	}

	@Override
	public String getServerName() {
		return this.serverName;
	}

	protected void setServerName(String serverName) {
		this.serverName = serverName;
	}

	@Override
	public String getRemoteUser() {
		return this.remoteUser;
	}

	@Override
	public boolean setRemoteUser(String username) {
		this.remoteUser = username;
		// The remote user, locale and context path live in fields, so their setters always store
		// the value and report true.
		return true; // allow changes
	}

	@Override
	public Locale getLocale() {
		return this.locale;
	}

	@Override
	public boolean setLocale(Locale locale) {
		this.locale = locale;
		return true; // allow changes
	}

	@Override
	public String getContextPath() {
		return this.contextPath;
	}

	@Override
	public boolean setContextPath(String contextPath) {
		this.contextPath = contextPath;
		return true; // allow changes
	}

	@Override
	public ResourceContext getResourceContext() {
		return this.resourceContext;
	}

	@Override
	public void setResourceContext(ResourceContext resourceContext) {
		this.resourceContext = resourceContext;
	}

	@Override
	public String getRequestUsername() {
		return this.requestUsername;
	}

	@Override
	public void setRequestUsername(String username) {
		this.requestUsername = username;
	}

	@Override
	public String getAuthenticatedUsername() {
		return this.authenticatedUsername;
	}

	public void setAuthenticatedUsername(String username) {
		this.authenticatedUsername = username;
	}

	@Override
	public boolean isPreviewMode() {
		return this.previewMode;
	}

	@Override
	public void setPreviewMode(boolean previewMode) {
		this.previewMode = previewMode;
	}

	@Override
	public Resource getPreviewUserResource(String resourceUniqueId) {
		// Throws rather than returning null, so callers learn that preview resources cannot be
		// looked up here.
		throw new UnsupportedOperationException("Cannot get preview resource from cloned context.");
	}

	protected void setPreviewUserResource(Resource previewUserResource) {
		this.previewUserResource = previewUserResource;
	}

}
