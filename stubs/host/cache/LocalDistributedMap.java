/*
 * Stand-in for the application server's cache instance behind a DistributedMap: an
 * in-memory map of one JVM. Entries expire after their time to live, and invalidating an id
 * also drops the entries that named it as a dependency. There is no size limit, so the
 * priority (which orders eviction under a limit) is not used; nothing is shared with other
 * servers.
 */
package host.cache;

import com.ibm.websphere.cache.DistributedMap;

import java.util.AbstractMap;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public class LocalDistributedMap extends AbstractMap implements DistributedMap {

	/** Sharing policy of a map whose entries stay in this JVM. */
	public static final int NOT_SHARED = 1;

	private static final class Entry {
		final Object value;
		final long expires;
		final Object[] dependencyIds;

		Entry(Object value, int timeToLive, Object[] dependencyIds) {
			this.value = value;
			this.expires = timeToLive > 0 ? System.currentTimeMillis() + timeToLive * 1000L : Long.MAX_VALUE;
			this.dependencyIds = dependencyIds;
		}
	}

	private final HashMap entries = new HashMap();

	public synchronized Object put(Object key, Object value, int priority, int timeToLive, int sharingPolicy, Object[] dependencyIds) {
		Entry old = (Entry) entries.put(key, new Entry(value, timeToLive, dependencyIds));
		return live(key, old);
	}

	public Object put(Object key, Object value) {
		return put(key, value, 1, 0, getSharingPolicy(), null);
	}

	public synchronized Object get(Object key) {
		return live(key, (Entry) entries.get(key));
	}

	public boolean containsKey(Object key) {
		return get(key) != null;
	}

	public synchronized Object remove(Object key) {
		return live(key, (Entry) entries.remove(key));
	}

	public synchronized void invalidate(Object id) {
		entries.remove(id);
		for (Iterator it = entries.values().iterator(); it.hasNext();) {
			Object[] deps = ((Entry) it.next()).dependencyIds;
			for (int i = 0; deps != null && i < deps.length; i++) {
				if (id.equals(deps[i])) {
					it.remove();
					break;
				}
			}
		}
	}

	public int getSharingPolicy() {
		return NOT_SHARED;
	}

	public synchronized void clear() {
		entries.clear();
	}

	/**
	 * A snapshot of the live entries; changes to the map after the call do not show in it.
	 */
	@SuppressWarnings("unchecked")
	public synchronized Set entrySet() {
		HashMap copy = new HashMap();
		for (Iterator it = new HashSet(entries.keySet()).iterator(); it.hasNext();) {
			Object key = it.next();
			Object value = get(key);
			if (value != null) {
				copy.put(key, value);
			}
		}
		return copy.entrySet();
	}

	/** Returns the entry's value, or null (dropping the entry) when it has expired. */
	private Object live(Object key, Entry entry) {
		if (entry == null) {
			return null;
		}
		if (entry.expires <= System.currentTimeMillis()) {
			if (entries.get(key) == entry) {
				entries.remove(key);
			}
			return null;
		}
		return entry.value;
	}
}
