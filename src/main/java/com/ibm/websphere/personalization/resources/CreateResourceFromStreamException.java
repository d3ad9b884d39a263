package com.ibm.websphere.personalization.resources;

/**
 * Thrown when reading resources from a stream failed.
 */
public class CreateResourceFromStreamException extends Exception {

	public CreateResourceFromStreamException(String message) {
		super(message);
	}
}
