package com.ibm.websphere.personalization.resources;

import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.Enumeration;

/**
 * Implemented by a version 2 resource manager that imports resources from, and exports them
 * to, character streams in the formats it names.
 */
public interface IAuthoringManager {

	/**
	 * Reads one resource from the stream, written in the given format.
	 */
	Resource createResourceFromStream(InputStreamReader reader, ResourceContext context, String format)
			throws CreateResourceFromStreamException;

	/**
	 * Reads every resource from the stream, written in the given format.
	 */
	Enumeration createResourcesFromStream(InputStreamReader reader, ResourceContext context, String format)
			throws CreateResourceFromStreamException;

	/**
	 * Writes one resource to the stream in the given format.
	 */
	void writeResourceToStream(OutputStreamWriter writer, Resource resource, ResourceContext context, String format)
			throws WriteResourceToStreamException;

	/**
	 * Writes the resources to the stream in the given format.
	 */
	void writeResourcesToStream(OutputStreamWriter writer, Enumeration resources, ResourceContext context, String format)
			throws WriteResourceToStreamException;

	/**
	 * Returns the names of the stream formats this manager reads and writes.
	 */
	String[] getSupportedStreamFormats();

	/**
	 * Prepares the manager for use.
	 */
	void init() throws InitException;
}
