/*
 * Stand-in for the host's preview state: the preview time, user and values
 * read from the preview cookie by CookiePreviewStateService. The preview user
 * is looked up in the named user collection, and preview application objects
 * are created by the application object's own PreviewObjectCreator and filled
 * with the cookie's values.
 */
package host.preview;

import com.ibm.websphere.personalization.PznPortletRequestObjectImplementor;
import com.ibm.websphere.personalization.PznPortletRequestObjectInterface;
import com.ibm.websphere.personalization.RequestContext;
import com.ibm.websphere.personalization.applicationObjects.ApplicationObject;
import com.ibm.websphere.personalization.applicationObjects.ApplicationObjectRegistry;
import com.ibm.websphere.personalization.context.PersonalizationContext;
import com.ibm.websphere.personalization.resources.PreviewObjectCreator;
import com.ibm.websphere.personalization.resources.Resource;
import com.ibm.websphere.personalization.resources.ResourceDomainWrapper;
import com.ibm.websphere.personalization.resources.collections.ResourceCollection;
import com.ibm.websphere.personalization.resources.collections.ResourceCollectionRegistry;
import com.ibm.websphere.personalization.util.WASUtils;
import com.ibm.websphere.personalization.preview.IPreviewState;

import java.util.Date;
import java.util.Iterator;
import java.util.Map;

public class CookiePreviewState implements IPreviewState {

	/**
	 * Set while this thread looks up a preview user: the lookup itself asks the context for the
	 * preview user, and that nested question is answered with null.
	 */
	private static final ThreadLocal resolving = new ThreadLocal();

	private final Date previewTime;
	private final Map values;
	private boolean sessionInitialized;

	CookiePreviewState(Date previewTime, Map values) {
		this.previewTime = previewTime;
		this.values = values;
	}

	public Object getUserInstanceByCollection(String collectionName) {
		String userId = (String) values.get("user." + collectionName);
		if (userId == null) {
			userId = (String) values.get("user");
		}
		RequestContext ctx = PersonalizationContext.getCurrentContext();
		if (userId == null || ctx == null || resolving.get() != null) {
			return null;
		}
		resolving.set(Boolean.TRUE);
		try {
			ResourceCollection collection = ResourceCollectionRegistry.getResourceCollection(collectionName, ctx);
			ResourceDomainWrapper domain = collection != null ? collection.getResourceDomain(ctx) : null;
			return domain != null ? domain.findById(userId, ctx) : null;
		} finally {
			resolving.set(null);
		}
	}

	public Object getUserInstanceByApplicationObject(String key) {
		RequestContext ctx = PersonalizationContext.getCurrentContext();
		ApplicationObject descriptor = ApplicationObjectRegistry.getApplicationObjectByKey(key, ctx);
		if (ctx == null || descriptor == null || descriptor.getClassName() == null) {
			return null;
		}
		try {
			Class cls = Class.forName(descriptor.getClassName(), true, WASUtils.getResourceClassLoader());
			if (!PreviewObjectCreator.class.isAssignableFrom(cls)) {
				return null;
			}
			Resource object = ((PreviewObjectCreator) cls.newInstance()).createProfileObject(key, ctx);
			String prefix = "ao." + key + ".";
			for (Iterator it = values.entrySet().iterator(); it.hasNext();) {
				Map.Entry entry = (Map.Entry) it.next();
				String name = (String) entry.getKey();
				if (name.startsWith(prefix)) {
					object.put(name.substring(prefix.length()), entry.getValue());
				}
			}
			return object;
		} catch (Exception e) {
			return null;
		}
	}

	public Date getPreviewTime() {
		return previewTime;
	}

	public boolean isSessionInitialized() {
		return sessionInitialized;
	}

	public void setSessionInitialized(boolean initialized) {
		this.sessionInitialized = initialized;
	}

	/** @return the cookie's portlet.&lt;name&gt; values as portlet attributes, or null when there are none. */
	public PznPortletRequestObjectInterface getPortletRequestObjectInterface() {
		PznPortletRequestObjectImplementor request = null;
		for (Iterator it = values.entrySet().iterator(); it.hasNext();) {
			Map.Entry entry = (Map.Entry) it.next();
			String name = (String) entry.getKey();
			if (name.startsWith("portlet.")) {
				if (request == null) {
					request = new PznPortletRequestObjectImplementor();
				}
				request.setPortletAttribute(name.substring("portlet.".length()), entry.getValue());
			}
		}
		return request;
	}
}
