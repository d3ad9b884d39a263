package com.ibm.websphere.personalization;

import com.ibm.websphere.personalization.log.LogFactory;
import com.ibm.websphere.personalization.log.Logger;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * <code>PersConfig</code> is a utility class which can be used to maintain Personalization configuration
 * properties.
 */

public class PersConfig {

    @SuppressWarnings("unused")
    private static final String COPYRIGHT = "Licensed Materials - Property of IBM, 5724-E76 and 5724-E77, (C) Copyright IBM Corp. 2001, 2004 - All Rights reserved. US Government Users Restricted Rights - Use, duplication or disclosure restricted by GSA ADP Schedule Contract with IBM Corp.";

    private static final Logger log = LogFactory.getLog(PersConfig.class);

    // Constants that represent the common keys of the supported configuration parameters.
    public final static String DEFAULT_COLLECTION_KEY = "rulesInterface.defaultCollection";
    public final static String RULES_REPOSITORY_KEY = "rulesRepository.jndiName";
    public final static String RULES_WORKSPACE_KEY = "rulesRepository.rulesWorkspace";
    public final static String RULES_LIBRARY_SUPPORT_KEY = "rulesRepository.enableLibrarySupport";
    public final static String RULES_REPOSITORY_USER_KEY = "rulesRepository.userName";
    public final static String RULES_REPOSITORY_PASSWORD_KEY = "rulesRepository.password";
    public final static String RULES_REPOSITORY_ENABLE_LARGE_RULES ="rulesRepository.enableLargeRules";
    public final static String COLLECTIONS_WORKSPACE_KEY = "rulesRepository.contentWorkspace";
    public final static String COLLECTIONS_WORKSPACE_KEY_COLLECTION_KEY_PREFIX = "rulesRepository.contentWorkspace.";
    public final static String DEFAULT_RULE_EXIT_KEY = "rulesEngine.defaultRuleExit";
    public final static String EXCEPTION_HANDLING_KEY = "rulesEngine.exceptionHandling";
    public final static String THROW_EXCEPTION_ON_NULL_OBJECT = "rulesEngine.throwObjectNotFoundException";
    public final static String RULES_RUNTIME_USER_KEY = "rulesEngine.userName";
    public final static String RULES_RUNTIME_PASSWORD_KEY = "rulesEngine.password";
    public final static String VISIBILITY_DEFAULT = "rulesEngine.visibilityDefault";
    public final static String CACHING_DEFAULT = "rulesEngine.attributeBasedAdmin.enableCaching";
    public final static String PUBLISH_LIBRARIES = "rulesEngine.publish.publishDocumentLibraries";
    public final static String RULES_RUNTIME_BYPASS_LINKS = "rulesEngine.bypassWebContentLink";
    public final static String WCM_USER_TO_LOWERCASE = "rulesEngine.wcmUserToLowercase";
    public final static String REQUEST_CACHE_TIMEOUT = "rulesEngine.requestCacheTimeout";
    public final static String VERIFY_HAS_CHILREN = "rulesEngine.attributeBasedAdmin.verifyHasChildren";
    public final static String CACHE_ENABLED_KEY = "rulesEngine.cache.enabled";
    public final static String CACHE_JNDI_NAME = "rulesEngine.cache.jndiName";
    public final static String CACHE_MAX_RESULT_SIZE_KEY = "rulesEngine.cache.maxEnumSize";
    public final static String CACHE_TIMEOUT = "rulesEngine.cache.timeout";
    public final static String CACHE_PRIORITY = "rulesEngine.cache.priority";
    public final static String CACHE_ENABLED_COLLECTION_KEY_PREFIX = "rulesEngine.cache.enabled.";
    public final static String CACHE_JNDI_NAME_COLLECTION_PREFIX = "rulesEngine.cache.jndiName.";
    public final static String CACHE_MAX_RESULT_SIZE_KEY_COLLECTION_KEY_PREFIX = "rulesEngine.cache.maxEnumSize.";
    public final static String CACHE_TIMEOUT_COLLECTION_PREFIX = "rulesEngine.cache.timeout.";
    public final static String CACHE_PRIORITY_COLLECTION_PREFIX = "rulesEngine.cache.priority.";
    public final static String DATASOURCE_CONTEXT_KEY = "resourceEngine.datasourceContext";
    public final static String EMAIL_SESSION_JNDI_NAME = "email.session.jndiName";
    public final static String EMAIL_CONTENT_SERVER_PORT = "email.contentServer.port";
    
    public final static String PZN_CONTEXT_ROOT = "pzn.contextRoot";
    
    // Private constructor
    private PersConfig() {
    }

    // Bundle that represents the Personalization configuration properties
    private static final ResourceBundle configurationBundle = ResourceBundle.getBundle("config.services.PersonalizationService");

    /**
     * Holds both cached bundle values and values from setString. An entry here takes precedence
     * over the bundle for as long as the class stays loaded. Synchronized, as request threads read
     * it while others write to it.
     */
    private static final Map transientProperties = Collections.synchronizedMap(new HashMap());

    /**
     * Return the value of the specified parameter
     *
     * @param param - parameter whose value is required
     *
     * @return value of the specified parameter
     */

    public static String getString(String param)
    {
      // Returns null for a key found neither in the overrides nor in the bundle.
      return getString(param, null);
    }


    /**
     * Return the value of the specified parameter
     *
     * @param param - parameter whose value is required
     * @param defaultVal - value returned when parameter not defined in the internal resources
     *
     * @return value of the specified parameter
     */

    public static String getString(String param, String defaultVal)
    {
      String parameterValue = null;

      // A key stored with a null value, as by setString(name, null), returns null here and not
      // defaultVal.
      if (transientProperties.containsKey(param))
      {
        parameterValue = (String) transientProperties.get(param);
      }
      else
      {
        try
        {
          // Bundle values are trimmed before they are cached, so "  30 " comes back as "30".
          parameterValue = configurationBundle.getString(param);

          if (parameterValue != null)
          {
            parameterValue = parameterValue.trim();
          }
          // Only keys that were found get cached. A missing key goes back to the bundle on every
          // call and yields that call's defaultVal, so different callers can get different
          // defaults.
          synchronized(transientProperties)
          {
            transientProperties.put(param,parameterValue);
          }
        }
        catch (MissingResourceException ex)
        {
          parameterValue = defaultVal;
        }
      }
      return parameterValue;
    }


    /**
     * Sets the value of a property.
     *
     * @param name - parameter whose value is being set
     * @param value - new value
     *
     */
    public static void setString(String name, String value)
    {
      // The new value wins over the bundle at once and lasts until it is replaced. This class
      // never writes the value back to the bundle.
      synchronized(transientProperties)
      {
       transientProperties.put(name, value);
      }
    }



}
