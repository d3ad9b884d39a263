package com.ibm.websphere.personalization.resources.cache;

import com.ibm.websphere.personalization.log.LogFactory;
import com.ibm.websphere.personalization.log.Logger;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.NoSuchElementException;

/**
  * Caches the contents of an enumeration wrapped by this proxy class. It provides a
  * thread safe Enumeration interface to objects.  It also provides a consume() method
  * that reads the rest of the enumeration into memory.
  */
public class EnumerationProxy
    implements Enumeration, Serializable {
    public static final String COPYRIGHT = "Licensed Materials - Property of Example Corp, "
            + "5724-E76 and 5724-E77, (C) Copyright Example Corp. 2001, 2004 - "
            + "All Rights reserved. US Government Users Restricted Rights - Use, "
            + "duplication or disclosure restricted by GSA ADP Schedule Contract "
            + "with Example Corp.";

    private static final Logger log =
        LogFactory.getLog(EnumerationProxy.class);

    /**
     * Transient, so only the list survives serialization. The proxy puts itself into the cache
     * only after setConsumed has released the enumeration.
     */
    private transient Enumeration enumeration;
    private boolean consumed = false;
    private List list = null;
    private String resourceCollectionName = null;
    private String cacheKey = null;
    private int index = 0;

    /**
     * Constructor
     *
     * @param enumeration the enumeration which can be called in order to access the elements in the enumeration
     * @param resourceCollectionName the resource collection that was enumerated
     * @param cacheKey the key to use when caching the enumeration (if <code>null</code> the enumeration will not be cached)
     */
    public EnumerationProxy(Enumeration enumeration, String resourceCollectionName, String cacheKey) {
        this.enumeration = enumeration;
        this.list = new ArrayList();
        this.resourceCollectionName = resourceCollectionName;
        this.cacheKey = cacheKey;
    }

    /**
     * Constructor
     *
     * @param theList the list that is already consumed
     * @param resourceCollectionName the resource collection that was enumerated
     * @param cacheKey the key to use when caching the enumeration (if <code>null</code> the enumeration will not be cached)
     */
    public EnumerationProxy(List theList, String resourceCollectionName, String cacheKey) {
        // Already consumed and never passed to cache(), so this proxy is not stored by itself.
        // copy() relies on this to avoid re-caching.
        this.list = theList;
        this.consumed = true;
        this.resourceCollectionName = resourceCollectionName;
        this.cacheKey = cacheKey;
    }

    /**
     * Returns true if there are more elements to retrieve
     *
     * @return true if there are more elements to retrieve
     */
    public synchronized boolean hasMoreElements() {
        // Before consumption, the live enumeration decides; afterwards, the position in the list
        // does.
        if (!consumed) {
            return enumeration.hasMoreElements();
        } else {
            return (index < list.size());
        }
    }

    /**
     * Retrieves the next element
     *
     * @return the next element
     */
    public synchronized Object nextElement()
        {
        Object element = null;
        if (hasMoreElements()) {
            if (!consumed) {
                element = enumeration.nextElement();
                list.add(element);
                index++;
                // Reading the last element completes the list and triggers caching through
                // setConsumed.
                if (!hasMoreElements()) {
                    setConsumed();
                }
            } else {
                element = list.get(index++);
            }
        } else {
            throw new NoSuchElementException("No more elements present");
        }

        return element;
    }

    /**
     * Returns a copy of the current enumeration proxy.
     *
     * @return a copy of the current EnumerationProxy
     */
    public EnumerationProxy copy() {
        if (!consumed) {
            consume();
        }
        // The copy shares the list but starts at index 0. The list no longer grows once consumed.
        return new EnumerationProxy(list, resourceCollectionName, cacheKey);
    }

    /**
     * Returns the number of objects
     *
     * @return the number of objects
     */
    public int size() {
        // Counting requires reading the whole enumeration first.
        if (!consumed) {
            consume();
        }
        return list.size();
    }

    /**
     * Returns the current iteration index.
     * @return the current iteration index
     */
    public int getIndex(){
       // The number of elements handed out so far. consume() leaves this unchanged, so nextElement
       // continues from the list at that point.
       return index;
    }
    /**
     * Consumes the rest of the enumeration. This operation is a synchronized operation.
     */
    public synchronized void consume() {
        if(log.isEntryExitEnabled()) log.entering(
            EnumerationProxy.class.getName(),"consume");
        Object obj = null;
        // Elements go into the list without advancing index. A caller that waited here while
        // another consumed the enumeration finds the list complete.
        if (!consumed) {
            while (hasMoreElements()) {
                obj = enumeration.nextElement();
                list.add(obj);
            }
            setConsumed();
        }
        if(log.isEntryExitEnabled()) log.exiting(
            EnumerationProxy.class.getName(),"consume");
    }

    /**
     * Sets the state of the enumeration to be consumed
     */
    protected void setConsumed() {
        if(log.isEntryExitEnabled()) log.entering(
            EnumerationProxy.class.getName(),
            "setConsumed");
        consumed = true;
        // Dropped once the list is complete; from here on, only the list is used.
        enumeration = null;
        cache();
        if(log.isEntryExitEnabled()) log.exiting(
            EnumerationProxy.class.getName(),
            "setConsumed");
    }

    /**
     * Caches the enumeration list
     */
    protected void cache() {
        if (resourceCollectionName != null && cacheKey != null) {
            // if this thing is too big (configured limit), don't cache it
            int maxSize = CacheManager.getMaxResultSizeToCache(resourceCollectionName);
            // With the default limit of 20, a result of 25 elements is not cached. A negative
            // limit caches any size.
            if ((maxSize >= 0) && (maxSize < size())) {
                if (log.isDebugEnabled()) log.debug(
                        "cache",
                        "Enum size exceeds max enum to cache.  Enum will not be cached.",
                        new Object[]{
                            resourceCollectionName,
                            Integer.toString(size()),
                            Integer.toString(CacheManager.getMaxResultSizeToCache(resourceCollectionName))});
            } else {
                String cacheName = CacheManager.getCacheName(resourceCollectionName, CacheManager.CACHE_BY_QUERY);
                int priority = CacheManager.getCachePriority(resourceCollectionName);
                int timeout = CacheManager.getCacheTimeout(resourceCollectionName);
                CacheManager.put(cacheName, cacheKey, this, priority, timeout);
            }
        } else {
            if (log.isDebugEnabled()) log.debug(
                    "cache",
                    "resourceCollectionName or cacheKey is null",
                    new Object[]{resourceCollectionName, cacheKey});
        }
    }

    /**
     * Retrieves the first in the list
     * @return the first object
     */
    public Object getFirstObject() {
        if (!consumed) {
            consume();
        }
        Object obj = null;
        if (list != null && list.size() > 0) {
            obj = list.get(0);
        }
        return obj;
    }

    /**
     * Consumes the enumeration on finalization if it is not already consumed.
     *
     * @exception Throwable from the super.finalize method
     */
    protected void finalize() throws Throwable {
        // Reading the rest of the enumeration before collection still lets a partly read result
        // reach the cache.
        if (!consumed) {
            consume();
        }
        super.finalize();
    }
}
