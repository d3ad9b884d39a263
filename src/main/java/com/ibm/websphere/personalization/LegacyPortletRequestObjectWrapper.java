package com.ibm.websphere.personalization;

/**
 * The wrapper of a request of the legacy (pre-JSR 168) portlet API.
 * PersonalizationContext loads this class by name, next to
 * {@link PortletRequestObjectWrapper}, and then looks for its constructor
 * over the legacy request class.  The legacy portlet API is not served by
 * this runtime, so no such constructor exists: legacy requests get no
 * context, while standard portlet requests are wrapped as usual.
 */
public abstract class LegacyPortletRequestObjectWrapper implements PznPortletRequestObjectInterface {
}
