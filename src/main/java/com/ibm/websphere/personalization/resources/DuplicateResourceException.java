package com.ibm.websphere.personalization.resources;

/**
 * Thrown when a resource added to a collection has the id of one already there.
 */
public class DuplicateResourceException extends Exception {

	public DuplicateResourceException(String message) {
		super(message);
	}
}
