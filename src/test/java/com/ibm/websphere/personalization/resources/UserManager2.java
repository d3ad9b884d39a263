/*
 * Adapts UserManager to the version 2 manager interface and to IAuthoringManager, passing a null
 * RequestContext on every delegated call. Each method that takes a ResourceContext stores it in
 * lastContext before delegating, so tests can see which context the wrapper passed. The methods
 * without a context leave lastContext as it is. getForUpdate reads through a new UserDomain
 * instead of the manager.
 */
package com.ibm.websphere.personalization.resources;

import com.ibm.websphere.personalization.testdb.UserDomain;

import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.Enumeration;

/**
 * A version 2 manager of the users that also offers streams (IAuthoringManager), over
 * UserManager; wrapped as a ResourceManager it stands for a version 1 manager. It records the
 * ResourceContext of its last call.
 */
public class UserManager2 implements ResourceManager2, IAuthoringManager {

	/**
	 * Package-visible so tests can read manager.inits.
	 */
	final UserManager manager = new UserManager();
	/**
	 * Overwritten by every call that takes a context, null included; the context itself is never
	 * passed further.
	 */
	ResourceContext lastContext;

	public void add(Resource resource) throws AddResourceException, DuplicateResourceException {
		manager.add(resource, null);
	}

	public void delete(Resource resource) throws DeleteResourceException {
		manager.delete(resource, null);
	}

	public Resource getForUpdate(String id) {
		// A new UserDomain per call, queried with a null request context.
		return new UserDomain().findById(id, null);
	}

	public void sync(Resource resource) throws ResourceUpdateException {
		manager.sync(resource, null);
	}

	public void add(Resource resource, ResourceContext context) throws AddResourceException, DuplicateResourceException {
		lastContext = context;
		// Shares one write path with the context-free add.
		add(resource);
	}

	public void delete(Resource resource, ResourceContext context) throws DeleteResourceException {
		lastContext = context;
		delete(resource);
	}

	public Resource getForUpdate(String id, ResourceContext context) {
		lastContext = context;
		return getForUpdate(id);
	}

	public void sync(Resource resource, ResourceContext context) throws ResourceUpdateException {
		lastContext = context;
		sync(resource);
	}

	public Resource createResourceFromStream(InputStreamReader reader, ResourceContext context, String format)
			throws CreateResourceFromStreamException {
		lastContext = context;
		return manager.createResourceFromStream(reader, null, format);
	}

	public Enumeration createResourcesFromStream(InputStreamReader reader, ResourceContext context, String format)
			throws CreateResourceFromStreamException {
		lastContext = context;
		return manager.createResourcesFromStream(reader, null, format);
	}

	public void writeResourceToStream(OutputStreamWriter writer, Resource resource, ResourceContext context, String format)
			throws WriteResourceToStreamException {
		lastContext = context;
		manager.writeResourceToStream(writer, resource, null, format);
	}

	public void writeResourcesToStream(OutputStreamWriter writer, Enumeration resources, ResourceContext context, String format)
			throws WriteResourceToStreamException {
		lastContext = context;
		manager.writeResourcesToStream(writer, resources, null, format);
	}

	public String[] getSupportedStreamFormats() {
		return manager.getSupportedStreamFormats();
	}

	/**
	 * Without a context, init calls the inner manager with null, and its inits count goes up.
	 */
	public void init() throws InitException {
		manager.init(null);
	}
}
