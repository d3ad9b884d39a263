package com.ibm.websphere.personalization.resources.collections;

import com.ibm.websphere.personalization.RequestContext;
import com.ibm.websphere.personalization.resources.ResourceDomain;
import com.ibm.websphere.personalization.resources.ResourceDomain2;
import com.ibm.websphere.personalization.resources.ResourceDomain3;
import com.ibm.websphere.personalization.resources.ResourceDomainWrapper;
import com.ibm.websphere.personalization.security.AuthIDTranslator;
import com.ibm.websphere.query.base.Condition;

/**
 * A named collection of resources: the application's resource domain that finds them, the
 * class of the resources it returns, and optionally the translator that turns a user's
 * authentication id into the id of the user's resource. Collections are built by the
 * ResourceCollectionRegistry from the settings.
 */
public class ResourceCollection {

	private final String collectionName;
	private final String resourceClass;
	private final Object resourceDomain;
	private final AuthIDTranslator idTranslator;

	/**
	 * @param collectionName the name rules and callers use for the collection
	 * @param resourceDomain the application's domain: a ResourceDomain3, ResourceDomain2 or
	 *        ResourceDomain
	 * @param resourceClass the class name of the resources the domain returns
	 * @param idTranslator the translator of user ids, or null
	 */
	public ResourceCollection(String collectionName, Object resourceDomain, String resourceClass, AuthIDTranslator idTranslator) {
		this.collectionName = collectionName;
		this.resourceDomain = resourceDomain;
		this.resourceClass = resourceClass;
		this.idTranslator = idTranslator;
	}

	public String getCollectionName() {
		return collectionName;
	}

	/**
	 * Returns the class name of the resources in this collection.
	 */
	public String getResourceClass() {
		return resourceClass;
	}

	/**
	 * Returns the translator of user ids for this collection, or null.
	 */
	public AuthIDTranslator getIdTranslator() {
		return idTranslator;
	}

	/**
	 * Returns a new wrapper over the collection's domain, made with the constructor of the
	 * domain's generation; the newest generation the domain implements is used. Each call
	 * gets its own wrapper, since a wrapper keeps the paging figures of its last query.
	 */
	public ResourceDomainWrapper getResourceDomain(RequestContext context) {
		if (resourceDomain instanceof ResourceDomain3) {
			return new ResourceDomainWrapper((ResourceDomain3) resourceDomain, this);
		} else if (resourceDomain instanceof ResourceDomain2) {
			return new ResourceDomainWrapper((ResourceDomain2) resourceDomain, this);
		}
		return new ResourceDomainWrapper((ResourceDomain) resourceDomain, this);
	}

	/**
	 * Returns the wrapper over the collection's domain for a query with collection parameters.
	 * The parameters travel on the query itself (Query.getCollectionParams), where the domain
	 * reads them, so the wrapper is the same as getResourceDomain's.
	 */
	public ResourceDomainWrapper getResourceDomainWithCollectionParams(Condition[] params, RequestContext context) {
		return getResourceDomain(context);
	}

	public String toString() {
		return "ResourceCollection[" + collectionName + ", " + resourceDomain.getClass().getName() + ", " + resourceClass + "]";
	}
}
