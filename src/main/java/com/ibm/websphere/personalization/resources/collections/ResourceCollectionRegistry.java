package com.ibm.websphere.personalization.resources.collections;

import com.ibm.websphere.personalization.PersConfig;
import com.ibm.websphere.personalization.RequestContext;
import com.ibm.websphere.personalization.log.LogFactory;
import com.ibm.websphere.personalization.log.Logger;
import com.ibm.websphere.personalization.security.AuthIDTranslator;

import java.util.HashMap;
import java.util.Map;

/**
 * Finds resource collections by name. Each collection is defined in the settings:
 * <ul>
 * <li><code>resourceCollection.&lt;name&gt;.domain</code>: class name of the application's
 * resource domain (a ResourceDomain3, ResourceDomain2 or ResourceDomain with a public
 * no-argument constructor); a name without this key is no collection;</li>
 * <li><code>resourceCollection.&lt;name&gt;.resource</code>: class name of the resources the
 * domain returns;</li>
 * <li><code>resourceCollection.&lt;name&gt;.idTranslator</code> (optional): class name of the
 * AuthIDTranslator that turns a user's authentication id into a resource id.</li>
 * </ul>
 * A collection is built on first use and kept as long as its settings stay the same; changed
 * settings build it anew.
 */
public class ResourceCollectionRegistry {

	private static final Logger log = LogFactory.getLog(ResourceCollectionRegistry.class);

	/** Prefix of every setting that defines a collection. */
	public static final String KEY_PREFIX = "resourceCollection.";

	/** Collection name to the collection and the settings it was built from. */
	private static final Map collections = new HashMap();

	private ResourceCollectionRegistry() {
	}

	/**
	 * Returns the collection of the given name, or null if the settings define none, or its
	 * classes cannot be loaded or created (which is logged).
	 */
	@SuppressWarnings("unchecked")
	public static ResourceCollection getResourceCollection(String collectionName, RequestContext context) {
		if (log.isEntryExitEnabled()) {
			log.entering(ResourceCollectionRegistry.class.getName(), "getResourceCollection", new Object[] { collectionName, context });
		}
		ResourceCollection collection = null;
		String domainClass = PersConfig.getString(KEY_PREFIX + collectionName + ".domain", null);
		if (collectionName != null && domainClass != null && domainClass.length() > 0) {
			String resourceClass = PersConfig.getString(KEY_PREFIX + collectionName + ".resource", null);
			String translatorClass = PersConfig.getString(KEY_PREFIX + collectionName + ".idTranslator", null);
			String definition = domainClass + "|" + resourceClass + "|" + translatorClass;
			synchronized (collections) {
				Object[] entry = (Object[]) collections.get(collectionName);
				if (entry != null && definition.equals(entry[1])) {
					collection = (ResourceCollection) entry[0];
				} else {
					try {
						AuthIDTranslator translator = null;
						if (translatorClass != null && translatorClass.length() > 0) {
							translator = (AuthIDTranslator) newInstance(translatorClass);
						}
						collection = new ResourceCollection(collectionName, newInstance(domainClass), resourceClass, translator);
						collections.put(collectionName, new Object[] { collection, definition });
					} catch (Exception e) {
						log.error(ResourceCollectionRegistry.class.getName(), "getResourceCollection",
								"Cannot build resource collection " + collectionName + " from " + definition, e);
					}
				}
			}
		} else if (log.isDebugEnabled()) {
			log.debug("getResourceCollection", "no resource collection defined", collectionName);
		}
		if (log.isEntryExitEnabled()) {
			log.exiting(ResourceCollectionRegistry.class.getName(), "getResourceCollection", collection);
		}
		return collection;
	}

	/**
	 * Creates an instance of the named class, loaded through the context class loader where
	 * there is one, so an application's own classes are found.
	 */
	private static Object newInstance(String className) throws Exception {
		ClassLoader loader = Thread.currentThread().getContextClassLoader();
		if (loader == null) {
			loader = ResourceCollectionRegistry.class.getClassLoader();
		}
		return Class.forName(className.trim(), true, loader).newInstance();
	}
}
