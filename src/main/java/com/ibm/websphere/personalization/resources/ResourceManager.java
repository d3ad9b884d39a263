package com.ibm.websphere.personalization.resources;

/**
 * Version 1 resource manager: writes the resources of a collection, without any context.
 */
public interface ResourceManager {

	/**
	 * Adds a new resource to the collection.
	 */
	void add(Resource resource) throws AddResourceException, DuplicateResourceException;

	/**
	 * Deletes the resource from the collection.
	 */
	void delete(Resource resource) throws DeleteResourceException;

	/**
	 * Returns the resource with the given id, read fresh from the store for changing, or null.
	 */
	Resource getForUpdate(String id);

	/**
	 * Writes the resource's values back to the store.
	 */
	void sync(Resource resource) throws ResourceUpdateException;
}
