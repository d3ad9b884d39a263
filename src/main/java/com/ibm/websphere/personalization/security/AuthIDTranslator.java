package com.ibm.websphere.personalization.security;

/**
 * Translates the authenticated id of a user into the id a resource
 * collection knows the user by.
 */
public interface AuthIDTranslator {

    /**
     * @param authId the authenticated id.
     * @return the id in the collection, or null to keep authId.
     */
    String translateAuthID(String authId);
}
