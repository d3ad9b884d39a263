package com.ibm.websphere.personalization;

import java.io.Serializable;
import java.util.Enumeration;
import java.util.Hashtable;

/**
 * PznPortletRequestObjectImplementor serves as the implementor of the
 * PznPortletRequestObjectInterface.  It stores portlet attributes, portlet settings
 * and the portal user id.
 *
 * A subset or all of these parameters can then be used by the Personalization 
 * Engine to solve the Rules and rank the Content Classes.
 */

public class PznPortletRequestObjectImplementor extends PznRequestObjectImplementor implements PznPortletRequestObjectInterface, Serializable {

	private static final String COPYRIGHT = "Licensed Materials - Property of IBM, 5724-E76 and 5724-E77, (C) Copyright IBM Corp. 2001, 2004 - All Rights reserved. US Government Users Restricted Rights - Use, duplication or disclosure restricted by GSA ADP Schedule Contract with IBM Corp."; 

	/**
	 * Hashtable rejects null values, so the setters below treat a null value as removal.
	 */
	private Hashtable portletObject = new Hashtable();
	private Hashtable portletSettings = null;
	private String userId;

	/**
	 * userId stays null until setPortalUserId is called.
	 */
	public PznPortletRequestObjectImplementor() {

		portletSettings = new Hashtable();

	}

	public PznPortletRequestObjectImplementor(String userId) {
		portletSettings = new Hashtable();
		this.userId = userId;
	}

	/**
	 * Gets the value of a portlet setting.
	 *
	 * @param name String name of the setting for a portlet
	 * @return Object value of the setting for a portlet
	 */
	public Object getPortletSetting(String name) {

		return portletSettings.get(name);

	}

	/**
	 * Sets the value of a portlet setting.
	 *
	 * @param name String name of the setting for a portlet
	 * @param value Object value of the setting for a portlet
	 */
	public boolean setPortletSetting(String name, Object value) {

		if (value == null)
			portletSettings.remove(name);
		else
			portletSettings.put(name, value);
		// Always returns true. A null value removes the setting instead of storing it.
		return true;
	}

	public void removePortletSetting(String name) {

		portletSettings.remove(name);

	}

	/**
	 * Gets the value of a portlet-scope attribute.
	 *
	 * @param name String name of the attribute in portlet-scope
	 * @return Object value of the attribute in portlet-scope
	 */
	public Object getPortletAttribute(String name) {

		return portletObject.get(name);

	}
	/**
	 * Sets value of a portlet-scope attribute.
	 *
	 * @param name String name of the attribute
	 * @param value Object value of the attribute
	 */
	public boolean setPortletAttribute(String name, Object value) {

		// Follows the same null-means-remove rule as the portlet settings.
		if (value == null)
			portletObject.remove(name);
		else
			portletObject.put(name, value);
		return true;
	}

	/**
	 * Removes a portlet-scope attribute.
	 *
	 * @param name String name of the attribute
	 */
	public void removePortletAttribute(String name) {

		portletObject.remove(name);

	}


	/**
	 * Gets the names of the portlet-scope attributes.
	 *
	 * @return enumeration names of the portlet-scope attributes 
	 */
	public Enumeration getPortletAttributeNames() {
		return portletObject.keys();
	}

	/**
	 * @return user id on the portal system
	 */
	public String getPortalUserId() {
		return userId;
	}


	/**
	 * @return user object on the portal system 
	 */
	public Object getPortalUserObject() {
		// Always null, since only the user id is kept.
		return null;
	}

	public void setPortalUserId(String userId) {
		this.userId = userId;
	}




}
