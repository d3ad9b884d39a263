package com.ibm.websphere.personalization.resources;

/**
 * Thrown when writing resources to a stream failed.
 */
public class WriteResourceToStreamException extends Exception {

	public WriteResourceToStreamException(String message) {
		super(message);
	}
}
