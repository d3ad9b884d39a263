package com.ibm.websphere.personalization.resources;

/**
 * Version 2 resource manager: each call receives the session's ResourceContext, which may
 * be null.
 */
public interface ResourceManager2 extends ResourceManager {

	/**
	 * Adds a new resource to the collection.
	 */
	void add(Resource resource, ResourceContext context) throws AddResourceException, DuplicateResourceException;

	/**
	 * Deletes the resource from the collection.
	 */
	void delete(Resource resource, ResourceContext context) throws DeleteResourceException;

	/**
	 * Returns the resource with the given id, read fresh from the store for changing, or null.
	 */
	Resource getForUpdate(String id, ResourceContext context);

	/**
	 * Writes the resource's values back to the store.
	 */
	void sync(Resource resource, ResourceContext context) throws ResourceUpdateException;
}
