package com.ibm.websphere.personalization.resources;

/**
 * Thrown when a resource manager could not be prepared for use.
 */
public class InitException extends Exception {

	public InitException(String message) {
		super(message);
	}
}
