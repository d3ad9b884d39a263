package com.ibm.websphere.personalization.resources;

import com.ibm.websphere.personalization.RequestContext;

import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.Enumeration;

/**
 * Version 3 resource manager: each call receives the RequestContext of the request it
 * serves. It also imports resources from, and exports them to, character streams in the
 * formats it names.
 */
public interface ResourceManager3 {

	/**
	 * Adds a new resource to the collection.
	 */
	void add(Resource resource, RequestContext context) throws AddResourceException, DuplicateResourceException;

	/**
	 * Deletes the resource from the collection.
	 */
	void delete(Resource resource, RequestContext context) throws DeleteResourceException;

	/**
	 * Writes the resource's values back to the store.
	 */
	void sync(Resource resource, RequestContext context) throws ResourceUpdateException;

	/**
	 * Reads one resource from the stream, written in the given format.
	 */
	Resource createResourceFromStream(InputStreamReader reader, RequestContext context, String format)
			throws CreateResourceFromStreamException;

	/**
	 * Reads every resource from the stream, written in the given format.
	 */
	Enumeration createResourcesFromStream(InputStreamReader reader, RequestContext context, String format)
			throws CreateResourceFromStreamException;

	/**
	 * Writes one resource to the stream in the given format.
	 */
	void writeResourceToStream(OutputStreamWriter writer, Resource resource, RequestContext context, String format)
			throws WriteResourceToStreamException;

	/**
	 * Writes the resources to the stream in the given format.
	 */
	void writeResourcesToStream(OutputStreamWriter writer, Enumeration resources, RequestContext context, String format)
			throws WriteResourceToStreamException;

	/**
	 * Returns the names of the stream formats this manager reads and writes.
	 */
	String[] getSupportedStreamFormats();

	/**
	 * Prepares the manager for use.
	 */
	void init(RequestContext context) throws InitException;
}
