package com.ibm.websphere.personalization.resources;

import java.io.Serializable;
import java.util.Enumeration;

/**
 * A Resource is one object of a resource collection: a user, a content item or an
 * application object. Its values are read and written by name; resource classes are also
 * treated as JavaBeans, whose getters and setters expose the same values as properties.
 * Resources are kept in the cache, so they must be serializable.
 */
public interface Resource extends Serializable {

	/**
	 * Returns the id of this resource, unique within its collection.
	 */
	String getId();

	/**
	 * Returns the value of the named property, or null if it has none.
	 */
	Object get(String name);

	/**
	 * Sets the value of the named property.
	 */
	void put(String name, Object value);

	/**
	 * Removes the named property.
	 */
	void remove(String name);

	/**
	 * Returns the names of the properties this resource holds.
	 */
	Enumeration keys();
}
