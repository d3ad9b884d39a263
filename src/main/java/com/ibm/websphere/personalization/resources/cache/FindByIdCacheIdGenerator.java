package com.ibm.websphere.personalization.resources.cache;

/**
 * Builds the cache key under which one object of a collection is cached by its id. Every
 * collection may share one cache, so the key holds the collection name as well as the id;
 * the name's length is written first, so no two collection and id pairs give the same key.
 * For example collection "users" and id "alice" give <code>i5[users]alice</code>.
 */
public class FindByIdCacheIdGenerator {

	private FindByIdCacheIdGenerator() {
	}

	/**
	 * Returns the cache key of the object with the given id in the given collection. A null
	 * name or id is written as the text "null".
	 */
	public static String getId(String collectionName, String id) {
		String name = String.valueOf(collectionName);
		return "i" + name.length() + "[" + name + "]" + id;
	}
}
