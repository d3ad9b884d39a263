/*
 * Keeps a request's attributes, parameters, session attributes, cookies and client details in its
 * own Hashtables, a Vector and plain fields, filled through setters rather than read from a live
 * servlet request. Parameters are stored as String arrays, so the single-value and multi-value
 * accessors share one table. Most hashtable-backed setters treat a null value as removal, because
 * Hashtable rejects null keys and values.
 */
package com.ibm.websphere.personalization;

import com.ibm.websphere.personalization.resources.ResourceContext;

import java.io.Serializable;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;
import java.util.Locale;
import java.util.Vector;

import javax.servlet.http.Cookie;

/**
 * PznRequestObjectImplementor serves as the implementor of the PznRequestObjectInterface.
 * It stores request parameters, session parameters and cookies.
 *
 * A subset or all of these parameters can then be used by the Personalization Engine
 * to solve the Rules and rank the Content Classes.
 */

public class PznRequestObjectImplementor implements PznRequestObjectInterface, PznRequestObjectInfoInterface, Serializable {

    private static final String COPYRIGHT = "Licensed Materials - Property of IBM, 5724-E76 and 5724-E77, (C) Copyright IBM Corp. 2001, 2004 - All Rights reserved. US Government Users Restricted Rights - Use, duplication or disclosure restricted by GSA ADP Schedule Contract with IBM Corp.";

	private Hashtable requestObject = new Hashtable();
	/**
	 * Maps each parameter name to a String array; a single-value set stores a one-element array.
	 */
	private Hashtable requestParameters = new Hashtable();
	private Hashtable sessionObject = new Hashtable();
	private List cookieStore = new Vector();
	private String remoteUser = null;
	private String remoteHost; 
	private String serverName; 
	private String contextPath;
	private Locale locale;
	private String userPrincipal;
	
	public PznRequestObjectImplementor() {
		
	}

	public String getRequestInfo() {
	    return this.toString();
	}
	
    public String getSessionInfo() {
        return this.toString();
    }
    
	public Object getRequestAttribute(String name) {

		return requestObject.get(name);

	}

	public void setRequestAttribute(String name, Object value) {

	    // A null value removes the entry, since Hashtable.put would throw NullPointerException on
	    // it.
	    if (value == null)
			requestObject.remove(name);
		else
			requestObject.put(name, value);

	}

	public void removeRequestAttribute(String name) {

		requestObject.remove(name);

	}

	public Enumeration getRequestAttributeNames() {

		return requestObject.keys();

	}

	public String getRequestParameter(String name) {

		String value = null;
		// Returns the first stored value, so after setRequestParameterValues("a", {"x","y"}) this
		// gives "x" for "a".
		String array[] = (String[]) requestParameters.get(name);
		if (array != null) 
		  value = array[0];
		return value;
	}

	public boolean setRequestParameter(String name, String value) {

		// Wraps the value in a one-element array so getRequestParameterValues later returns
		// {value}.
		String array[] = new String[1];
		array[0] = value;
		if (value == null) 
		    requestParameters.remove(name);
		else
		    requestParameters.put(name, array);
		return true;
	}

	public Enumeration getRequestParameterNames() {

		return requestParameters.keys();

	}

	public String[] getRequestParameterValues(String name) {
		// Returns the stored array itself, so changes made by a caller to its elements show up in
		// later reads.
		return ((String[]) requestParameters.get(name));
	}

	public boolean setRequestParameterValues(String name, String[] value) {
	    if (value == null) 
	        requestParameters.remove(name);
	    else
	    	 requestParameters.put(name, value);
	    return true;
	}

	public Object getSessionAttribute(String name) {

	    if (sessionObject != null) 
			return sessionObject.get(name);
		else
		    return null;

	}

	public boolean setSessionAttribute(String name, Object value) {

	    // Unlike the other setters, this reports false for a null value, after removing any
	    // existing entry.
	    if (value != null) {
			sessionObject.put(name, value);
			return true;
	    }
		else {
		    sessionObject.remove(name);
		    return false;
		}

	}

	public void  removeSessionAttribute(String name) {

		sessionObject.remove(name);

	}

	public Enumeration getSessionAttributeNames() {

		return sessionObject.keys();

	}

	public String getRemoteUser() {
		return remoteUser;
	}

	public boolean setRemoteUser(String remoteUser) {
	    this.remoteUser = remoteUser;
		return true;
	}

	public Locale getLocale() {
	    return locale;
	}

	public boolean setLocale(Locale locale) {
	    this.locale = locale;
	    return true;
	}

	public String getContextPath() {
	    return contextPath;
	}

	public boolean setContextPath(String contextPath) {
	    this.contextPath = contextPath;
	    return true;
	}

	public String getRemoteHost() {
		return remoteHost;
	}
	public boolean setRemoteHost(String remoteHost) {
	    this.remoteHost = remoteHost;
	    return true;
	}
	public String getServerName() {
		return serverName;
	}
	public boolean setServerName(String serverName) {
	    this.serverName = serverName;
	    return true;
	}	

	public Cookie[] getCookies() {

		// Builds a new array in insertion order on each call; with no cookies added the result has
		// length zero, not null.
		return (Cookie[]) cookieStore.toArray(new Cookie[cookieStore.size()]);

	}

	public boolean addCookie(Cookie cookie) {

		// Duplicate names are kept, and getCookie then returns the one added first.
		cookieStore.add(cookie);
		return true;

	}

	public Cookie getCookie(String name) {

		Cookie[] cookies = getCookies();
		if (cookies != null) 
			for (int i=0; i < cookies.length; i++) {
				// Names are compared with equals, so the match is exact and case-sensitive.
				if (cookies[i].getName().equals(name))
					return cookies[i];
			}

		return null;

	}

	public ResourceContext getResourceContext() {
	    // Reads the value stored in the session table under "pzn.resource.context"; any other type
	    // stored under that key makes the cast throw ClassCastException.
	    return (ResourceContext)getSessionAttribute("pzn.resource.context");
	}
	
	public String getUserPrincipal() {
		return userPrincipal;
	}
	/**
	 * Unlike HttpServletRequest, only the principal's name is held here, as a String.
	 */
	public boolean setUserPrincipal(String userPrincipal) {
	    this.userPrincipal = userPrincipal;
	    return true;
	}

}
