package com.ibm.websphere.personalization.service;

import com.ibm.websphere.personalization.PersConfig;
import com.ibm.websphere.personalization.RequestContext;
import com.ibm.websphere.personalization.log.LogFactory;
import com.ibm.websphere.personalization.log.Logger;
import com.ibm.websphere.personalization.util.WASUtils;

import java.util.HashMap;
import java.util.Map;

/**
 * Finds the services of the personalization runtime.  The implementation of
 * a service interface is named by the setting
 * <code>service.&lt;interface class name&gt;=&lt;implementation class name&gt;</code>;
 * it needs a public no-argument constructor, is created on first use and is
 * then kept for the life of the runtime.
 */
public class ServiceManager {

    /** The prefix of the settings that name service implementations. */
    public static final String SERVICE_KEY_PREFIX = "service.";

    private static final Logger log = LogFactory.getLog(ServiceManager.class);

    private static final ServiceManager instance = new ServiceManager();

    /** The created services, by interface. */
    private final Map services = new HashMap();

    private ServiceManager() {
    }

    /** @return the service manager. */
    public static ServiceManager getInstance() {
        return instance;
    }

    /**
     * Returns the implementation of a service interface, creating it on
     * first use.
     * @param serviceInterface the service interface.
     * @param ctx the current request context; may be null.
     * @return the service, an instance of serviceInterface.
     * @throws ServiceException if no implementation is named for the
     * interface or it cannot be created.
     */
    public Object getService(Class serviceInterface, RequestContext ctx) throws ServiceException {
        if (log.isEntryExitEnabled()) {
            log.entering(ServiceManager.class.getName(), "getService", serviceInterface);
        }
        Object service;
        synchronized (services) {
            service = services.get(serviceInterface);
            if (service == null) {
                service = createService(serviceInterface);
                services.put(serviceInterface, service);
            }
        }
        if (log.isEntryExitEnabled()) {
            log.exiting(ServiceManager.class.getName(), "getService", service);
        }
        return service;
    }

    private Object createService(Class serviceInterface) throws ServiceException {
        String key = SERVICE_KEY_PREFIX + serviceInterface.getName();
        String className = PersConfig.getString(key);
        if (className == null || className.trim().length() == 0) {
            throw new ServiceException("No implementation is configured for service "
                + serviceInterface.getName() + " (setting " + key + ")");
        }
        try {
            Class implClass = Class.forName(className.trim(), true, WASUtils.getResourceClassLoader());
            if (log.isDebugEnabled()) {
                log.debug("createService", "creating service", new Object[] { serviceInterface.getName(), className });
            }
            return implClass.newInstance();
        } catch (Throwable t) {
            throw new ServiceException("Could not create service " + className
                + " for " + serviceInterface.getName(), t);
        }
    }
}
