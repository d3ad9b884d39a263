package com.ibm.websphere.personalization.util;

import com.ibm.websphere.personalization.PersConfig;
import com.ibm.websphere.personalization.log.LogFactory;
import com.ibm.websphere.personalization.log.Logger;

import java.io.File;
import java.lang.reflect.Method;

import javax.naming.InitialContext;

/**
 * What the personalization runtime asks of its host: the class loader of
 * the application, the install root and the transaction state.
 */
public class WASUtils {

    /** The setting that names the install root; empty means &lt;java.io.tmpdir&gt;/pzn. */
    public static final String INSTALL_ROOT_KEY = "pzn.installRoot";

    /** The JNDI name of the user transaction. */
    private static final String USER_TRANSACTION = "java:comp/UserTransaction";

    /** The status of a user transaction when no transaction is active. */
    private static final int STATUS_NO_TRANSACTION = 6;

    private static final Logger log = LogFactory.getLog(WASUtils.class);

    private WASUtils() {
    }

    /**
     * @return the class loader of the application resources: the thread's
     * context class loader, else the loader of this class.
     */
    public static ClassLoader getResourceClassLoader() {
        ClassLoader loader = Thread.currentThread().getContextClassLoader();
        return loader != null ? loader : WASUtils.class.getClassLoader();
    }

    /**
     * @return the install root of personalization, ending with a file separator.
     */
    public static String getPznInstallRoot() {
        String root = PersConfig.getString(INSTALL_ROOT_KEY, "");
        if (root == null || root.length() == 0) {
            root = System.getProperty("java.io.tmpdir") + File.separator + "pzn";
        }
        if (!root.endsWith(File.separator) && !root.endsWith("/")) {
            root = root + File.separator;
        }
        return root;
    }

    /**
     * @return true unless a user transaction is active on this thread.
     */
    public static boolean noTransaction() {
        try {
            InitialContext ic = EJSUtil.getInitialContext();
            if (ic == null) {
                return true;
            }
            Object ut = ic.lookup(USER_TRANSACTION);
            if (ut == null) {
                return true;
            }
            Method getStatus = ut.getClass().getMethod("getStatus", new Class[0]);
            int status = ((Number) getStatus.invoke(ut, new Object[0])).intValue();
            return status == STATUS_NO_TRANSACTION;
        } catch (Exception e) {
            if (log.isDebugEnabled()) {
                log.debug("noTransaction", "no user transaction found", e);
            }
            return true;
        }
    }
}
