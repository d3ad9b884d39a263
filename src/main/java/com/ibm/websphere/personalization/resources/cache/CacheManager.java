package com.ibm.websphere.personalization.resources.cache;

import com.ibm.websphere.cache.DistributedMap;
import com.ibm.websphere.personalization.PersConfig;
import com.ibm.websphere.personalization.RequestContext;
import com.ibm.websphere.personalization.log.LogFactory;
import com.ibm.websphere.personalization.log.Logger;
import com.ibm.websphere.personalization.util.EJSUtil;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.WeakHashMap;

import javax.naming.InitialContext;
import javax.naming.NamingException;

/**
 * Manages access to the caches, and invalidation of caches and
 * cached objects
 */
public class CacheManager  {
    /**
     * Licensing text only; nothing in the cache logic reads it.
     */
    public static final String COPYRIGHT = "Licensed Materials - Property of Example Corp, "
            + "5724-E76 and 5724-E77, (C) Copyright Example Corp. 2001, 2004 - "
            + "All Rights reserved. US Government Users Restricted Rights - Use, "
            + "duplication or disclosure restricted by GSA ADP Schedule Contract "
            + "with Example Corp.";

    private static final Logger log = LogFactory.getLog(
            CacheManager.class);

    /**
     * Default cache name
     */
    public static final String DEFAULT_CACHE_NAME = "services/cache/distributedmap";
    /**
     * Default priority for an item in the cache
     */
    public static int DEFAULT_PRIORITY = 1;
    /**
     * Default timeout for an item in the cache
     */
    public static int DEFAULT_TIMEOUT = 0;
    /**
     * Default max result set size to cache.  Set to a larger number
     * if enumerations should be cached even if they are large
     */
    public static String DEFAULT_MAX_RESULTS_TO_CACHE = "20";

    /**
     * String forms of the timeout and priority defaults, kept so that getCacheTimeout and
     * getCachePriority can fall back to them per collection.
     */
    public static String defaultTimeoutString = "-1";
    public static String defaultPriorityString = "-1";

    /**
     * Cache name to Map, so each JNDI name is looked up only once. Weak keys mean an entry may
     * disappear, which only costs another lookup. invalidate() clears only the caches still held
     * here.
     */
    private static Map cacheRef;

    //Cache type
    public static final short CACHE_BY_QUERY = 0;
    public static final short CACHE_BY_ID = 0;

    // cache names by resource collection name
    public static final String RULE_COLLECTION_NAME = "ibmpznnt:rule";
    public static final String CAMPAIGN_COLLECTION_NAME = "ibmpznnt:campaign";
    public static final String RULE_MAPPING_COLLECTION_NAME = "ibmpznnt:ruleMappings";

    //Node collection names
    public static final String RESOURCE_COLLECTION_COLLECTION_NAME = "ibmpznnt:resourceCollection";

    public static final String APPLICATION_OBJECT_COLLECTION_NAME = "ibmpznnt:applicationObject";
    public static final String UUID_PATH_CONVERSION_COLLECTION_NAME = "ibmpznnt:uuidPathConversion";
    public static final String UUID_NODE_TYPE_COLLECTION_NAME = "ibmpznnt:jcrNodeType";

    /**
     * All of these resolve through getCacheName when the class loads. By default every one of them
     * maps to DEFAULT_CACHE_NAME.
     */
    public static final String RULE_CACHE_NAME =
        getCacheName(RULE_COLLECTION_NAME, CACHE_BY_ID);
    public static final String CAMPAIGN_CACHE_NAME =
        getCacheName(CAMPAIGN_COLLECTION_NAME, CACHE_BY_ID);

    public static final String RULE_MAPPING_CACHE_NAME =
        getCacheName(RULE_MAPPING_COLLECTION_NAME, CACHE_BY_ID);
    public static final String RESOURCE_COLLECTION_CACHE_NAME =
        getCacheName(RESOURCE_COLLECTION_COLLECTION_NAME, CACHE_BY_ID);

    public static final String APPLICATION_OBJECT_CACHE_NAME =
        getCacheName(APPLICATION_OBJECT_COLLECTION_NAME, CACHE_BY_ID);
    public static final String UUID_PATH_CONVERSION_CACHE_NAME =
        getCacheName(UUID_PATH_CONVERSION_COLLECTION_NAME, CACHE_BY_ID);
    public static final String UUID_NODE_TYPE_CACHE_NAME =
        getCacheName(UUID_NODE_TYPE_COLLECTION_NAME, CACHE_BY_ID);

    static {
        // Configured values replace the field initialisers above. A RuntimeException, such as a
        // non-numeric timeout or priority, is printed and skips the rest of this block.
        try {
            // create cache of references to caches
            // to reduce the number of lookups for each cache
            cacheRef = Collections.synchronizedMap(new WeakHashMap());
            defaultTimeoutString =
                PersConfig.getString("rulesEngine.cache." +
            "timeout", defaultTimeoutString);
            DEFAULT_TIMEOUT = Integer.parseInt(
                    defaultTimeoutString);
            defaultPriorityString =
                PersConfig.getString("rulesEngine.cache." +
            "priority", defaultPriorityString);
            DEFAULT_PRIORITY = Integer.parseInt(
                    defaultPriorityString);
            DEFAULT_MAX_RESULTS_TO_CACHE =
                PersConfig.getString("rulesEngine.cache." +
            "maxEnumSize", DEFAULT_MAX_RESULTS_TO_CACHE);
        } catch (RuntimeException ex) { ex.printStackTrace();
        }
    }

    /**
     * Filled by the last static block in this class. invalidate(String, String) reads it.
     */
    private static HashSet internalNodetypes;
    private static boolean inited = false;
    private static boolean cacheEnabled = false;

    private CacheManager() {
    }

    /**
     * Determines if the cache is available.  This method will determine whether cache APIs can be called.
     * @see CacheManager#isCacheEnabled(String)
     * @return true if the cache is available.
     */
    public static boolean isCacheAvailable() {
        // The DistributedMap class probe runs only once; later calls return the remembered result.
        // A true result is what makes the DistributedMap casts in put and invalidate possible.
        if (!inited) {
            try {
                Class.forName("com.ibm.websphere.cache.DistributedMap");
                cacheEnabled = true;
                if (log.isDebugEnabled()) {
                    log.debug("isCacheAvailable",
                            "cache available");
                }
            } catch (ClassNotFoundException e) {
                cacheEnabled = false;
                if (log.isDebugEnabled()) {
                    log.debug("isCacheAvailable",
                            "cache unavailable");
                }
            }
            finally {
                inited = true;
            }
        }
        return cacheEnabled;
    }

    /**
     * Determines if the cache is both available and enabled for a given resource collection
     * @param resourceCollectionName The id of the resource collection
     *
     * @return true if the cache is available and enabled
     */
    public static boolean isCacheEnabled(String resourceCollectionName) {
        if(log.isEntryExitEnabled()) log.entering(
            CacheManager.class.getName(),
            "isCacheEnabled",resourceCollectionName);
        boolean isCacheEnabled = false;
        // The per-collection setting wins, then the global one, then "true". Boolean.valueOf
        // treats any value other than a case-insensitive "true" as disabled.
        String defaultCacheEnabled = PersConfig.getString(
                "rulesEngine.cache.enabled", Boolean.TRUE.toString());
        String    cacheEnabledSetting = PersConfig.getString(
                "rulesEngine.cache.enabled." + resourceCollectionName,
                defaultCacheEnabled);
        isCacheEnabled = (isCacheAvailable() &&                Boolean.valueOf(cacheEnabledSetting).booleanValue());
        if(log.isEntryExitEnabled()) log.exiting(
            CacheManager.class.getName(),
            "isCacheEnabled",Boolean.toString(isCacheEnabled));
        return isCacheEnabled;
    }

    /**
     * Gets maximum result set size to be cached for the given resource collection
     * @param resourceCollectionName The id of the resource collection
     * @return max enum size to cache
     */
    public static int getMaxResultSizeToCache(String resourceCollectionName) {
        String maxEnumSize =
            PersConfig.getString("rulesEngine.cache.maxEnumSize." +
                resourceCollectionName,
                DEFAULT_MAX_RESULTS_TO_CACHE);
        // A non-numeric setting throws NumberFormatException. A negative value means no size limit
        // (see EnumerationProxy.cache).
        return Integer.parseInt(maxEnumSize);

    }

    /**
     * Invalidates the entry in the cache for the given object
     *
     * @param resourceCollectionName   The resource collection name of the node
     * @param id        The uuid of the node
     *
     * @return true if the cache entry was successfully invalidated
     */
    public static boolean invalidate(String resourceCollectionName,
            String id) {
        if(log.isEntryExitEnabled()) log.entering(
            CacheManager.class.getName(),
            "invalidate", new Object[]{resourceCollectionName,id});
        boolean answer = false;

        try {
            Map cache = getCacheMap(getCacheName(resourceCollectionName, CacheManager.CACHE_BY_ID));
            String key = FindByIdCacheIdGenerator.getId(resourceCollectionName, id);
            if (isCacheAvailable() && cache instanceof DistributedMap) {
                ((DistributedMap)cache).invalidate(key);
            } else {
                if (log.isDebugEnabled()) {
                    log.debug("invalidate", "cache is not a DistributedMap" );
                }
                // A plain Map here, or an empty HashMap when there is no naming context.
                cache.remove(key);
            }
            answer = true;
        } catch (NamingException e) {
            if(log.isDebugEnabled()) log.debug("invalidate",
                    "Caught NamingException locating cache for resource id cache.", e);
        }
        // For collections outside internalNodetypes, the query cache is also cleared, because
        // cached enumerations may contain the changed node. The result is true only if both steps
        // succeeded.
        if(!internalNodetypes.contains(resourceCollectionName))
            answer = invalidate(resourceCollectionName)
            && answer;
        if(log.isEntryExitEnabled()) log.exiting(
            CacheManager.class.getName(),
            "invalidate", new Boolean(answer));

        return answer;

    }

    /**
     * Removes all cached cacheable queries and enumerations
     * for the given resource collection
     *
     * @param resourceCollectionName The id of the resource collection
     *
     * @return true if the cache entry was successfully invalidated
     */
    public static boolean invalidate(String resourceCollectionName) {
        if(log.isEntryExitEnabled()) log.entering(
            CacheManager.class.getName(),
            "invalidate", new Object[]{resourceCollectionName});
        boolean answer = false;
        try {
            // clear() empties the whole map this name resolves to, including entries of other
            // collections that share it.
            getCacheMap(getCacheName(resourceCollectionName, CacheManager.CACHE_BY_QUERY)).clear();
            answer = true;
        } catch (NamingException e) {
            if(log.isDebugEnabled()) log.debug("invalidate",
                    "Caught NamingException locating cache for query cache.", e);
        }
        if(log.isEntryExitEnabled()) log.exiting(
            CacheManager.class.getName(),
            "invalidate", new Boolean(answer));

        return answer;
    }

    /**
     * Removes all cached cacheable queries, rules, rule mappings,
     * resource collections, and resource ids
     *
     * @return true if the cache entry was successfully invalidated
     */
    public static boolean invalidate() {
        if(log.isEntryExitEnabled()) log.entering(
            CacheManager.class.getName(),
            "invalidate");
        boolean answer = false;
        try {
            // The lock on the synchronized map is held while iterating its key set, as the
            // synchronized wrapper requires.
            synchronized(cacheRef) {
                Iterator cacheNames = cacheRef.keySet().iterator();
                while (cacheNames.hasNext()) {
                    String cacheName = (String)cacheNames.next();
                    if (log.isDebugEnabled()) {
                        log.debug("invalidate", "cache name", cacheName);
                    }
                    getCacheMap(cacheName).clear();
                }
                answer = true;
            }
        } catch (NamingException e) {
            if(log.isDebugEnabled()) log.debug("invalidate",
                    "Caught NamingException locating cache for query cache.", e);
        }
        if(log.isEntryExitEnabled()) log.exiting(
            CacheManager.class.getName(),
            "invalidate", new Boolean(answer));

        return answer;

    }

    /**
     * Returns the custom cache key to be used by cacheable queries while
     * remains consistent within the scope of a single request
     */

    protected static String getCustomCacheKey(RequestContext rc) {
        if(log.isEntryExitEnabled()) log.entering(
            CacheManager.class.getName(),
            "getCustomCacheKey",new Object[]{rc});
        String cacheKey = null;

        // The request attribute takes precedence over the session attribute. With a null context,
        // or neither attribute set, the result is null.
        if (rc != null) {
            cacheKey =
                (String) rc.
                    getRequestAttribute("ibm.wcp.cache.user.key");
            if (cacheKey == null) {
                cacheKey = (String) rc.getSessionAttribute(
                        "ibm.wcp.cache.user.key");
            }
        }
        if(log.isEntryExitEnabled()) log.exiting(
            CacheManager.class.getName(),
            "getCustomCacheKey",cacheKey);
        return cacheKey;
    }

    /**
     * Any two instances are equal, so a copy of the marker, for example after serialization, still
     * matches QUERY_RUNNING.
     */
    static class QueryObject implements Serializable {

        public boolean equals(Object obj) {
            return obj instanceof QueryObject;
        }
    }

    /**
     * Compared by type for the same reason as QueryObject.
     */
    static class QueryError implements Serializable {

        public boolean equals(Object obj) {
            return obj instanceof QueryError;
        }
    }

    private static final HashMap lockMap = new HashMap();

    /**
     * One monitor per collection name plus id. It is created on demand and removed by clearLock
     * once the query finishes.
     */
    private static synchronized Object getLock(String collName, String id) {
        id = collName + id;
        Object retval = lockMap.get(id);
        if (retval == null) {
            retval = new Object();
            lockMap.put(id, retval);
        }
        return retval;
    }

    private static void clearLock(String collName, String id) {
        // the same monitor as getLock
        synchronized (CacheManager.class) {
            id = collName + id;
            lockMap.remove(id);
        }
    }

    /**
     * Ends the wait protocol of get(collName, id, true) for this key. collName is used directly as
     * the cache name.
     */
    public static void notifyDone(String collName, String id, boolean found) {
        if (log.isDebugEnabled()) {
            log.debug("notifyDone", "Query finished for " + collName
                      + ": " + id + " results: " + found);
        }

        // put with null removes the entry. A waiting get then sees null instead of QUERY_RUNNING
        // and returns null.
        if (found == false) {
            put(collName, id, null); // to mark caches for cache miss
        }

        Object lock = getLock(collName, id);

        if (log.isDebugEnabled()) {
            log.debug("notifyDone", "Notifying listeners on " + lock);
        }

        synchronized(lock) {
            lock.notifyAll();
        }

        // Later requests get a fresh lock. Waiters still holding the old one fall back on their
        // 500 ms polling.
        clearLock(collName, id);
    }

    public static final long QUERY_TIMEOUT;

    public static final Object QUERY_RUNNING =
        new CacheManager.QueryObject();
    public static final Object QUERY_ERROR = new CacheManager.QueryError();

    static {
        // The setting is in seconds and is held here in milliseconds; for example "60" gives
        // 60000.
        QUERY_TIMEOUT = 1000
            * Long.parseLong(PersConfig.getString(
                    "rulesEngine.cache.queryTimeout", "60"));
    }

   /**
     * Retrieves an object from the cache given the cache id for an object or
     * the cache id for an object collection.
     *
     * @param id the id of the object in the cache
     *
     * @return the cached object or null if it does not exist in the cache
     */
    public static Object get(String collName, String id) {
        return get(collName, id, false);
    }


    /**
     * Retrieves an object from the cache given the cache id for an object or
     * the cache id for an object collection.
     *
     * @param id the id of the object in the cache
     *
     * @return the cached object or null if it does not exist in the cache
     */
    public static Object get(String collName, String id, boolean wait) {
        // collName is passed straight to getCacheMap, so it must be the cache name, not a resource
        // collection name.
        if(log.isEntryExitEnabled()) log.entering(
            CacheManager.class.getName(),
            "get", new Object[]{collName, id, Boolean.valueOf(wait)});
        Object returnValue = null;
        try {
            Map cache = getCacheMap(collName);
            returnValue = cache.get(id);
            if(log.isDebugEnabled()) log.debug("get",
                    "object requested from cache", new Object[]{collName, id, returnValue});
            // Each caller gets its own copy with its own index over the shared list, so callers do
            // not advance each other's position.
            if (returnValue instanceof EnumerationProxy) {
                returnValue = ((EnumerationProxy)returnValue).copy();
                if(log.isDebugEnabled()) log.debug("get",
                        "copy of EnumerationProxy will be returned", new Object[]{collName, id, returnValue});
            } else if (wait == true &&
                       (returnValue == null ||
                        QUERY_RUNNING.equals(returnValue) ||
                        QUERY_ERROR.equals(returnValue))) {
                // Set to 1 when this thread claimed the query. The caller then receives
                // QUERY_RUNNING and is expected to run it and report through put or notifyDone.
                int running = 0;
                Object lock = getLock(collName, id);
                synchronized (lock) {
                    // Read again under the lock so only one thread turns a miss, or an earlier
                    // timeout, into QUERY_RUNNING.
                    returnValue = cache.get(id);
                    if (returnValue == null ||
                        QUERY_ERROR.equals(returnValue)) {
                        if (log.isDebugEnabled()) {
                            log.debug("get", "Cache miss, serializing further requests on " +
                                      lock, id);
                            if (QUERY_ERROR.equals(returnValue)) {
                                log.debug("get", "Rule execution after Query time out occurred");
                            }
                        }
                        returnValue = QUERY_RUNNING;
                        cache.put(id, QUERY_RUNNING);
                        running = 1;
                    }
                }
                if (running == 0 &&
                    QUERY_RUNNING.equals(returnValue)) {
                    if (log.isDebugEnabled()) {
                        log.debug("get", "waiting on query to complete " +
                                         "lock " + lock, id);
                    }
                    // Another thread holds the query. Wait until it stores a result or
                    // QUERY_TIMEOUT elapses.
                    synchronized (lock) {
                        try {
                            returnValue = cache.get(id);
                            long endTime =
                                System.currentTimeMillis() +
                                QUERY_TIMEOUT;
                            while (System.currentTimeMillis() <
                                   endTime &&
                                   QUERY_RUNNING.equals(returnValue)) {
                                // The 500 ms bound rechecks the cache even if the notifyAll came
                                // before this wait or went to a replaced lock.
                                lock.wait(500L);
                                returnValue = cache.get(id);
                            }
                        } catch (InterruptedException interrupt) {
                            Thread.currentThread().interrupt();
                        }
                        //Reexecute query if QUERY_TIMEOUT occurs.
                        returnValue = cache.get(id);
                        // After a timeout the entry is marked QUERY_ERROR. The next get with wait
                        // treats that like a miss and takes over the query.
                        if(QUERY_RUNNING.equals(returnValue)){
                                 // timeout
                            cache.put(id, QUERY_ERROR);
                            returnValue = QUERY_ERROR;
                        }
                    }
                    if (QUERY_RUNNING.equals(returnValue)) {
                        throw new RuntimeException(
                                    "Cache query timed out after " +
                                    (QUERY_TIMEOUT / 1000L) + "s");
                    } else if (QUERY_ERROR.equals(returnValue)) {
                        throw new RuntimeException(
                              "Multithread Cache Query Timout occurred.");
                    }
                }
                // A result that arrived meanwhile is copied too.
                if (returnValue instanceof EnumerationProxy) {
                    returnValue = ((EnumerationProxy)returnValue).copy();
                }
            }
        } catch (NamingException e) {
            if(log.isDebugEnabled()) log.debug("get",
                    "Caught NamingException locating cache.  Personalization will be unable retreive the specified " +
                        "object from the cache.", e);
        }

        // Values whose class was loaded by a different class loader than the context loader are
        // treated as a miss. QUERY_RUNNING is let through so the wait protocol still works.
        if (!correctClassLoader(returnValue) &&
            !QUERY_RUNNING.equals(returnValue)) {
            returnValue = null;
        }

        if(log.isDebugEnabled()) {
            if ((returnValue != null) && (!returnValue.equals(QUERY_RUNNING)) ) {
                log.debug("get", "probable cache hit", returnValue);
            } else {
                log.debug("get", "probable cache miss", returnValue);
            }
        }
        if(log.isEntryExitEnabled()) log.exiting(
            CacheManager.class.getName(),
            "get", returnValue);

        return returnValue;
    }

    /**
     * Keys are copied into a list, so the returned iterator does not walk the live key set.
     */
    public static Iterator getIds(String collName) {
        if(log.isEntryExitEnabled()) log.entering(
            CacheManager.class.getName(),
            "getIds", new Object[]{collName});
        ArrayList keys = new ArrayList();
        try {
            Map cache = getCacheMap(collName);
            Iterator iter = cache.keySet().iterator();
            while (iter.hasNext()) {
                Object key = iter.next();
                keys.add(key);
            }
        } catch (NamingException e) {
            if(log.isDebugEnabled()) log.debug("getIds",
                "Caught NamingException locating cache.  " +
                "Personalization will be unable retreive the specified " +
                "object from the cache.", e);
        }
        if(log.isEntryExitEnabled()) log.exiting(
            CacheManager.class.getName(),
            "getIds", keys);
        return keys.iterator();
    }

    private static boolean correctClassLoader(Object obj) {
        if(log.isEntryExitEnabled()) log.entering(
            CacheManager.class.getName(),
            "correctClassLoader", new Object[]{obj});
        // For an enumeration, the class of its first element is checked. An empty enumeration
        // yields null, which counts as correct.
        if (obj instanceof EnumerationProxy) {
            obj = ((EnumerationProxy)obj).getFirstObject();
            if (log.isDebugEnabled()) {
            log.debug("correctClassLoader", "got reference object as first object from proxy", new Object[]{obj});
            }
        }
        boolean retval = false;

        try {
            // The class must be identical, not just have the same name. A class from another
            // application's loader fails this test.
            retval = (obj == null) ||
                 (obj.getClass() ==
                    Class.forName(obj.getClass().getName(), false,
                            getContextClassLoader()));
        } catch (java.lang.ClassNotFoundException e) {
            log.debug("correctClassLoader", "Class not found looking up object from cache.  " +
                      "This indicates that the class of the object being looked up from the cache " +
                      "is different in one classloader from another.  This is ok if the same resource collection " +
                      "is used in multiple applications with different resource classes or if the " +
                      "application binaries are being updated.",
                      e);
            retval = false;
        }
        if(log.isEntryExitEnabled()) log.exiting(
            CacheManager.class.getName(),
            "correctClassLoader", Boolean.valueOf(retval));

        return retval;
    }

    private static ClassLoader getContextClassLoader() {
        ClassLoader cl = Thread.currentThread().getContextClassLoader();
        // Without a context class loader, this class's own loader is used.
        if (cl == null) {
            cl = CacheManager.class.getClassLoader();
        }
        return cl;
    }

    /**
     * Puts an object into the cache given the cache id of the object, the object, and the collection
     * name (or querycacheid) of the object.
     *
     * @param id the object cache id
     * @param aCachedResource the object to cache
     * @param collName the cache name
     * @return true if the cache was located and updated
     */
    public static boolean put(String collName, String id, Serializable aCachedResource) {
        return put(collName, id, aCachedResource, DEFAULT_PRIORITY, DEFAULT_TIMEOUT);
    }

    /**
     * A null resource removes the entry instead of storing it; notifyDone relies on this to signal
     * a miss.
     */
    public static boolean put(String collName, String id, Serializable aCachedResource, int priority, int timeout) {
        if(log.isEntryExitEnabled()) log.entering(
            CacheManager.class.getName(),
            "put", new Object[]{collName, id, aCachedResource});
        boolean answer = false;

        try {
            Map cache = getCacheMap(collName);

            // Correct way to add object to cache
            if (isCacheAvailable() && cache instanceof DistributedMap) {
                if (aCachedResource != null) {
                    double variability = new Double(PersConfig.getString("rulesEngine.cache." +
                        "timeout.variability", ".1")).doubleValue();
                    // Spreads expiry times so entries stored together do not all expire together.
                    // For example, timeout 600 with variability .1 gives a value between 540 and
                    // 660; a timeout of 0 stays 0.
                    int newTimeout = (int)(timeout - timeout * variability +
                                                    (timeout * (2.0 * variability) * Math.random()));

                    if(log.isDebugEnabled()) log.debug("put", "New Syncronized code executing,id",id);

                    synchronized(getLock(collName, id)) {
                        ((DistributedMap)cache).put(id, aCachedResource, priority,
                            newTimeout, ((DistributedMap)cache).getSharingPolicy(), null);
                    }
                } else {
                    ((DistributedMap)cache).remove(id);
                }
            } else {
                if (log.isDebugEnabled()) {
                log.debug("put", "cache is not a DistributedMap" );
                }
                if (aCachedResource != null) {
                    cache.put(id,aCachedResource);
                } else {
                    cache.remove(id);
                }
            }

            if(log.isDebugEnabled()) log.debug("put", "Added object to cache", new Object[]{collName, id, aCachedResource});
            answer = true;
        } catch (NamingException e) {
            if(log.isDebugEnabled()) log.debug("put",
                    "Caught NamingException locating cache.  " +
                        "Some Personalization caches may be unavailable.", e);
            e.printStackTrace();
        }
        if(log.isEntryExitEnabled()) log.exiting(
            CacheManager.class.getName(),
            "put");
        return answer;
    }

    /**
     * Looks up the cache with the given name
     *
     * @param cacheName the JNDI name of the cache
     * @return the cache with the given name
     */
    private static Map getCacheMap(String cacheName)
            throws NamingException {

        // Without a naming context, a new empty HashMap is returned on each call and never kept,
        // so puts into it are lost.
        InitialContext namingContext = EJSUtil.getInitialContext();
        Map cache = (Map)cacheRef.get(cacheName);
        if (cache != null) {
            return cache;
        }
        if (namingContext != null) {
            Map returnCache = (Map) namingContext.lookup(cacheName);
            cacheRef.put(cacheName, returnCache);
            return returnCache;
        }

        return new HashMap();
    }

    /**
     * Returns the cache name for the given resource collection name
     *
     * @return the cache name.
     */
    public static String getCacheName(String collName, short cacheType) {
        // The per-collection JNDI name wins, then the global one, then DEFAULT_CACHE_NAME. For
        // example, with no settings both "ibmpznnt:rule" and "ibmpznnt:campaign" resolve to
        // "services/cache/distributedmap".
        return PersConfig.getString(
                "rulesEngine.cache.jndiName." + collName,
                PersConfig.getString(
                        "rulesEngine.cache" + ".jndiName",
                        DEFAULT_CACHE_NAME));
    }

    /**
     * Returns the cache priority for an object
     *
     * @return the cache priority for an object
     */
    public static int getCachePriority(String collName) {
         // Falls back to defaultPriorityString, the configured global value or "-1". A non-numeric
         // setting throws NumberFormatException.
         return Integer.parseInt(PersConfig.getString("rulesEngine.cache." +
                            "priority." + collName,
                        defaultPriorityString));
    }

    /**
     * Returns the cache timeout for an object
     *
     * @return the cache timeout for an object
     */
    public static int getCacheTimeout(String collName) {
         // Falls back to defaultTimeoutString, the configured global value or "-1". put spreads
         // this value further.
         return Integer.parseInt(
                 PersConfig.getString("rulesEngine.cache." +
                    "timeout." + collName, defaultTimeoutString));
    }

    static {
        // internal node types whose query cache is not cleared when one of their entries is invalidated
        internalNodetypes = new HashSet();
        internalNodetypes.add(RULE_COLLECTION_NAME);
        internalNodetypes.add(CAMPAIGN_COLLECTION_NAME);
        internalNodetypes.add(RULE_MAPPING_COLLECTION_NAME);
        internalNodetypes.add(RESOURCE_COLLECTION_COLLECTION_NAME);
        internalNodetypes.add(APPLICATION_OBJECT_COLLECTION_NAME);
        internalNodetypes.add(UUID_PATH_CONVERSION_COLLECTION_NAME);
        internalNodetypes.add(UUID_NODE_TYPE_COLLECTION_NAME);
    }
    }
