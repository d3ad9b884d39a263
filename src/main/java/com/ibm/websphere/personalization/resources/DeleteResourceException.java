package com.ibm.websphere.personalization.resources;

/**
 * Thrown when deleting a resource from a collection failed.
 */
public class DeleteResourceException extends Exception {

	public DeleteResourceException(String message) {
		super(message);
	}
}
