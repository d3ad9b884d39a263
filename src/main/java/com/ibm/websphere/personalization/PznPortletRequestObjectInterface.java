package com.ibm.websphere.personalization;

import java.util.Enumeration;

/**
 * The request data of a portlet request: in addition to the request data,
 * portlet attributes, portlet settings and the portal user.
 */
public interface PznPortletRequestObjectInterface extends PznRequestObjectInterface {

    Object getPortletAttribute(String name);

    boolean setPortletAttribute(String name, Object value);

    void removePortletAttribute(String name);

    Enumeration getPortletAttributeNames();

    Object getPortletSetting(String name);

    boolean setPortletSetting(String name, Object value);

    void removePortletSetting(String name);

    /** @return the id of the portal user, or null. */
    String getPortalUserId();

    /** @return the portal's object for the user, or null. */
    Object getPortalUserObject();

    void setPortalUserId(String userId);
}
