package com.ibm.websphere.personalization.applicationObjects;

/**
 * Describes an application object: its name, the key under which its
 * instance is kept in the request or session, and its class.
 */
public interface ApplicationObject {

    String getContextKey();

    String getClassName();
}
