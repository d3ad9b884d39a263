package com.ibm.websphere.personalization.util;

import com.ibm.websphere.personalization.log.LogFactory;
import com.ibm.websphere.personalization.log.Logger;

import javax.naming.InitialContext;
import javax.naming.NamingException;

/**
 * Access to the naming service of the host.
 */
public class EJSUtil {

    private static final Logger log = LogFactory.getLog(EJSUtil.class);

    private EJSUtil() {
    }

    /**
     * @return a new naming context, or null when none can be created.
     */
    public static InitialContext getInitialContext() {
        try {
            return new InitialContext();
        } catch (NamingException e) {
            if (log.isDebugEnabled()) {
                log.debug("getInitialContext", "no naming context", e);
            }
            return null;
        }
    }
}
