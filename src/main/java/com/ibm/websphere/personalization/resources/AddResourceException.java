package com.ibm.websphere.personalization.resources;

/**
 * Thrown when adding a resource to a collection failed.
 */
public class AddResourceException extends Exception {

	public AddResourceException(String message) {
		super(message);
	}
}
