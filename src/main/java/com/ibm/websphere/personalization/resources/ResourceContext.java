package com.ibm.websphere.personalization.resources;

import java.io.Serializable;

/**
 * Context handed to version 2 resource domains and managers. It is kept in the session
 * under the key <code>pzn.resource.context</code>; a cloned request context gets its own
 * copy of it. An application subclasses it to carry what its domains need.
 */
public class ResourceContext implements Serializable, Cloneable {

	/**
	 * Returns a copy of this context.
	 */
	public Object clone() {
		try {
			return super.clone();
		} catch (CloneNotSupportedException e) {
			throw new IllegalStateException(e.toString());
		}
	}
}
