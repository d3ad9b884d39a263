package com.ibm.websphere.personalization.preview;

import com.ibm.websphere.personalization.PznPortletRequestObjectInterface;

import java.util.Date;

/**
 * What a previewer has chosen: the time to preview at, the user to preview
 * as and the application objects and portlet request data to use.
 */
public interface IPreviewState {

    /**
     * @param collectionName a user collection.
     * @return the user resource to preview as, or null.
     */
    Object getUserInstanceByCollection(String collectionName);

    /**
     * @param key the context key of an application object.
     * @return the application object to use, or null.
     */
    Object getUserInstanceByApplicationObject(String key);

    /** @return the time to preview at, or null for the real time. */
    Date getPreviewTime();

    /** @return true once the preview request data was merged into the session. */
    boolean isSessionInitialized();

    void setSessionInitialized(boolean initialized);

    /** @return the preview's portlet request data, or null. */
    PznPortletRequestObjectInterface getPortletRequestObjectInterface();
}
