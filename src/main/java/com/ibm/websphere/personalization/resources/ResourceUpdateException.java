package com.ibm.websphere.personalization.resources;

/**
 * Thrown when writing a resource's values back to its store failed.
 */
public class ResourceUpdateException extends Exception {

	public ResourceUpdateException(String message) {
		super(message);
	}
}
