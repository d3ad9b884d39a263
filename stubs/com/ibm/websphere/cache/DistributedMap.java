/*
 * Stand-in for the application server's distributed cache interface (DistributedMap): a Map
 * whose entries carry a priority, a time to live and a sharing policy. Only the members the
 * personalization cache calls are declared. host.cache.LocalDistributedMap implements it,
 * and the naming stand-in (host.naming) hands out one per cache name.
 */
package com.ibm.websphere.cache;

import java.util.Map;

public interface DistributedMap extends Map {

	/**
	 * Puts a value under the key.
	 *
	 * @param priority the entry's priority
	 * @param timeToLive seconds the entry stays; 0 or less means it does not expire
	 * @param sharingPolicy how the entry is shared between servers
	 * @param dependencyIds ids whose invalidation also drops this entry, or null
	 * @return the value the key held before, or null
	 */
	Object put(Object key, Object value, int priority, int timeToLive, int sharingPolicy, Object[] dependencyIds);

	/**
	 * Drops the entry of the given key, and every entry that depends on it.
	 */
	void invalidate(Object id);

	/**
	 * Returns the sharing policy of this map, used for entries put without one.
	 */
	int getSharingPolicy();
}
