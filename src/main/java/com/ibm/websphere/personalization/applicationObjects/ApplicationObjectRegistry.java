package com.ibm.websphere.personalization.applicationObjects;

import com.ibm.websphere.personalization.PersConfig;
import com.ibm.websphere.personalization.RequestContext;
import com.ibm.websphere.personalization.log.LogFactory;
import com.ibm.websphere.personalization.log.Logger;

import java.util.StringTokenizer;

/**
 * The registry of application objects, read from the settings:
 * <pre>
 * applicationObjects=Date,Request,...
 * applicationObject.Date.key=date
 * applicationObject.Date.class=com.ibm.websphere.personalization.applicationObjects.DateApplicationObject
 * </pre>
 * An application object is found by its path (its name, optionally after
 * folders such as "/Application Objects/Date") or by its context key.  The
 * settings are read on each lookup, so a changed setting is seen at once.
 */
public class ApplicationObjectRegistry {

    /** The setting that lists the names of the application objects. */
    public static final String NAMES_KEY = "applicationObjects";

    /** The prefix of the settings of one application object. */
    public static final String OBJECT_KEY_PREFIX = "applicationObject.";

    private static final Logger log = LogFactory.getLog(ApplicationObjectRegistry.class);

    private ApplicationObjectRegistry() {
    }

    /**
     * @param path the path of the application object; its last segment is the name.
     * @param ctx the request context.
     * @return the descriptor, or null when no application object has that name.
     */
    public static ApplicationObject getApplicationObjectByPath(String path, RequestContext ctx) {
        if (path == null) {
            return null;
        }
        String name = path.trim();
        while (name.endsWith("/")) {
            name = name.substring(0, name.length() - 1);
        }
        name = name.substring(name.lastIndexOf('/') + 1);
        ApplicationObject result = null;
        StringTokenizer names = new StringTokenizer(PersConfig.getString(NAMES_KEY, ""), ",");
        while (result == null && names.hasMoreTokens()) {
            if (names.nextToken().trim().equals(name)) {
                result = describe(name);
            }
        }
        if (log.isDebugEnabled()) {
            log.debug("getApplicationObjectByPath", path, result);
        }
        return result;
    }

    /**
     * @param key the context key of the application object.
     * @param ctx the request context.
     * @return the descriptor, or null when no application object has that key.
     */
    public static ApplicationObject getApplicationObjectByKey(String key, RequestContext ctx) {
        ApplicationObject result = null;
        StringTokenizer names = new StringTokenizer(PersConfig.getString(NAMES_KEY, ""), ",");
        while (result == null && key != null && names.hasMoreTokens()) {
            ApplicationObject candidate = describe(names.nextToken().trim());
            if (key.equals(candidate.getContextKey())) {
                result = candidate;
            }
        }
        if (log.isDebugEnabled()) {
            log.debug("getApplicationObjectByKey", key, result);
        }
        return result;
    }

    private static ApplicationObject describe(String name) {
        return new ApplicationObjectImpl(name,
            PersConfig.getString(OBJECT_KEY_PREFIX + name + ".key"),
            PersConfig.getString(OBJECT_KEY_PREFIX + name + ".class"));
    }
}
