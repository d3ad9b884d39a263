package com.ibm.websphere.personalization.resources;

/**
 * Marker interface for resource domains whose resources are not cached.
 */
public interface NonCachingResourceDomain {
	
}
