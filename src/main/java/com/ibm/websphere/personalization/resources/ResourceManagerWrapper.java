/*
 * Adapts a resource manager of any of three interface levels to the combined ResourceManager2,
 * ResourceManager3 and metadata-provider calls, so callers can use one type whatever the
 * underlying manager supports. The constructor that ran records which manager is held by setting
 * one flag, and every method branches on those flags to pick the matching delegate. When stepping
 * down to a ResourceManager2, it passes the ResourceContext taken from the RequestContext. Writes
 * delegate first and then drop the resource's entry from CacheManager under the collection's name,
 * while getForUpdate drops it before fetching. Calls the held manager cannot serve either throw a
 * wrapper-to-concrete mismatch exception, return an empty or null result, or only log at debug
 * level.
 */
package com.ibm.websphere.personalization.resources;

import com.ibm.wcm.resources.MetadataConnectionProvider;
import com.ibm.websphere.personalization.RequestContext;
import com.ibm.websphere.personalization.log.LogFactory;
import com.ibm.websphere.personalization.log.Logger;
import com.ibm.websphere.personalization.resources.cache.CacheManager;
import com.ibm.websphere.personalization.resources.collections.ResourceCollection;
import com.ibm.websphere.query.base.ISelectQueryCallback;

import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.Enumeration;

public class ResourceManagerWrapper implements ResourceManager2,ResourceManager3, MetadataConnectionProvider {	
	private final static String COPYRIGHT =
			"Licensed Materials - Property of Example Corp, 5724-E76 and 5724-E77, (C) Copyright Example Corp. 2001, 2004 - All Rights reserved. US Government Users Restricted Rights - Use, duplication or disclosure restricted by GSA ADP Schedule Contract with Example Corp.";	

	/**
	 * Used only for debug messages when an authoring, format or init call finds no manager able to
	 * serve it.
	 */
	private static final Logger log = LogFactory.getLog(ResourceManagerWrapper.class);
	private static final String copyright = "Licensed Materials - Property of Example Corp\n\n"
		+ "5724-B88\n\n\u00a9 Copyright Example Corp.  2001, 2002";		    
	
	/**
	 * Only the field matching the constructor that ran is assigned; the other two stay null, and
	 * the isResManager flags tell which one holds the delegate.
	 */
	protected ResourceManager resourceManager1;
	protected ResourceManager2 resourceManager2;
	protected ResourceManager3 resourceManager3;
	/**
	 * Its collection name is passed with the resource id to CacheManager.invalidate after each
	 * write.
	 */
	protected ResourceCollection collection;
	protected boolean isResManager1 = false;
	protected boolean isResManager2 = false;	
	protected boolean isResManager3 = false;	
	/**
	 * Always null. The no-context overloads pass this typed null because a bare null would be
	 * ambiguous between the ResourceContext and RequestContext overloads.
	 */
	private static final com.ibm.websphere.personalization.resources.ResourceContext dummyResContext = null;	
	
	/**
	 * Wraps a first-level manager. It then serves the data calls of both context styles, but no
	 * authoring, init or metadata calls.
	 */
	public ResourceManagerWrapper(ResourceManager resourceManager,
			ResourceCollection collection) {
		this.resourceManager1 = resourceManager;
		this.collection = collection;		
		isResManager1 = true;
	}

	/**
	 * Wraps a ResourceManager2. Authoring and init calls work only if it also implements
	 * IAuthoringManager, and metadata calls always report none.
	 */
	public ResourceManagerWrapper(ResourceManager2 resourceManager,
			ResourceCollection collection) {
		this.resourceManager2 = resourceManager;
		this.collection = collection;		
		isResManager2 = true;
	}
	
	/**
	 * Wraps a ResourceManager3. Every RequestContext call goes straight to it, but the
	 * ResourceContext overloads reach their mismatch branch because neither of the other flags is
	 * set.
	 */
	public ResourceManagerWrapper(ResourceManager3 resourceManager,
	ResourceCollection collection) {
		this.resourceManager3 = resourceManager;
		this.collection = collection;		
		isResManager3 = true;
	}   

	/**
	 * Delegates to the ResourceContext variant with a null context.
	 * @see ResourceManager
	 */
	public void add(Resource resource) throws AddResourceException,
	DuplicateResourceException {
		add(resource, dummyResContext);
	}

	/**
	 * Delegates to the ResourceContext variant with a null context.
	 * @see ResourceManager
	 */
	public void delete(Resource resource) throws DeleteResourceException {
		delete(resource, dummyResContext);
	}

	/**
	 * Delegates to the ResourceContext variant with a null context.
	 * @see ResourceManager
	 */
	public Resource getForUpdate(String id) {
		return getForUpdate(id, dummyResContext);
	}

	/**
	 * Delegates to the ResourceContext variant with a null context.
	 * @see ResourceManager
	 */
	public void sync(Resource resource) throws ResourceUpdateException {
		sync(resource, dummyResContext);
	}	
	
	/**
	 * Delegates to the wrapped manager and invalidates the cached resource.
	 * @see ResourceManager2
	 */
	public void add(Resource resource,
			ResourceContext resource_context)
	throws AddResourceException, DuplicateResourceException {
		
		// ResourceManager2 is tested before ResourceManager1, and a wrapped ResourceManager3 lands
		// in the else branch. For a ResourceManager3, this overload therefore prints a stack trace
		// and then throws.
		if (isResManager2) {
			resourceManager2.add(resource, resource_context);
		} else if (isResManager1) {
			resourceManager1.add(resource);
		} else {
			AddResourceException aex = new AddResourceException(
				"wrapper-to-concrete mismatch");
				aex.printStackTrace();
			throw aex;
		}
		// Reached only when the delegate returns normally; if it throws, the cached entry stays in
		// place.
		CacheManager.invalidate(collection.getCollectionName(), resource.getId());
	}

	/**
	 * Delegates to the wrapped manager and invalidates the cached resource.
	 * @see ResourceManager2
	 */
	public void delete(Resource resource,
			ResourceContext resource_context)
	throws DeleteResourceException {
		if (isResManager2) {
			resourceManager2.delete(resource, resource_context);
		} else if (isResManager1) {
			resourceManager1.delete(resource);
		} else {
			DeleteResourceException dex = new DeleteResourceException(
				"wrapper-to-concrete mismatch");
			dex.printStackTrace();
			throw dex;
		}
		CacheManager.invalidate(collection.getCollectionName(), resource.getId());
	}

	/**
	 * Invalidates the cached resource, then delegates to the wrapped manager.
	 * @see ResourceManager2
	 */
	public Resource getForUpdate(String resource_id,
			ResourceContext resource_context) {
		// Invalidation comes first and runs even when no delegate matches, so any cached copy is
		// dropped before the caller begins changing the fetched resource.
		CacheManager.invalidate(collection.getCollectionName(), resource_id);
		if (isResManager2) {
			return resourceManager2.getForUpdate(resource_id, resource_context);
		} else if (isResManager1) {
			return resourceManager1.getForUpdate(resource_id);
		} else {
			// With a ResourceManager3 held, this prints a stack trace and returns null instead of
			// throwing, so callers must handle a null result.
			new AddResourceException(
			"wrapper-to-concrete mismatch")
			.printStackTrace();
			return null;
		}
	}

	/**
	 * Delegates to the wrapped manager and invalidates the cached resource.
	 * @see ResourceManager2
	 */
	public void sync(Resource resource,
			ResourceContext resource_context)
	throws ResourceUpdateException {

		if (isResManager2) {
			resourceManager2.sync(resource, resource_context);
		} else if (isResManager1) {
			resourceManager1.sync(resource);
		} else {
			ResourceUpdateException rue = new ResourceUpdateException(
				"wrapper-to-concrete mismatch");
				rue.printStackTrace();
			throw rue;
		}
		CacheManager.invalidate(collection.getCollectionName(), resource.getId());
	}	
	
	/**
	 * Delegates to the wrapped manager and invalidates the cached resource.
	 * @see ResourceManager3
	 */
	public void add(Resource resource,
			RequestContext request_context)
	throws AddResourceException, DuplicateResourceException {
	// Order is ResourceManager3, then ResourceManager2, then resourceManager1. The last branch
	// does not test isResManager1, since with neither newer flag set only the first constructor
	// can have run.
	if (isResManager3) {			
			resourceManager3.add(resource, request_context);
	} else if (isResManager2) {			
		// request_context must be non-null here, because its ResourceContext is read in order to
		// call the older interface.
		resourceManager2.add(resource, request_context.getResourceContext());
	} else {
		resourceManager1.add(resource);
	}		
	CacheManager.invalidate(collection.getCollectionName(), resource.getId());
		}

	/**
	 * Delegates to the wrapped manager and invalidates the cached resource.
	 * @see ResourceManager3
	 */
	public void delete(Resource resource,
			RequestContext request_context)
	throws DeleteResourceException {

		if (isResManager3) {			
			resourceManager3.delete(resource, request_context);
		} else if (isResManager2) {			
			resourceManager2.delete(resource, request_context.getResourceContext());
		} else {
			resourceManager1.delete(resource);
		}
		CacheManager.invalidate(collection.getCollectionName(), resource.getId());
	}
	
	/**
	 * Delegates to the wrapped manager and invalidates the cached resource.
	 * @see ResourceManager3
	 */
	public void sync(Resource resource,
			RequestContext request_context)
	throws ResourceUpdateException {
		// Same three-way order as the add and delete overloads, with the same fallback to
		// resourceManager1.
		if (isResManager3) {			
			resourceManager3.sync(resource, request_context);
		} else if (isResManager2) {			
			resourceManager2.sync(resource, request_context.getResourceContext());
		} else {
			resourceManager1.sync(resource);
		}
		// The entry is dropped only after the sync succeeds; a thrown ResourceUpdateException
		// skips it.
		CacheManager.invalidate(collection.getCollectionName(), resource.getId());		
	}
	
	/*
	 * Authoring: only supported by ResourceManager3 or by a
	 * ResourceManager2 that is also an IAuthoringManager.
	 */
	public com.ibm.websphere.personalization.resources.Resource createResourceFromStream(
			InputStreamReader reader, RequestContext context, String format)
			throws CreateResourceFromStreamException {	
		if (isResManager3) {			
			return resourceManager3.createResourceFromStream(reader, context, format);			
		} else if (isResManager2 && resourceManager2 instanceof IAuthoringManager) {
			return ((IAuthoringManager)resourceManager2).createResourceFromStream(reader, context.getResourceContext(), format);
		} else {
			if (log.isDebugEnabled())
				log.debug("createResourceFromStream","wrapper-to-concrete-mismatch");
			// Thrown whether or not debug logging is on; the log line only adds a trace when
			// enabled.
			throw new CreateResourceFromStreamException("ResourceManagerWrapper.createResourceFromStream() - "+
			"wrapper-to-concrete-mismatch"); 			
		}
		
	}
	
	/**
	 * Serializes one resource in the given format, trying ResourceManager3 first and then an
	 * IAuthoringManager. When neither applies, nothing is written and an exception is thrown.
	 */
	public void writeResourceToStream(OutputStreamWriter writer,
			Resource resource, RequestContext context, String format)
			throws WriteResourceToStreamException {
		if (isResManager3) {			
			resourceManager3.writeResourceToStream(writer, resource, context, format);			
		} else if (isResManager2 && resourceManager2 instanceof IAuthoringManager) {
			((IAuthoringManager)resourceManager2).writeResourceToStream(writer, resource, context.getResourceContext(), format);
		} else {
			if (log.isDebugEnabled())
				log.debug("writeResourceToStream","wrapper-to-concrete-mismatch");
			throw new WriteResourceToStreamException("ResourceManagerWrapper.writeResourceToStream() - "+
			"wrapper-to-concrete mismatch"); 
		}
	}
	
	/**
	 * Returns the delegate's Enumeration unchanged. Unlike add, none of the stream methods touch
	 * the cache.
	 */
	public Enumeration createResourcesFromStream(InputStreamReader reader,
			RequestContext context, String format)
			throws CreateResourceFromStreamException {
		if (isResManager3) {			
			return resourceManager3.createResourcesFromStream(reader, context, format);			
		} else if (isResManager2 && resourceManager2 instanceof IAuthoringManager) {
			return ((IAuthoringManager)resourceManager2).createResourcesFromStream(reader, context.getResourceContext(), format);
		} else {
			if (log.isDebugEnabled())
				log.debug("createResourcesFromStream","wrapper-to-concrete-mismatch");
			throw new CreateResourceFromStreamException("ResourceManagerWrapper.createResourcesFromStream() - "+
			"wrapper-to-concrete mismatch"); 			
		}
	}
	
	/**
	 * Batch form of writeResourceToStream; the Enumeration is passed through as given, in the same
	 * delegate order.
	 */
	public void writeResourcesToStream(OutputStreamWriter writer,
			Enumeration resources, RequestContext context, String format)
			throws WriteResourceToStreamException {
		if (isResManager3) {			
			resourceManager3.writeResourcesToStream(writer, resources, context, format);				
		} else if (isResManager2 && resourceManager2 instanceof IAuthoringManager) {
			((IAuthoringManager)resourceManager2).writeResourcesToStream(writer, resources, context.getResourceContext(), format);
		} else {
			if (log.isDebugEnabled())
				log.debug("writeResourcesToStream","wrapper-to-concrete-mismatch");
			throw new WriteResourceToStreamException("ResourceManagerWrapper.writeResourcesToStream() - "+
			"wrapper-to-concrete mismatch"); 			
		}
	}
		
	public String[] getSupportedStreamFormats() {
		// Starts as an empty array, so a manager without authoring support yields no formats
		// rather than null. A null returned by a delegate is still passed back as is.
		String[] formats = new String[0];
		if (isResManager3) {			
			formats = resourceManager3.getSupportedStreamFormats();
		} else	if (isResManager2 && resourceManager2 instanceof IAuthoringManager) {
			formats = ((IAuthoringManager)resourceManager2).getSupportedStreamFormats();
		} else {
			if (log.isDebugEnabled())
				log.debug("getSupportedStreamFormats","wrapper-to-concrete-mismatch");	
		}
		return formats;
	}	
	
	/**
	 * Delegates to init(RequestContext) with a null context.
	 */	
	public void init() throws InitException {
		// Passes a null RequestContext, so a ResourceManager3 is initialized with no context.
		init(null);
	}
	
	/**
	 * Initializes the wrapped manager if it supports initialization.
	 */	
	public void init(RequestContext context) throws InitException {
		// For an IAuthoringManager, the context is dropped and its no-argument init is called. A
		// first-level manager is never initialized here, and that case does not throw.
		if (isResManager3) {			
			resourceManager3.init(context);			
		} else if (isResManager2 && resourceManager2 instanceof IAuthoringManager) {
			((IAuthoringManager)resourceManager2).init();
		} else {
			if (log.isDebugEnabled())
				log.debug("init","wrapper-to-concrete-mismatch");			
		}
	}

	public Object getMetadataConnection(RequestContext context) {
		// Metadata calls reach only a ResourceManager3 that also implements
		// MetadataConnectionProvider; otherwise no connection exists and null is returned.
		if (isResManager3 && resourceManager3 instanceof MetadataConnectionProvider) {
				return ((MetadataConnectionProvider)resourceManager3).getMetadataConnection(context);
		}
		return null;
	}

	public boolean closeMetadataConnection(Object con,RequestContext context) {
		if (isResManager3 && resourceManager3 instanceof MetadataConnectionProvider) {
			// When no provider is wrapped, con is left untouched and false is returned.
			return ((MetadataConnectionProvider)resourceManager3).closeMetadataConnection(con,context);
		}
		return false;
	}

	public boolean supportsMetadata() {
		// Needs all three conditions, so a provider that exists but reports false still yields
		// false; the instanceof check also guards the cast.
		return(isResManager3 && resourceManager3 instanceof MetadataConnectionProvider &&
				((MetadataConnectionProvider)resourceManager3).supportsMetadata());
	}

	public String getMetadataSchemaName() {
		if (isResManager3 && resourceManager3 instanceof MetadataConnectionProvider) {
			return ((MetadataConnectionProvider)resourceManager3).getMetadataSchemaName();
		}
		return null;
	}

	public String getBaseTableName() {
		if (isResManager3 && resourceManager3 instanceof MetadataConnectionProvider) {
			return ((MetadataConnectionProvider)resourceManager3).getBaseTableName();
		}
		return null;
	}

	public String[] getPrimaryKeyColumnNames() {
		if (isResManager3 && resourceManager3 instanceof MetadataConnectionProvider) {
			return ((MetadataConnectionProvider)resourceManager3).getPrimaryKeyColumnNames();
		}
		return null;
	}

	/**
	 * As with the other metadata getters, null here means no metadata source rather than an error.
	 */
	public ISelectQueryCallback getMetadataCallback() {
		if (isResManager3 && resourceManager3 instanceof MetadataConnectionProvider) {
			return ((MetadataConnectionProvider)resourceManager3).getMetadataCallback();
		}
		return null;
	}	
}
