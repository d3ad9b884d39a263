/*
 * Adapts one wrapped resource manager, which implements one of three domain interfaces, to a
 * single ResourceDomain3 API, and dispatches each find call on the flag set by whichever
 * constructor was used. findById and findResourcesByQuery read and fill a per-collection cache
 * through CacheManager, except in preview mode, when caching is disabled for the collection, or
 * when the wrapped domain is a NonCachingResourceDomain. In preview mode the request's preview
 * user resource is merged into the results instead. findResourcesByQuery resets and then records
 * pagination details in instance fields that the getters report, so those values describe only the
 * latest query call on this instance.
 */
package com.ibm.websphere.personalization.resources;

import com.ibm.wcm.resources.MetadataConnectionProvider;
import com.ibm.websphere.ce.cm.StaleConnectionException;
import com.ibm.websphere.personalization.RequestContext;
import com.ibm.websphere.personalization.debug.query.QueryGeneratingResourceManager;
import com.ibm.websphere.personalization.log.LogFactory;
import com.ibm.websphere.personalization.log.Logger;
import com.ibm.websphere.personalization.resources.cache.CacheManager;
import com.ibm.websphere.personalization.resources.cache.EnumerationProxy;
import com.ibm.websphere.personalization.resources.cache.FindByIdCacheIdGenerator;
import com.ibm.websphere.personalization.resources.cache.FindByQueryCacheIdGenerator;
import com.ibm.websphere.personalization.resources.collections.ResourceCollection;
import com.ibm.websphere.personalization.util.WASUtils;
import com.ibm.websphere.query.base.IOrderBy;
import com.ibm.websphere.query.base.ISelectQueryCallback;
import com.ibm.websphere.query.base.Pagination;
import com.ibm.websphere.query.base.Query;
import com.ibm.websphere.query.base.QueryException;

import java.beans.BeanInfo;
import java.beans.IntrospectionException;
import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.lang.reflect.Method;
import java.util.Enumeration;
import java.util.NoSuchElementException;
import java.util.Vector;

/**
 * A ResourceDomainWrapper wraps a ResourceDomain, ResourceDomain2 or ResourceDomain3
 * object and exposes its functionality through one API, regardless of which of
 * these interfaces the wrapped object implements.
 */
public class ResourceDomainWrapper implements ResourceDomain3, MetadataConnectionProvider, SortingResourceDomain {

	public static final String	COPYRIGHT	= "Licensed Materials - Property of IBM, 5724-E76 and 5724-E77, (C) Copyright IBM Corp. 2001, 2004 - All Rights reserved. US Government "
													+ "Users Restricted Rights - Use, duplication or disclosure restricted by GSA "
													+ "ADP Schedule Contract with IBM Corp.";

	private static final Logger	log	= LogFactory.getLog(ResourceDomainWrapper.class);
	
	/**
	 * Empty enumeration returned when the backing resource manager fails or returns null
	 * but an enumeration is still needed.
	 */
	private static final Enumeration EMPTY_ENUMERATION = new Enumeration()
	{

		public boolean hasMoreElements() {
			return false;
		}

		public Object nextElement() {
			throw new NoSuchElementException("No more Elements present ");
		}
		
	};
	
	/**
	 * One static instance shared by every wrapper; it answers queries in place of the wrapped
	 * domain whenever the request carries the QUERY_DEBUG_KEY attribute.
	 */
	private static final ResourceDomain3 QUERY_DOMAIN = new QueryGeneratingResourceManager();
  
  /**
   * A non-null RequestContext attribute under this key indicates a query dump is wanted,
   * thus we will call the QueryGeneratingResourceManager and then return its result.
   */
  public static final String QUERY_DEBUG_KEY = "ibmpersonalization:debug:query";
  
	/**
	 * Each constructor sets exactly one of these three fields and leaves the other two null.
	 */
	protected ResourceDomain  resourceDomain1;
	protected ResourceDomain2 resourceDomain2;
	protected ResourceDomain3 resourceDomain3;

	/**
	 * Exactly one flag is true. Dispatch tests isResDomain3 first, then isResDomain2, and
	 * otherwise falls through to resourceDomain1.
	 */
	protected boolean isResDomain1 = false;
	protected boolean isResDomain2 = false;
	protected boolean isResDomain3 = false;
	/**
	 * Only the ResourceDomain3 constructor can set this. It selects the path that fetches and
	 * caches whole result sets.
	 */
	protected boolean isCacheableResourceManager = false;
	protected String className = null;
	/**
	 * Supplies the collection name for cache names, cache keys and the preview user lookup, and
	 * the resource class checked in findResourcesByProperty. findById dereferences it without a
	 * null check, so it must be non-null.
	 */
	protected ResourceCollection collection;

	public ResourceDomainWrapper(ResourceDomain resourceDomain, ResourceCollection collection)
	{
		this.resourceDomain1 = resourceDomain;
		this.isResDomain1 = true;
		this.collection = collection;
	}

	public ResourceDomainWrapper(ResourceDomain2 resourceDomain, ResourceCollection collection)
	{
		this.resourceDomain2 = resourceDomain;
		this.isResDomain2 = true;
		this.collection = collection;
	}

	public ResourceDomainWrapper(ResourceDomain3 resourceDomain, ResourceCollection collection)
	{
		this.resourceDomain3 = resourceDomain;
		this.isResDomain3 = true;
		this.isCacheableResourceManager = (resourceDomain instanceof CacheableResourceManager);
		this.collection = collection;
	}

	/**
	 * Copies each bean property that has both a getter and a setter on the first argument's class,
	 * from the first argument into the second, using JavaBeans introspection. Nothing happens if
	 * either argument is null, or if the second argument's class is not the first argument's class
	 * or a subclass of it. A failure on one property is swallowed, so the remaining properties are
	 * still copied. An introspection failure is logged at debug level and nothing is copied.
	 */
	@SuppressWarnings("unchecked")
	public static void mergeMultiValueProperties(Resource clone, Resource cachedResource) {
		if (log.isEntryExitEnabled()) {
			log.entering(ResourceDomainWrapper.class.getName(), "mergeMultiValueProperties", new Object[] { clone, cachedResource });
		}
		if (clone == null || cachedResource == null) {
			return;
		}
		Class clazz = clone.getClass();
		// Requiring the second object to be an instance of the first one's class lets the setters
		// found on that class be invoked on it.
		if (clazz.isAssignableFrom(cachedResource.getClass())) {
			try {
				BeanInfo beanInfo = Introspector.getBeanInfo(clazz);
				PropertyDescriptor[] descriptors = beanInfo.getPropertyDescriptors();
				for (int i = 0; i < descriptors.length; i++) {
					Method getMethod = descriptors[i].getReadMethod();
					Method setMethod = descriptors[i].getWriteMethod();
					if (getMethod != null && setMethod != null) {
						try {
							Object value = getMethod.invoke(clone);
							// Null source values are skipped, so a null on the first object never
							// clears a value already set on the second.
							if (value != null) {
								setMethod.invoke(cachedResource, value);
							}
						} catch (Exception e) {
							//ignore, is not something that should block finds
						}
					}
				}
			}
			catch (IntrospectionException e) {
				log.debug("mergeMultiValueProperties", "", e);
			}
		}
		if (log.isEntryExitEnabled()) {
			log.exiting(ResourceDomainWrapper.class.getName(), "mergeMultiValueProperties");
		}
	}

	/**
	 * Returns an object with the specified id
	 */
	public Resource findById(String id, RequestContext context)
	{
		if (log.isEntryExitEnabled()) {
			log.entering(ResourceDomainWrapper.class.getName(), "findById", new Object[] { id, context });
		}
		// The context is dereferenced here without a null check, so findById needs a non-null
		// context.
		boolean useCache = CacheManager.isCacheEnabled(this.collection.getCollectionName()) && !context.isPreviewMode()
				&& !(this.resourceDomain3 instanceof NonCachingResourceDomain);
		Resource ret = null;
		String cacheName = null;
		String cacheKey = null;
		int priority = 1;
		int timeout = 0;
		if (useCache) {
			priority = CacheManager.getCachePriority(this.collection.getCollectionName());
			timeout = CacheManager.getCacheTimeout(this.collection.getCollectionName());
			cacheName = CacheManager.getCacheName(this.collection.getCollectionName(), CacheManager.CACHE_BY_ID);
			// The key combines the collection name and the id, so equal ids in different
			// collections are cached separately.
			cacheKey = FindByIdCacheIdGenerator.getId(this.collection.getCollectionName(), id);
			ret = (Resource) CacheManager.get(cacheName, cacheKey);
			if (ret != null)
			{
				if (log.isDebugEnabled()) {
					log.debug("findById", "cache hit", ret);
				}
			}
		}
		// Reached on a cache miss, and always when caching is off.
		if (ret == null) {
			if (useCache && log.isDebugEnabled()) {
				log.debug("findById", "cache miss");
			}
			try {
				if (isResDomain3) {
					ret = resourceDomain3.findById(id, context);
				} else if (isResDomain2) {
					// ResourceDomain2 takes a ResourceContext taken from the request context
					// rather than the request context itself.
					ResourceContext resContext = null;
					if (context != null) {
						resContext = context.getResourceContext();
					}
					ret = resourceDomain2.findById(id, resContext);
				} else {
					ret = resourceDomain1.findById(id);
				}
			} catch (RuntimeException e) {
				log.error(ResourceDomainWrapper.class.getName(), "findById","",e);
			}
			// put is called even when ret is null, for example after the logged exception above.
			if (useCache) {
				CacheManager.put(cacheName, cacheKey, ret, priority, timeout);
			}
		}
    
		// The cache was skipped in preview mode, so ret here always comes straight from the
		// wrapped domain.
		if (context.isPreviewMode()) {
			//user resource
			Resource userResource = context.getPreviewUserResource(this.collection.getCollectionName());
			if (userResource != null) {
				if (ret != null) {
					// Both the id and the class name must match. On a match, the user resource's
					// non-null properties overwrite those of the found resource.
					if (userResource.getId() != null && userResource.getId().equals(ret.getId()) && userResource.getClass().getName().equals(ret.getClass().getName())) {
						//if same id and resource type then merge to update multi value properties from user one into the cloned copy
						mergeMultiValueProperties(userResource, ret);
					}
				}
				else if (id.equals(userResource.getId())) {
					//if there was no real resource and the user resource IS the resource that was being looked at, use the user resource.
					if (log.isDebugEnabled()) {
						log.debug("findById", "returning user as preview user");
					}
					ret = userResource;
				}
			}
		}
		if (log.isEntryExitEnabled()) {
			log.exiting(ResourceDomainWrapper.class.getName(), "findById", ret);
		}
		return ret;
	}

	/**
	 * Returns a java.util.Enumeration with resources where the specified property
	 * matches the specified value.
	 *
	 * @param property The name of the property.
	 * @param value The value of the property.
	 * @return java.util.Enumeration
	 */
	@SuppressWarnings("unchecked")
	public Enumeration findResourcesByProperty(String property, String value, RequestContext context)
	{
		if (log.isEntryExitEnabled()) {
			log.entering(ResourceDomainWrapper.class.getName(), "findResourcesByProperty", new Object[] { property, value, context });
		}
		Enumeration enumeration = null;
		try {
			if (isResDomain3) {
				enumeration = resourceDomain3.findResourcesByProperty(property, value, context);
			} else if (isResDomain2) {
				ResourceContext resContext = null;
				if (context != null) {
					resContext = context.getResourceContext();
				}
				enumeration = resourceDomain2.findResourcesByProperty(property, value, resContext);
			} else {
				enumeration = resourceDomain1.findResourcesByProperty(property, value);
			}
		} catch (RuntimeException e) {
			log.error(ResourceDomainWrapper.class.getName(), "findResourcesByProperty", "",e);
			enumeration = EMPTY_ENUMERATION;
		}
		// add the merged version of this value to the beginning of the results
		if (context != null && context.isPreviewMode()) {
			try {
				Resource userResource = context.getPreviewUserResource(this.collection.getCollectionName());
				// Processing continues only when the user resource's class name equals the
				// collection's resource class; otherwise the found results are returned unchanged.
				if (userResource == null || !userResource.getClass().getName().equals(this.collection.getResourceClass())) {
					//early out check of bad stuff
				}
				else {
					//see if the property value matches the value we were search for by
					//calling the get method since the property by name needs to be public
					String capitalizedProperty = property.substring(0, 1).toUpperCase();
					if (property.length() > 1) {
						capitalizedProperty = capitalizedProperty + property.substring(1);
					}
					String methodName = "get" + capitalizedProperty;
					// getMethod finds only public getters that take no arguments. A missing getter
					// throws NoSuchMethodException, which is logged, and the found results are
					// kept.
					Method m = userResource.getClass().getMethod(methodName);
					Object retVal = m.invoke(userResource);
					//if the property value for user is same as the find by value
					if ((retVal == null && value == null) || (retVal != null && retVal.equals(value))) {
						// Putting the user resource first places it ahead of every resource the
						// wrapped domain found.
						Vector vector = new Vector();
						vector.addElement(userResource);
						try {
							String userId = userResource.getId();
							//go through the enumeration and weed out user and merge if necessary
							while (enumeration.hasMoreElements()) {
								Resource res = (Resource) enumeration.nextElement();
								// If a result's getId throws, for example on a null id, the loop
								// stops. The remaining results are lost, because enumeration is
								// still replaced by the vector.
								if (!res.getId().equals(userId)) {
									vector.addElement(res);
								}
								else {
									// Here the merge runs the other way: the found copy's non-null
									// properties are written into the user resource.
									mergeMultiValueProperties(res, userResource);
								}
							} //end while
						} //if id calls fail then give up trying to merge
						catch (Exception e) {
							//nothing to do
						}
						enumeration = vector.elements();
					}
				}
			} catch (Exception e) {
				log.error(ResourceDomainWrapper.class.getName(), "findResourcesByProperty", "",e);
			}
		}
		// The wrapped domain may return null, and callers always receive a non-null enumeration.
		if (enumeration == null) {
			enumeration = EMPTY_ENUMERATION;
		}
		if (log.isEntryExitEnabled()) {
			log.exiting(ResourceDomainWrapper.class.getName(), "findResourcesByProperty", enumeration);
		}
		return enumeration;
	}

	/**
	 * Returns a java.util.Enumeration with resources matching the specified query.
	 *
	 * @param query The query specifying the matching criteria that the resources
	 *        must satisfy
	 * @return java.util.Enumeration
	 */
	public Enumeration findResourcesByQuery(Query query, RequestContext context) throws QueryException
	{
		// Same as the three-argument overload with returnTotal false, so a page of results is
		// returned rather than a total.
		return findResourcesByQuery(query, false, context);
	}

	/**
	 * These four fields describe the most recent findResourcesByQuery call. They are reset at its
	 * start and set only where a CacheableResourceManager result set is filtered or a total is
	 * requested. A value of -1 means not known.
	 */
	boolean _allItemsRetrieved = false;
	long _maxAvailableItems = -1;
	int _itemsRetrieved = 0;
	int _pageRetrieved = -1;

	public boolean getAllItemsCached() {
		return _allItemsRetrieved;
	}

	public int getItemsCached() {
		return _itemsRetrieved;
	}

	public int getFirstPageRetrieved() {
		return _pageRetrieved;
	}

	public long getMaxAvailableItems() {
		return _maxAvailableItems;
	}

	/**
	 * With returnTotal true and a CacheableResourceManager, the total is put in _maxAvailableItems
	 * and no results are meant to be returned. Otherwise a possibly paginated enumeration is
	 * returned, served from the cache when that is allowed. A QueryException raised inside the
	 * non-cacheable branch is logged, not thrown.
	 */
	public Enumeration findResourcesByQuery(Query query, boolean returnTotal, RequestContext context) throws QueryException
	{
		if (log.isEntryExitEnabled()) {
			log.entering(ResourceDomainWrapper.class.getName(), "findResourcesByQuery", new Object[] { query, context });
		}
		Enumeration enumeration = null;
		// The reset keeps values from an earlier call from leaking into this one.
		_allItemsRetrieved = false;
		_maxAvailableItems = -1;
		_itemsRetrieved = 0;
		_pageRetrieved = -1;
    
    /*
     * Attribute exists in the debugger context
     */
    if(context.getRequestAttribute(QUERY_DEBUG_KEY) !=null)
    {
      // The debug path skips both the cache and the wrapped domain, and it leaves the pagination
      // fields at their reset values.
      enumeration = QUERY_DOMAIN.findResourcesByQuery(query, context);
    }
    else
    {
    
      boolean useCache = CacheManager.isCacheEnabled(this.collection.getCollectionName()) && !context.isPreviewMode()
          && !(this.resourceDomain3 instanceof NonCachingResourceDomain);
      String cacheName = null;
      String cacheKey = null;
      int priority = 1;
      int timeout = 0;
      boolean stored = false;
      if (useCache) {
        cacheName = CacheManager.getCacheName(this.collection.getCollectionName(), CacheManager.CACHE_BY_QUERY);
        // The key covers the collection, the query and the context. A CacheableResourceManager may
        // then refine it through updateCacheKey.
        cacheKey = FindByQueryCacheIdGenerator.getId(this.collection.getCollectionName(), query, context);
        priority = CacheManager.getCachePriority(this.collection.getCollectionName());
        timeout = CacheManager.getCacheTimeout(this.collection.getCollectionName());
        if (isCacheableResourceManager) {
          cacheKey = ((CacheableResourceManager)resourceDomain3).updateCacheKey(cacheKey, query, context);
        }
        Object cachedObject = CacheManager.get(cacheName, cacheKey, true);
        if (cachedObject != null) {
          // The marker only says a lookup for this key has started elsewhere, and Boolean.FALSE
          // that the result could not be cached, so the query runs here as on a miss.
          if (cachedObject.equals(CacheManager.QUERY_RUNNING) || Boolean.FALSE.equals(cachedObject)) {
            // nothing cached yet; the query is run below
          }
          else if (cachedObject instanceof Enumeration) {
            // A plain enumeration was cached and is returned as it is.
            enumeration = (Enumeration)cachedObject;
          }
          else {
            // Any other cached object is taken to be a result set, and the requested page is cut
            // from it.
            CacheableResourceManager.ResultSet rs = (CacheableResourceManager.ResultSet)cachedObject;
            if (returnTotal) {
              // enumeration stays null here, so the fetch block below still runs for this request.
              _maxAvailableItems = rs.getMaxAvailableResults(context);
            }
            else
            {
              try{
                CacheableResourceManager.ResultSetInfo info = rs.filterWithInfo(context,query.getPagination());
                enumeration = info.getResults();
                _allItemsRetrieved = info.getAllItemsRetrieved();
                _itemsRetrieved = info.getRetrievedItems();
                _pageRetrieved = info.getPageRetrieved();
              }
              catch(QueryException ex)
              {
                  if(log.isDebugEnabled())
                      log.error(ResourceDomainWrapper.class.getName(), "findResourcesByQuery", "Problem filtering cached results", ex);
                  // Filtering failed, so the entry is invalidated and enumeration is reset to
                  // null, which makes the query run below.
                  CacheManager.invalidate(this.collection.getCollectionName(), cacheKey);
                  enumeration = null;
              }
            }
          }
        }
      }
      
      if (enumeration == null) {
        if (useCache && log.isDebugEnabled()) {
          log.debug("findResourcesByQuery", "cache miss");
        }
        // the pagination is cleared so the whole result set is fetched for caching, then restored
        Pagination tempPaging = null;
        // This branch has no try/catch, so exceptions from the fetch or the filter propagate to
        // the caller.
        if (useCache && isCacheableResourceManager) {
          tempPaging = query.getPagination();
          // The full result set is fetched without pagination so that it can be cached, and then
          // the page is cut locally. If the fetch throws, the pagination is not restored.
          query.setPagination(null);
          CacheableResourceManager.ResultSet rs = ((CacheableResourceManager)resourceDomain3).fetchResultSetByQuery(query, context);
          query.setPagination(tempPaging);
          if (returnTotal) {
            // On this path a total-only request leaves enumeration null, and null is what the
            // method returns.
            _maxAvailableItems = rs.getMaxAvailableResults(context);
          }
          else
          {
            CacheableResourceManager.ResultSetInfo info = rs.filterWithInfo(context,query.getPagination());
            enumeration = info.getResults();
            _allItemsRetrieved = info.getAllItemsRetrieved();
            _itemsRetrieved = info.getRetrievedItems();
            _pageRetrieved = info.getPageRetrieved();
          }
          if (this.collection.getCollectionName() != null && cacheKey != null) {
            boolean success = rs.prepareForCache(context);
            int maxResults = CacheManager.getMaxResultSizeToCache(this.collection.getCollectionName());
            // A negative limit means no size limit. With a limit of 100 and a result set of 150,
            // Boolean.FALSE is stored instead, and later lookups treat that as a miss.
            if (maxResults >= 0 && maxResults < rs.getCurrentCacheSize()) {
              CacheManager.put(cacheName, cacheKey, Boolean.FALSE, priority, timeout);
              if (log.isDebugEnabled()) {
                log.debug("cache", "Cacheable ResultSet size exceeds max enum to cache.  Enum will not be cached.",
                    new Object[] { this.collection.getCollectionName(), Integer.toString(rs.getCurrentCacheSize()), Integer.toString(CacheManager.getMaxResultSizeToCache(this.collection.getCollectionName())) });
              }
            } else if (success) {
              CacheManager.put(cacheName, cacheKey, rs, priority, timeout);
              // stored is set only here, which keeps the completion notice at the end from being
              // sent a second time.
              CacheManager.notifyDone(cacheName, cacheKey, true);
              stored = true;
            } else {
              // prepareForCache refused, so Boolean.FALSE is stored, and later lookups run the
              // query again.
              CacheManager.put(cacheName, cacheKey, Boolean.FALSE, priority, timeout);
              if (log.isDebugEnabled()) {
                log.debug("cache", "ResultSet returned false from prepareForCache");
              }
            }
          } else {
            if (log.isDebugEnabled()) {
              log.debug("cache", "resourceCollectionName or cacheKey is null", new Object[] { this.collection.getCollectionName(), cacheKey });
            }
          }
        } else {
          try {
            if (isResDomain3) {
              // a QueryException caused by a stale connection is retried once outside a transaction;
              // if the WebSphere classes are missing, the original QueryException is rethrown.
              try {
                // A total-only request on this path leaves enumeration null, so the finally block
                // returns EMPTY_ENUMERATION.
                if (returnTotal && isCacheableResourceManager) {
                  _maxAvailableItems = ((CacheableResourceManager)resourceDomain3).fetchResultSetSizeByQuery(query, context);
                } else {
                  enumeration = resourceDomain3.findResourcesByQuery(query, context);
                }
              } catch (QueryException queryException) {
                //if we have a stale connection exception wrapped up inside
                try {
                  //use of this class will cause a NoClassDefFoundError if Personalization is not run within WebSphere
                  if (queryException.getCause() instanceof StaleConnectionException) {
                    //check to see if we are in a global transaction, we should not try this again if we are inside a UserTransaction
                    if (WASUtils.noTransaction()) {
                      if (log.isDebugEnabled()) {
                        log.debug("findResourcesByQuery",
                            "Caught stale connection exception and not in a user transaction, will retry query", queryException);
                      }
                      // The query is retried only once. A second failure is not retried and goes
                      // to the outer catch.
                      enumeration = resourceDomain3.findResourcesByQuery(query, context);
                    } else {
                      if (log.isDebugEnabled()) {
                        log.debug("findResourcesByQuery",
                            "Caught stale connection exception.  Transaction exists.  Will not retry inside a possibly failed or failing transaction.  Rethrowing original QueryException", queryException);
                      }
                      // This rethrow, and the ones below, are caught by the outer QueryException
                      // handler. It logs the exception and returns EMPTY_ENUMERATION.
                      throw queryException;
                    }
                  } else {
                    if (log.isDebugEnabled()) {
                      log.debug("findResourcesByQuery",
                          "Caught Query Exception but it is not a StaleConnectionException.  Rethrowing original QueryException", queryException);
                    }
                    throw queryException;
                  }
                } catch (NoClassDefFoundError nclass) {
                  log.error(ResourceDomainWrapper.class.getName(), "findResourcesByQuery",
                      "caught no class def found indicating that Personalization is not being run within WebSphere Application Server.  Connections will not be retried on StaleConnections.  Rethrowing original QueryException", nclass);
                  throw queryException;
                }
              }
              if (useCache) {
                // Reached when caching is on and the domain is a ResourceDomain3 but not a
                // CacheableResourceManager. The proxy is given the collection name and the cache
                // key.
                enumeration = new EnumerationProxy(enumeration, this.collection.getCollectionName(), cacheKey);
              }
            } else if (isResDomain2) {
              ResourceContext resContext = null;
              if (context != null) {
                resContext = context.getResourceContext();
              }
              enumeration = resourceDomain2.findResourcesByQuery(query, resContext);
            } else {
              if (log.isDebugEnabled()) {
                log.debug("findResourcesByQuery", "wrapper-to-concrete-mismatch");
              }
            }
          } catch (QueryException ex) {
            log.error(ResourceDomainWrapper.class.getName(), "findResourcesByQuery","",ex);
          } catch (RuntimeException e) {
            log.error(ResourceDomainWrapper.class.getName(), "findResourcesByQuery","",e);
          } finally {
            // make sure that we have at least an empty result set if we didn't get something back.
            if (enumeration == null) {
              enumeration = EMPTY_ENUMERATION;
            }
          }
        }
        // When the cache was used but nothing was stored, including the Boolean.FALSE and failure
        // cases, completion is signalled with false.
        if (useCache && !stored) {
          CacheManager.notifyDone(cacheName, cacheKey, false);
        }
      } else {
        if (log.isDebugEnabled()) {
          log.debug("findResourcesByQuery", "cache hit", enumeration);
        }
      }
    } //end of query debug if
		if (log.isEntryExitEnabled()) {
			log.exiting(ResourceDomainWrapper.class.getName(), "findResourcesByQuery", enumeration);
		}
		return enumeration;
	}

	/*
	 * @see com.ibm.wcm.resources.MetadataConnectionProvider#getMetadataConnection(com.ibm.websphere.personalization.RequestContext)
	 */
	public Object getMetadataConnection(RequestContext context) {
		// Each metadata method forwards only when the wrapped domain is a ResourceDomain3 that
		// also implements MetadataConnectionProvider. Otherwise it returns null, or false for the
		// boolean methods.
		Object ret = null;
		if (isResDomain3 && resourceDomain3 instanceof MetadataConnectionProvider) {
			ret = ((MetadataConnectionProvider)resourceDomain3).getMetadataConnection(context);
		}
		return ret;
	}

	/*
	 * @see com.ibm.wcm.resources.MetadataConnectionProvider#closeMetadataConnection(java.lang.Object, com.ibm.websphere.personalization.RequestContext)
	 */
	public boolean closeMetadataConnection(Object connection, RequestContext context) {
		boolean ret = false;
		if (isResDomain3 && resourceDomain3 instanceof MetadataConnectionProvider) {
			ret = ((MetadataConnectionProvider)resourceDomain3).closeMetadataConnection(connection, context);
		}
		return ret;
	}

	/*
	 * @see com.ibm.wcm.resources.MetadataConnectionProvider#supportsMetadata()
	 */
	public boolean supportsMetadata() {
		return isResDomain3 && resourceDomain3 instanceof MetadataConnectionProvider && ((MetadataConnectionProvider)resourceDomain3).supportsMetadata();
	}

	/*
	 * @see com.ibm.wcm.resources.MetadataConnectionProvider#getMetadataSchemaName()
	 */
	public String getMetadataSchemaName() {
		String ret = null;
		if (isResDomain3 && resourceDomain3 instanceof MetadataConnectionProvider) {
			ret = ((MetadataConnectionProvider)resourceDomain3).getMetadataSchemaName();
		}
		return ret;
	}

	/*
	 * @see com.ibm.wcm.resources.MetadataConnectionProvider#getBaseTableName()
	 */
	public String getBaseTableName() {
		String ret = null;
		if (isResDomain3 && resourceDomain3 instanceof MetadataConnectionProvider) {
			ret = ((MetadataConnectionProvider)resourceDomain3).getBaseTableName();
		}
		return ret;
	}

	/*
	 * @see com.ibm.wcm.resources.MetadataConnectionProvider#getPrimaryKeyColumnNames()
	 */
	public String[] getPrimaryKeyColumnNames() {
		String[] ret = null;
		if (isResDomain3 && resourceDomain3 instanceof MetadataConnectionProvider) {
			ret = ((MetadataConnectionProvider)resourceDomain3).getPrimaryKeyColumnNames();
		}
		return ret;
	}

	/*
	 * @see com.ibm.wcm.resources.MetadataConnectionProvider#getMetadataCallback()
	 */
	public ISelectQueryCallback getMetadataCallback() {
		ISelectQueryCallback ret = null;
		if (isResDomain3 && resourceDomain3 instanceof MetadataConnectionProvider) {
			ret = ((MetadataConnectionProvider)resourceDomain3).getMetadataCallback();
		}
		return ret;
	}

	/**
	 * Answers for the wrapped domain; a domain that is no SortingResourceDomain supports every
	 * order.
	 */
	public boolean orderBySupported(IOrderBy orderBy) {
		// Picks the one domain that was set, using the same flag order as elsewhere.
		Object domain = isResDomain1 ? resourceDomain1 : isResDomain2 ? resourceDomain2 : resourceDomain3;
		return !(domain instanceof SortingResourceDomain) || ((SortingResourceDomain)domain).orderBySupported(orderBy);
	}

	public Object getResourceDomainObject() {
		// Returns null when the wrapper holds a ResourceDomain or a ResourceDomain2.
		Object ret = null;
		if (isResDomain3) {
			ret = resourceDomain3;
		}
		return ret;
	}
}
