package com.ibm.websphere.personalization.context;

import com.ibm.websphere.personalization.HttpServletRequestObjectWrapper;
import com.ibm.websphere.personalization.PersConfig;
import com.ibm.websphere.personalization.PznPortletRequestObjectImplementor;
import com.ibm.websphere.personalization.PznPortletRequestObjectInterface;
import com.ibm.websphere.personalization.PznRequestObjectInfoInterface;
import com.ibm.websphere.personalization.PznRequestObjectInterface;
import com.ibm.websphere.personalization.RequestContext;
import com.ibm.websphere.personalization.RuleTrigger;
import com.ibm.websphere.personalization.applicationObjects.ApplicationObject;
import com.ibm.websphere.personalization.applicationObjects.ApplicationObjectRegistry;
import com.ibm.websphere.personalization.applicationObjects.SelfInitializingApplicationObject;
import com.ibm.websphere.personalization.log.LogFactory;
import com.ibm.websphere.personalization.log.Logger;
import com.ibm.websphere.personalization.preview.IPreviewState;
import com.ibm.websphere.personalization.resources.Resource;
import com.ibm.websphere.personalization.resources.ResourceContext;
import com.ibm.websphere.personalization.resources.ResourceDomainWrapper;
import com.ibm.websphere.personalization.resources.collections.ResourceCollection;
import com.ibm.websphere.personalization.resources.collections.ResourceCollectionRegistry;
import com.ibm.websphere.personalization.security.AuthIDTranslator;
import com.ibm.websphere.personalization.service.ServiceException;
import com.ibm.websphere.personalization.service.ServiceManager;
import com.ibm.websphere.personalization.service.preview.IPreviewStateService;
import com.ibm.websphere.personalization.util.PznRequestDataManager;
import com.ibm.websphere.personalization.util.WASUtils;
import com.ibm.websphere.security.WSSecurityException;
import com.ibm.websphere.security.WSSecurityHelper;
import com.ibm.websphere.security.auth.WSSubject;
import com.ibm.websphere.security.cred.WSCredential;

import java.lang.reflect.Constructor;
import java.util.Date;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.Locale;

import javax.security.auth.Subject;
import javax.security.auth.login.CredentialExpiredException;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;

/**
 * The PersonalizationContext is a wrapper implementation for
 * HttpServletRequest, PortletRequest, and Cloned Context.  The PersonalizationContext
 * contains additional information such as previewing.
 */
public class PersonalizationContext implements RequestContext {
    
    public static final String COPYRIGHT = 
        "Licensed Materials - Property of IBM, 5724-E76 and 5724-E77, (C) Copyright IBM Corp. 2001, 2004 - All Rights reserved. US Government Users Restricted Rights - Use, duplication or disclosure restricted by GSA ADP Schedule Contract with IBM Corp.";
    
    private final static String CONTEXT_KEY =
        PersonalizationContext.class.getName() + ".CONTEXT";
    private static final Logger log = LogFactory.getLog(PersonalizationContext.class);
	protected static boolean isPreviewServer = 
		    (System.getProperty("pzn.ispreviewserver") == null ||
			 System.getProperty("pzn.ispreviewserver").equalsIgnoreCase(Boolean.TRUE.toString()));
    protected String requestUserName = null;
    protected PznRequestObjectInterface requestObject;
    protected PznPortletRequestObjectInterface portletRequestObject;
    protected Object triggerBean;
    protected Date requestDate;
    
    /**
     * Creates an uninitialized PersonalizationContext.
     */
    protected PersonalizationContext() {
    }
    
    /**
     * Creates a PersonalizationContext for the supplied request.
     *
     * @param proi the PznRequestObjectInterface instance for the current request.
     */
    protected PersonalizationContext(
        PznRequestObjectInterface proi, Object triggerBean) {
        initialize(proi, triggerBean);
        if (log.isDebugEnabled()) {
            log.debug("PersonalizationContext", "request storing personalization context");
        }
        PznRequestDataManager.getLocalThreadData().put(CONTEXT_KEY, this); 
    }

    /**
     * Creates a PersonalizationContext for the supplied Portlet request.
     *
     * @param portletRequestObject the PznPortletRequestObjectInterface instance for the current request.
     */
    protected PersonalizationContext(
        PznPortletRequestObjectInterface portletRequestObject, Object triggerBean) {
        this.portletRequestObject = portletRequestObject;
        initialize(portletRequestObject, triggerBean);
        if (log.isDebugEnabled()) {
            log.debug("PersonalizationContext", "portlet request storing personalization context");
        }
        PznRequestDataManager.getLocalThreadData().put(CONTEXT_KEY, this); 
    }
    
    /**
     * Initialize a PersonalizationContext for the supplied request.
     *
     * @param proi the PznRequestObjectInterface instance for the current request.
     */
    protected void initialize(
        PznRequestObjectInterface proi, Object triggerBean) {
        this.requestObject = proi;
        this.triggerBean = triggerBean;
        requestDate = new Date(System.currentTimeMillis());
        if (isPreviewServer)
        	initializePreview();
    }
    
    /**
     * Returns a string containing extra information about the request, such
     * as request parameters.
     *
     * @return the request information.
     */
    public String getRequestInfo() {
        if (requestObject instanceof PznRequestObjectInfoInterface) {
            return this + " interface: " + 
                ((PznRequestObjectInfoInterface)requestObject).getRequestInfo();
        }
        return this + " interface: " + requestObject;
    }
    
    /**
     * Returns a string containing extra information about the session, such
     * as session attributes, expiration, etc.
     *
     * @return the session information.
     */
    public String getSessionInfo() {
        if (requestObject instanceof PznRequestObjectInfoInterface) {
            return this + " interface: " + 
                ((PznRequestObjectInfoInterface)requestObject).getSessionInfo();
        }
        return this + " interface: " + requestObject;
    }
    
    /**
     * Get whether personalization is in preview mode.
     *
     * @return true if personalization is in preview mode.
     */
    public boolean isPreviewMode() {
        if (log.isEntryExitEnabled()) {
            log.entering(PersonalizationContext.class.getName(), "isPreviewMode");
        }
        boolean isPreviewMode = false;
        
        
        if (getRequestAttribute("ibmpzn.previewPortal") != null) {
            isPreviewMode = true;
        }
        if (!isPreviewMode) {
        	if( getSessionAttribute("ibmpzn.previewPortal")!=null )
        		 isPreviewMode = true;
        }
        if( !isPreviewMode ) {
    		if( getCookie("ibmpzn.previewCookie")!=null )
    			isPreviewMode = true;
        }
        if (log.isEntryExitEnabled()) {
            log.exiting(PersonalizationContext.class.getName(), "isPreviewMode", new Boolean(isPreviewMode));
        }
        return isPreviewMode;
    }
    
    /**
	 * Get the current request context in which personalization is operating.
	 * @return Request context. 
	 */
    public static RequestContext getCurrentContext() {
    	RequestContext context =(RequestContext) PznRequestDataManager.getLocalThreadData().get(CONTEXT_KEY);
    	if(context == null) {
    		context =  ClonedContext.getCurrentContext();
    	}
        return context;
    }
    
    /**
     * Set whether personalization is in preview mode.
     *
     * @param previewMode to set the personalization mode into.
     */
    public void setPreviewMode(boolean previewMode) {
        if (log.isEntryExitEnabled()) {
            log.entering(PersonalizationContext.class.getName(), "setPreviewMode");
        }
        if (previewMode) {
            setRequestAttribute("ibmpzn.previewPortal", "");
        } else {
            removeRequestAttribute("ibmpzn.previewPortal");
        }
        if (log.isEntryExitEnabled()) {
            log.exiting(PersonalizationContext.class.getName(), "setPreviewMode");
        }
    }
    
    public Resource getPreviewUserResource(String domainID) {
        if (log.isEntryExitEnabled()) {
            log.entering(PersonalizationContext.class.getName(), 
                "getPreviewUserResource", domainID);
        }
        Resource resource = null;
        IPreviewState ps = getPreviewState();
        if (ps != null && domainID != null){
         resource = (Resource)ps.getUserInstanceByCollection(domainID);
        }
        if (log.isEntryExitEnabled()) {
            log.exiting(PersonalizationContext.class.getName(), 
                "getPreviewUserResource", resource);
        }
        return resource;
    }
    
    /**
     * Get a resource from the request.  The following keys are supported:<P><UL>
     * <LI> pzn.userName - Returns the name of the current user.
     * <LI> pzn.userName.userCollection - Returns the name of the user for a given user collection.  This may be different from userName if an Authorization ID Translator is defined.
     * <LI> pzn.requestDate - Returns the time assigned to the current request.  If the current request is a preview, may be the time stored in the preview state.
     * <LI> pzn.user.userCollection - Returns the personalization user instance for a given user collection.
     * <LI> pzn.ss.attributeName - Returns an attribute.  This may be either a request or session attribute.
     * <LI> pzn.browser - Returns the browser capability stored in the session.
     * </UL>
     * @return the resource for the supplied key.
     */
    public Object get(String key) {
        if (log.isEntryExitEnabled()) {
            log.entering(PersonalizationContext.class.getName(), "get", new Object[] { key } );
        }
        Object result = null;
        if (key == null) {
            throw new RuntimeException("Key cannot be null");
        }
        if (key.equals("pzn.userName")) {
            result = getRequestUsername();
        } else if (key.startsWith("pzn.userName")) {
            result = getTranslatedUsername(key.substring("pzn.userName".length() + 1));
        } else if (key.equals("pzn.user")) {
            log.debug("get", "invalid key=" + key);
        } else if (key.startsWith("pzn.user")) {
            result = getUserResource(key.substring("pzn.user".length() + 1));
        } else if (key.startsWith("pzn.requestDate")) {
            result = getRequestDate();
        } else if (key.startsWith("pzn.ss")) {
            key = key.substring("pzn.ss".length() + 1);
            result = getRequestAttribute(key);
            if (result == null) {
                result = getSessionAttribute(key);
            }
        } else if (key.equals("pzn.browser")) {
            result = getSessionAttribute("com.ibm.websphere.personalization.util.BrowserCapability");
        } else if (log.isDebugEnabled()) {
            log.debug("get", "invalid key=" + key);
        } 
        
        if (log.isEntryExitEnabled()) {
            log.exiting(PersonalizationContext.class.getName(), "get", result);
        }
        return result;
    }
    
    public Object getApplicationObjectByPath(String path) {
        if (log.isEntryExitEnabled()) {
            log.entering(PersonalizationContext.class.getName(), 
                "getApplicationObjectByPath", path);
        }
        Object result = null;
        // get the app object descriptor
        ApplicationObject appObj = 
            ApplicationObjectRegistry.getApplicationObjectByPath(path, this);
        
        // get the app object instance
        if (appObj != null) {
             result = getApplicationObject(appObj.getContextKey(), appObj.getClassName());
        }
        if (log.isEntryExitEnabled()) {
            log.exiting(PersonalizationContext.class.getName(), 
                "getApplicationObjectByPath", result);
        }
        return result;
    }
    
    /**
     * Returns an Application Object from the user's scope with the supplied key.  
     * The Application Object is a holder class for additional information
     * about a user. The Application Object may be stored in the request or session 
     * scope.  If the Application Object does not exist and the Application Object's 
     * class implements SelfInitializingApplicationObject, then a new instance is created,
     * its init() method is called, and it is stored according to
     * rulesEngine.autoSelfInitializingApplicationObjectLocation before being returned.
     * @param key that indexes the Application Object before being stored in the request or session.
     * @param className the fully qualified class name.
     * @return the Application Object.
     */
    public Object getApplicationObject(String key, String className) {
        if (log.isEntryExitEnabled()) {
            log.entering(PersonalizationContext.class.getName(), "getApplicationObject", 
                new Object[] { key, className} );
        }
        Object result = null;
        if(isPreviewMode()) {
			IPreviewState ps = getPreviewState();
			if(ps != null)
				result = ps.getUserInstanceByApplicationObject(key);
		}
        if(result == null) {
        	result = getRequestAttribute(key);
            if (result == null) {
                result = getSessionAttribute(key);
                if (result == null) {
                    // try to init cached apps
                    try {
						if (className == null) {
                            // first get the app object descriptor
                            ApplicationObject appObject
                                = ApplicationObjectRegistry.getApplicationObjectByKey(key, this);
                            className = appObject.getClassName();
                        }
                        if (className != null) {
							// Get storage location
							String autoStore = getAppObjectStoreLoc(className);
							boolean autoStoreAppObjects = !autoStore.equalsIgnoreCase("none");
							boolean storeAppObjectsSession = (autoStoreAppObjects && autoStore.equalsIgnoreCase("session"));
                            Class appObjectClass
                                = Class.forName(className, true, 
									WASUtils.getResourceClassLoader());
                            if (SelfInitializingApplicationObject.class.isAssignableFrom(appObjectClass)){
                                SelfInitializingApplicationObject autoApp
                                    = (SelfInitializingApplicationObject) appObjectClass.newInstance();
                                autoApp.init(this);
								if (log.isDebugEnabled()) 
									log.debug("getApplicationObject", 
										"autoStoreAppObjects,storeAppObjectsSession",
										new Object[] {
											Boolean.valueOf(autoStoreAppObjects),
											Boolean.valueOf(storeAppObjectsSession) });
								// Set storage location as requested.  If object is 
								// initialized, but not stored, it will be 
								// re-initialized next time around anyway.   Note 
								// that it is conceivably possible that it could get 
								// stored on another thread between this test and
								// the set operations below, in which case the
								// object is just replaced.
								if (autoStoreAppObjects 
									&& getRequestAttribute(key)==null
									&& getSessionAttribute(key)==null) {
									if (storeAppObjectsSession) {
										if (log.isDebugEnabled()) 
											log.debug("getApplicationObject", 
												"storing AppObject in session");
										setSessionAttribute(key, autoApp);
									}
									else {
										if (log.isDebugEnabled()) 
											log.debug("getApplicationObject", 
												"storing AppObject in request");
										setRequestAttribute(key, autoApp);
                                    }
                                }
								result = autoApp;
                            }
                        }
                    } catch (Throwable t) {
                        if (log.isDebugEnabled()) {
                            log.debug("getApplicationObject", 
                                "Could not initialize applicaton object", t);
                        }
                    }
                }
            }
        }
        if (log.isEntryExitEnabled()) {
            log.exiting(PersonalizationContext.class.getName(), "getApplicationObject", result);
        }
        return result;
    }
    
    private static String SELF_INIT_APP_OBJ="rulesEngine.autoSelfInitializingApplicationObjectLocation";
    private static final String ANONYMOUS = "anonymous";

	private String getAppObjectStoreLoc(String className) {
		if (log.isEntryExitEnabled()) {
			log.entering(PersonalizationContext.class.getName(), 
				"getAppObjectStoreLoc",
				className);
		}
		String storeLoc = PersConfig.getString(SELF_INIT_APP_OBJ,"none");
		if(log.isDebugEnabled())
			log.debug("getAppObjectStoreLoc","default storeLoc",storeLoc);
		StringBuffer sb = new StringBuffer();
		int i=className.lastIndexOf(".");
		if (i>0) sb.append(className.substring(i+1));
		else sb.append(className);
		if(log.isDebugEnabled())
			log.debug("getAppObjectStoreLoc","applClassName",sb);

		if(sb.length()>0){
			// get the specific configuration
			String sLoc = PersConfig.getString(SELF_INIT_APP_OBJ+"."+sb.toString());
			if (sLoc!=null) storeLoc = sLoc;
		}
		if (log.isEntryExitEnabled())
			log.exiting(PersonalizationContext.class.getName(), 
				"getAppObjectStoreLoc",storeLoc);
		return storeLoc;
	}
    
	/**
	 * Returns the PznRequestObjectInterface for the current context.
	 * @return the PznRequestObjectInterface for the current context.
	 */
    public PznRequestObjectInterface getRequestObject() {
        return requestObject;
    }
    
    /**
     * Returns a new RequestContext backed by a default portlet request object.
     * The context is remembered for the current thread.
     * @return the RequestContext.
     */
    public static RequestContext getRequestContext() {
        if (log.isEntryExitEnabled()) {
            log.entering(PersonalizationContext.class.getName(), "getNameSpace");
        }
        RequestContext context = getRequestContext(new PznPortletRequestObjectImplementor(), null);
        if (log.isEntryExitEnabled()) {
            log.exiting(PersonalizationContext.class.getName(), "getNameSpace", context);
        }
        return context;
    }
    
    
    /**
	 * Returns a new RequestContext for the current request.  The context is
     * remembered for the current thread.
     * @param request HttpServletRequest, PortletRequest, or PznRequestObjectInterface
     * object corresponding to the current request.
     * @param triggerBean the request-scope trigger bean that triggers this call.  This may
     * be null.
     * @return the RequestContext.
     */
    public static RequestContext getRequestContext(Object request, Object triggerBean) {
    	if (log.isEntryExitEnabled()) log.entering(PersonalizationContext.class.getName(), 
    		"getRequestContext", new Object[] { request, triggerBean });
		RequestContext context = null;
		if (PortalEnvironmentHelper.isPortalInstalled()) {
			context = PortalEnvironmentHelper.getRequestContext(request, null);
            if (log.isDebugEnabled()) log.debug("getRequestContext", "portal request context="+context);
		}
        if (context == null) {
            if (request instanceof HttpServletRequest) {
                Object portletRequest = ((HttpServletRequest) request).getAttribute("javax.portlet.request");
                if (portletRequest != null) {
                    context = PortalEnvironmentHelper.getRequestContext(portletRequest, triggerBean);
                }
                if (context == null) {
                    // failed to create ctx for portlet request
                    if (portletRequest != null && log.isDebugEnabled()) {
                        log.debug("getRequestContext", "PortletRequest was not null, but could not construct a PersonalizationContext from the PortletRequest");
                    }
                    context = getRequestContext(new HttpServletRequestObjectWrapper((HttpServletRequest) request), triggerBean);
                }
            } else if (request instanceof PznPortletRequestObjectInterface) {
                context = getRequestContext((PznPortletRequestObjectInterface) request, triggerBean);
            } else if (request instanceof PznRequestObjectInterface) {
                context = getRequestContext((PznRequestObjectInterface) request, triggerBean);
            }
        }
        if (context == null) {
            throw new IllegalArgumentException("Invalid Request Object, could not create a PersonalizationContext");
        }
        if (log.isEntryExitEnabled()) {
            log.exiting(PersonalizationContext.class.getName(), "getRequestContext", context);
        }
        return context;
    }
        
    
    /**
     * Given a servlet request, returns a RequestContext.
     * @param request the servlet request.
     * @return the RequestContext for this request.
     */
    public static RequestContext getRequestContext(HttpServletRequest request, Object triggerBean) {
        if (log.isDebugEnabled()) log.debug("getRequestContext", "HttpServletRequest="+request);
        RequestContext context = null;
		if (PortalEnvironmentHelper.isPortalInstalled()) {
			context = PortalEnvironmentHelper.getRequestContext(request, null);
            if (log.isDebugEnabled()) {
                log.debug("getRequestContext", "portal request context="+context);
            }
		}
        if (context == null) {
            if (log.isDebugEnabled()) log.debug("getRequestContext", "No context from environment, checking portlet request");
			Object portletRequest = request.getAttribute("javax.portlet.request");
            context = PortalEnvironmentHelper.getRequestContext(portletRequest, triggerBean);
            if (portletRequest != null && context == null) {
                // failed to create ctx for portlet request
                if (log.isDebugEnabled()) log.debug("getRequestContext", "PortletRequest was not null, but could not construct a PersonalizationContext from the PortletRequest");
            } else {
                if (log.isDebugEnabled()) {
                    log.debug("getRequestContext", "portal request context="+context);
                }
            }
		}
        if (context == null) {
    		context = getRequestContext(new HttpServletRequestObjectWrapper(request), triggerBean);
        }
		return context;
    }
    public static RequestContext getRequestContext(HttpServletRequest request) {
    	return getRequestContext(request, null);
    }
    
    public static RequestContext getRequestContext(PznRequestObjectInterface proi) {
        if (log.isDebugEnabled()) log.debug("getRequestContext", "PznRequestObjectInterface="+proi);
        return getRequestContext(proi, null);
    }
    public static RequestContext getRequestContext(PznRequestObjectInterface proi, 
        Object triggerBean) {
        if (log.isEntryExitEnabled()) {
            log.entering(PersonalizationContext.class.getName(), 
                "getRequestContext", new Object[]{proi, triggerBean});
        }
        RequestContext context = new PersonalizationContext(proi, triggerBean);
        if (log.isEntryExitEnabled()) {
            log.exiting(PersonalizationContext.class.getName(), "getRequestContext", context);
        }
        return context;
    }
    
    public static RequestContext getRequestContext(PznPortletRequestObjectInterface pproi) {
        if (log.isDebugEnabled()) log.debug("getRequestContext", "PznPortletRequestObjectInterface="+pproi);
        return getRequestContext(pproi, null);
    }
    public static RequestContext getRequestContext(
        PznPortletRequestObjectInterface pproi, Object triggerBean) {
        if (log.isEntryExitEnabled()) {
            log.entering(PersonalizationContext.class.getName(), 
                "getRequestContext", new Object[]{pproi, triggerBean});
        }
        RequestContext context = new PersonalizationContext(pproi, triggerBean);
        if (log.isEntryExitEnabled()) {
            log.exiting(PersonalizationContext.class.getName(), "getRequestContext", context);
        }
        return context;
    }

    public IPreviewState getPreviewState() {
        if (log.isEntryExitEnabled()) {
            log.entering(PersonalizationContext.class.getName(), "getPreviewState");
        }
        IPreviewState previewState = 
            (IPreviewState)getSessionAttribute("ibmpzn.previewSession");
        if (previewState == null) {
            try {
                IPreviewStateService previewStateService = 
                    (IPreviewStateService)ServiceManager.getInstance().
                    getService(IPreviewStateService.class, this);
                Cookie previewCookie = getCookie("ibmpzn.previewCookie");
                if (previewCookie != null) {
                	if( log.isDebugEnabled() ) log.debug("getPreviewState", "Getting Preview State from the service...");
                    previewState = previewStateService.getPreviewState(this, previewCookie.getValue());
                }
            }
            catch(ServiceException e) {
                if( log.isDebugEnabled() ) log.debug("getPreviewState", "Error getting service.", e);
            }
        }
        if (log.isEntryExitEnabled()) {
            log.exiting(PersonalizationContext.class.getName(), "getPreviewState", previewState);
        }
        return previewState;
    }
    
    protected void initializePreview() {
        if (log.isEntryExitEnabled()) {
            log.entering(PersonalizationContext.class.getName(), "initializePreview");
        }
        IPreviewState previewState = getPreviewState();
        if( previewState != null ) {
        	setPreviewMode(true);
        	// The rule context is only reset when a preview state exists.
        	RuleTrigger.resetContext(this);
            synchronized(previewState) {
                if (!previewState.isSessionInitialized()) {
                    PznPortletRequestObjectInterface portletRequestObject = 
                        previewState.getPortletRequestObjectInterface();
                    if (portletRequestObject != null) {
                        mergePreviewRequest(portletRequestObject);
                    }
                    previewState.setSessionInitialized(true);
                }
            }
        }
        if (log.isEntryExitEnabled()) {
            log.exiting(PersonalizationContext.class.getName(), "initializePreview");
        }
    }
    
    protected void mergePreviewRequest(PznPortletRequestObjectInterface portletRequestObject) {
        if (log.isEntryExitEnabled()) {
            log.entering(PersonalizationContext.class.getName(), "mergePortletRequest",
                new Object[] { portletRequestObject });
        }
        if (this.portletRequestObject == null) {
            this.portletRequestObject = portletRequestObject;
        } else {
            Enumeration en = portletRequestObject.getRequestAttributeNames();
            while (en.hasMoreElements()) {
                String name = (String) en.nextElement();
                setRequestAttribute(name, portletRequestObject.getRequestAttribute(name));
            }
            en = portletRequestObject.getSessionAttributeNames();
            while (en.hasMoreElements()) {
                String name = (String) en.nextElement();
                setSessionAttribute(name, portletRequestObject.getSessionAttribute(name));
            }
            en = portletRequestObject.getPortletAttributeNames();
            while (en.hasMoreElements()) {
                String name = (String) en.nextElement();
                setPortletAttribute(name, portletRequestObject.getPortletAttribute(name));
            }
        }
        if (log.isEntryExitEnabled()) {
            log.exiting(PersonalizationContext.class.getName(), "mergePortletRequest");
        }
    }
 
    
   
	
    /**
     * Returns the username from the security context, unless a request
     * username is already known.
     */
    public String getAuthenticatedUsername() {
        if (log.isEntryExitEnabled()) {
            log.entering(PersonalizationContext.class.getName(), "getAuthenticatedUsername");
        }
        if (requestUserName == null) {
            Subject subject = null;
            try {
                if (WSSecurityHelper.isGlobalSecurityEnabled()) {
                    try {
                        subject = WSSubject.getRunAsSubject();
                        if (subject == null) {
                            subject = WSSubject.getCallerSubject();
                            if (subject != null && log.isDebugEnabled()) {
                                log.debug(PersonalizationContext.class.getName(),
                                    "getAuthenticatedUsername",
                                    "got Subject from WSSubject.getCallerSubject");
                            }
                        } else {
                            if (log.isDebugEnabled() && requestUserName != null) {
                                log.debug(PersonalizationContext.class.getName(),
                                    "getAuthenticatedUsername",
                                    "got Subject from WSSubject.getRunAsSubject");
                            }
                        }                    
                       
                        if (subject != null) {
                            Iterator iter = subject.getPublicCredentials(WSCredential.class).iterator();
                            while (requestUserName == null && iter.hasNext()) {
                                WSCredential cred = (WSCredential) iter.next();
                                if (cred.getExpiration() >= System.currentTimeMillis()) {
                                    requestUserName = cred.getUniqueSecurityName();
                                }
                            }
                            if (log.isDebugEnabled() && requestUserName != null) {
                                log.debug(PersonalizationContext.class.getName(),
                                    "getAuthenticatedUsername",
                                    "got id from WSSubject");
                            }
                        }
                    } catch (CredentialExpiredException e) {
                        e.printStackTrace();
                        if (log.isEntryExitEnabled()) {
                            log.exiting(PersonalizationContext.class.getName(), "getAuthenticatedUsername", null);
                        }
                        return null;
                    } catch (WSSecurityException e) {
                        e.printStackTrace();
                        if (log.isEntryExitEnabled()) {
                            log.exiting(PersonalizationContext.class.getName(), "getAuthenticatedUsername", null);
                        }
                        return null;
                    }
                }            
            } catch (NoClassDefFoundError e) {
                // Security classes are not available; the id is not taken from the security context.
                if (log.isDebugEnabled()) {
                    log.debug("getAuthenticatedUsername", "NoClassDefFoundError trying to get security id from Application Server security context.  This probably indicates you are running Personalization either outside of WebSphere Application Server, in the WebSphere Application Server test environment, or you are running WebSphere without the required PMEs installed.  This is only a warning, is only printed when debug logging is on, and indicates that the Personalization userid will not be obtained from the security context.  You may use com.ibm.websphere.personalization.context.PConstants.userName as a key to set the userid into the session.", e);
                }
            }
        }
        if (log.isEntryExitEnabled()) {
            log.exiting(PersonalizationContext.class.getName(), "getAuthenticatedUsername", requestUserName);
        }
        return requestUserName;
    }
    
    /**
     * Returns the username for the current request.
     * @return the username of the current user.
     */
    public String getRequestUsername() {
        if (log.isEntryExitEnabled()) {
            log.entering(PersonalizationContext.class.getName(), "getRequestUsername");
        }
        if (requestUserName == null) {
            if (requestUserName == null) {
            	// Get the request server name and email recipient ID
            	String reqServerName = requestObject.getServerName();
            	String reqEmailRecipientId = 
            		requestObject.getRequestParameter("pzn.emailRecipient");
            	   
            	if (log.isDebugEnabled())
            		log.debug("getRequestUsername", 
            			"request server name and request email recipient id", 
            				new Object[]{reqServerName, reqEmailRecipientId});
            	    
            	// the email recipient ID is only used for requests that this machine sends to the
            	// loopback address: the server name comes from the client, the remote host does not
            	String localhostAddr = 
            		Boolean.getBoolean("java.net.preferIPv6Addresses")
            		  ? "[::1]" : "127.0.0.1";
            	String reqRemoteHost = requestObject.getRemoteHost();
            	boolean fromLoopback = "127.0.0.1".equals(reqRemoteHost) || "0:0:0:0:0:0:0:1".equals(reqRemoteHost)
            		|| "::1".equals(reqRemoteHost);
            	
            	if ((reqServerName != null) && (reqServerName.equals(localhostAddr)) && fromLoopback) {        
            		// set username
            		requestUserName = reqEmailRecipientId;
            		// log the step
            		if (log.isDebugEnabled() && requestUserName != null) {
            			log.debug("getRequestUsername", "got id from e-mail parameter"); 
            		}
            	}
            }
            if (requestUserName == null) {
                requestUserName = (String) requestObject.getRequestAttribute("pzn.userName");
                if (log.isDebugEnabled() && requestUserName != null) { 
                    log.debug("getRequestUsername", "got id from HTTPRequest");
                }
            }
            if (requestUserName == null) {
                requestUserName = (String) requestObject.getSessionAttribute("pzn.userName");
                if (log.isDebugEnabled() && requestUserName != null) {
                	log.debug("getRequestUsername", "got id from HTTPSession");
                }
            }
            if (requestUserName == null) {
                Subject subject = null;
                try {        	
                    if (WSSecurityHelper.isServerSecurityEnabled()) {
                        try {
                            subject = WSSubject.getRunAsSubject();
                            if (subject == null) {
                                subject = WSSubject.getCallerSubject();
                                if (subject != null && log.isDebugEnabled()) {
                                    log.debug(PersonalizationContext.class.getName(),
                                        "getRequestUsername",
                                        "got Subject from WSSubject.getCallerSubject");
                                }
                            } else {
                                if (log.isDebugEnabled() && requestUserName != null) {
                                    log.debug(PersonalizationContext.class.getName(),
                                        "getRequestUsername",
                                        "got Subject from WSSubject.getRunAsSubject");
                                }
                            }                    
                            if (subject != null) {
                                Iterator iter = subject.getPublicCredentials(WSCredential.class).iterator();
                                while (requestUserName == null && iter.hasNext()) {
                                    WSCredential cred = (WSCredential) iter.next();
                                    if (cred.getExpiration() >= System.currentTimeMillis()) {
                                        requestUserName = cred.getUniqueSecurityName();
                                    }
                                }
                                if (log.isDebugEnabled() && requestUserName != null) {
                                    log.debug(PersonalizationContext.class.getName(),
                                        "getRequestUsername",
                                        "got id from WSSubject");
                                }
                            }                    
                        } catch (CredentialExpiredException e) {
                            e.printStackTrace();
                            if (log.isEntryExitEnabled()) {
                                log.exiting(PersonalizationContext.class.getName(), "getRequestUsername", null);
                            }
                            return null;
                        } catch (WSSecurityException e) {
                            e.printStackTrace();
                            if (log.isEntryExitEnabled()) {
                                log.exiting(PersonalizationContext.class.getName(), "getRequestUsername", null);
                            }
                            return null;
                        }
                    }            
                } catch (NoClassDefFoundError e) {
                    // Security classes are not available; the id is not taken from the security context.
                    if (log.isDebugEnabled()) {
                        log.debug("getRequestUsername", "NoClassDefFoundError trying to get security id from Application Server security context.  This probably indicates you are running Personalization either outside of WebSphere Application Server, in the WebSphere Application Server test environment, or you are running WebSphere without the required PMEs installed.  This is only a warning, is only printed when debug logging is on, and indicates that the Personalization userid will not be obtained from the security context.  You may use com.ibm.websphere.personalization.context.PConstants.userName as a key to set the userid into the session.", e);
                    }
                }
            }
            if (requestUserName == null && requestObject instanceof PznPortletRequestObjectInterface) {
                requestUserName = ((PznPortletRequestObjectInterface)requestObject).getPortalUserId();
                if (log.isDebugEnabled() && requestUserName != null) { 
                    log.debug("getRequestUsername", "got id from Portal User");
                }
            } 
            if (requestUserName == null) {
                requestUserName = requestObject.getRemoteUser();
                if (log.isDebugEnabled() && requestUserName != null) { 
                    log.debug("getRequestUsername", "got id from HTTPHeader Remote User");
                }
            }               
            if (requestUserName == null) {
                Cookie cookie = requestObject.getCookie("pzn.userName");
                if (cookie != null) {
                    requestUserName = cookie.getValue();
                }
                if (log.isDebugEnabled() && requestUserName != null) { 
                    log.debug("getRequestUsername", "got id from cookie");
                }
            }
        }
        if (log.isEntryExitEnabled()) {
            log.exiting(PersonalizationContext.class.getName(), "getRequestUsername", requestUserName);
        }
        return requestUserName;
    }

    /**
     * Gets a Resource that is a member of the collection represented by 
     * domainID for the current user.
     * @param domainID the ResourceDomain for which to get a Resource.
     * @return the user instance, or null if it cannot be found.  If no
     * ResourceCollection exists for the domainID, then this call returns null.
     */
    protected Resource getUserResource(String domainID) {
        if (log.isEntryExitEnabled()) {
            log.entering(PersonalizationContext.class.getName(), 
                "getUserResource", new Object[] { domainID });
        }
        Resource userResource = null;
        if (isPreviewMode()) {
            userResource = getPreviewUserResource(domainID);
        }
        if (userResource == null) {
            ResourceCollection rc = 
                ResourceCollectionRegistry.getResourceCollection(domainID, this);
            if (log.isDebugEnabled()) {
                log.debug("getUserResource", "got ResourceCollection="+rc);
            }
            if (rc != null) {
                String translatedID = getTranslatedUsername(domainID);
                if (translatedID != null) {
                    ResourceDomainWrapper rd = rc.getResourceDomain(this);
                    if (log.isDebugEnabled()) {
                        log.debug("getUserResource", "got ResourceDomain="+rd);
                    }
                    if (rd != null) {
                        userResource = rd.findById(translatedID, this);
                    }
                }
            }
        }
        if (log.isEntryExitEnabled()) {
            log.exiting(PersonalizationContext.class.getName(), "getUserResource", userResource);
        }
        return userResource;
    }
    
	/**
	 * Get an object stored in the request scope by key.  
	 * @param key the key by which the attribute is stored in the context.
	 * @return the attribute.  Returns null if the attribute does not exist.
	 */
	public Object getRequestAttribute(String key) {
		return requestObject.getRequestAttribute(key);
	}
	
	/**
	 * Set an attribute into the request scope with the supplied key.
	 * @param key the key under which the attribute is stored.
	 * @param value the attribute to store.
	 */
	public void setRequestAttribute(String key, Object value) {
		requestObject.setRequestAttribute(key, value); 
	}
	
	/**
	 * Remove an attribute from the request scope.
	 * @param key the key under which the attribute is stored.
	 */
	public void removeRequestAttribute(String key) {
		requestObject.removeRequestAttribute(key);
	}
	
	/**
	 * Get a portlet attribute for this request from the key.  If this request
     * is not a portlet request, returns null.
	 * @param key the key at which the attribute is stored.
	 * @return the portlet attribute, or null if this request is not a portlet request 
	 * or the value is not set.
	 */
	public Object getPortletAttribute(String key) {
        if (portletRequestObject != null) {
            return portletRequestObject.getPortletAttribute(key);
        }
        return null;
	}
    
    /**
     * Set a portlet attribute for this request from the key/value pair.  If this request
     * is not a portlet request, returns false. 
     * @param key the key at which the attribute is stored.
     * @param value the value to store into the portlet attribute.
     * @return true if this request is a portlet request and the attribute was able to be
     * stored.
     */
    public boolean setPortletAttribute(String key, Object value) {
        if (portletRequestObject != null) {
            return portletRequestObject.setPortletAttribute(key, value);
        }
        return false;
    }
    
    public void removePortletAttribute(String key) {
        if (portletRequestObject != null) {
            portletRequestObject.removePortletAttribute(key);
        }
    }
    
    public Object getPortletSetting(String name) {
    	if (portletRequestObject != null) {
    		return portletRequestObject.getPortletSetting(name);
    	}
    	return null;
    }
  
	/**
	 * Get a parameter of an HTTP request.  If this is not an HTTP request, then the 
     * behavior of this method is implementation-dependent.
	 * @param key the key under which the parameter is stored.
	 * @return the HTTP request parameter.
	 */
	public String getRequestParameter(String key) {
		return requestObject.getRequestParameter(key);
	}
	public String getRemoteHost(){
		return requestObject.getRemoteHost();
	}
	public String getServerName(){
		return requestObject.getServerName();
	}
    
    /**
     * Set an HTTP parameter for the request.  If this is not an HTTP request, then the 
     * behavior of this method is implementation-dependent.
     * @param key the key under which the parameter is stored.
     * @param value the parameter value.
     * @return true if the implementation was able to store the parameter.
     */
    public boolean setRequestParameter(String key, String value) {
        return requestObject.setRequestParameter(key, value);
    }
    
    /**
     * Get a set of parameters of an HTTP request.  If this is not an HTTP request, then the 
     * behavior of this method is implementation-dependent.
     * @param key the key under which the parameter is stored.
     * @return the HTTP request parameter values.
     */
    public String[] getRequestParameterValues(String key) {
        return requestObject.getRequestParameterValues(key);
    }
    
    /**
     * Set a set of parameters for the request.  If this is not an HTTP request, then the 
     * behavior of this method is implementation-dependent.
     * @param key the key under which the parameter is stored.
     * @param values the parameter values.
     * @return true if the implementation was able to store the parameter.
     */
    public boolean setRequestParameterValues(String key, String[] values) {
        return requestObject.setRequestParameterValues(key, values);
    }
    
	
	/**
	 * Get an object stored in the session scope by key.  
	 * @param key the key by which the attribute is stored in the context.
	 * @return the attribute.  Returns null if the attribute does not exist.
	 */
	public Object getSessionAttribute(String key) {
		return requestObject.getSessionAttribute(key);
	}
	
	/**
	 * Set an attribute into the session scope with the supplied key.
	 * @param key the key under which the attribute is stored.
	 * @param value the attribute to store.
	 * @return true if the attribute was able to be stored or updated, false
	 * otherwise.
	 */
	public boolean setSessionAttribute(String key, Object value) {
		return requestObject.setSessionAttribute(key, value); 
	}
    
    /**
     * Removes an attribute from the session scope with the supplied key.
     * @param key the key under which the attribute is stored.
     */
    public void removeSessionAttribute(String key) {
        requestObject.removeSessionAttribute(key); 
    }
    
    /**
     * Gets the user name (id) of the currently logged in user of this HTTP request. 
     * If this is not an HTTP request, then the 
     * behavior of this method is implementation-dependent.
     * @return the remote user of the HTTP request.
     */
    public String getRemoteUser() {
        return requestObject.getRemoteUser();
    }
    
    /**
     * Sets the user name (id) of the currently logged in user of this HTTP request. 
     * If this is not an HTTP request, then the 
     * behavior of this method is implementation-dependent.
     * @param remoteUser the user name (id) of the currently logged in user
     * @return true if the implementation was able to store the remote user ID.
     */
    public boolean setRemoteUser(String remoteUser) {
        return requestObject.setRemoteUser(remoteUser);
    }
    
    /**
     * Gets the locale of this HTTP request. If this is not an HTTP request, then the 
     * behavior of this method is implementation-dependent.
     * @return the locale of the HTTP request.
     */
    public Locale getLocale() {
        return requestObject.getLocale();
    }
    
    /**
     * Sets the locale of this HTTP request. If this is not an HTTP request, then the 
     * behavior of this method is implementation-dependent.
     * @param locale the locale of the HTTP request.
     * @return true if the implementation was able to store the locale.
     */
    public boolean setLocale(Locale locale) {
        return requestObject.setLocale(locale);
    }
    
    /**
     * Gets the context path of this request.
     * @return the context path.
     */
    public String getContextPath() {
        return requestObject.getContextPath();
    }
    
    /**
     * Sets the context path of this request.
     * @param contextPath the context path for the servlet.
     * @return true if the context path was set, false otherwise.
     */
    public boolean setContextPath(String contextPath) {
        return requestObject.setContextPath(contextPath);
    }

	public Cookie[] getCookies() {
		return requestObject.getCookies();
	}
    
    public Cookie getCookie(String key) {
        return requestObject.getCookie(key);
    }
    
    public boolean addCookie(Cookie cookie) {
        return requestObject.addCookie(cookie);
    }

    /**
	 * Returns the request date, as a java.util.Date.  If the current request
     * is a preview request and the preview state holds a preview time, that
     * time is returned rather than the real request date.
	 * @return the request date.
	 */
	public Date getRequestDate() {
        if (log.isEntryExitEnabled()) {
            log.entering(PersonalizationContext.class.getName(), 
                "getRequestDate");
        }
        Date requestDate = null;
        if (isPreviewMode()) {
            IPreviewState previewState = getPreviewState();
            if (previewState != null) {
                requestDate = previewState.getPreviewTime();
            }
        }
        if (requestDate == null) {
            requestDate = this.requestDate;
        }
        if (log.isEntryExitEnabled()) {
            log.exiting(PersonalizationContext.class.getName(), 
                "getRequestDate", requestDate);
        }
		return requestDate;
	}
	
	/**
	 * Get the resoure context for personalization.  This returns the same 
     * Resource Context as calling:<BR>
     * getSessionAttribute("pzn.resource.context")
	 * @return the Personalization ResourceContext.
	 */
	public ResourceContext getResourceContext() {
		return (ResourceContext)getSessionAttribute("pzn.resource.context");
	}
    
    /**
     * Set the resoure context for personalization.  This is the same 
     * as calling:<BR>
     * setSessionAttribute("pzn.resource.context", resourceContext)
     * @param resourceContext the resource context for personalization.
     */
    public void setResourceContext(ResourceContext resourceContext) {
        setSessionAttribute("pzn.resource.context", 
            resourceContext);
    }
    
	public void setRequestUsername(String requestUserName) {
		this.requestUserName = requestUserName;
	}
    
	/**
	 * Gets the translated user name (id) for the supplied collection name.
	 * @param collectionName the Personalization ResourceCollection for which the
	 * translated name is returned.
	 * @return the user name (id)
	 */
	public String getTranslatedUsername(String collectionName) {
		if (log.isEntryExitEnabled()) {
			log.entering(PersonalizationContext.class.getName(), "getTranslatedUsername", 
				new Object[] { collectionName } );
		}
		String id = getRequestUsername();
		ResourceCollection collection =
		    ResourceCollectionRegistry.getResourceCollection(collectionName, this);
		AuthIDTranslator translator = collection != null ? collection.getIdTranslator() : null;
		if (id != null && translator != null) {
			String translatedId = translator.translateAuthID(id);
			if (translatedId != null) {
				id = translatedId;
			}
		}
		if (log.isEntryExitEnabled()) {
			log.exiting(PersonalizationContext.class.getName(), "getTranslatedUsername", id);
		}
		return id ;
	}
    
    /**
     * Gets the PznRequestObjectInterface for this PersonalizationContext.  This may
     * be useful for obtaining more information about the request.
     * @return the PznRequestObjectInterface.
     */
    public PznRequestObjectInterface getPznRequestObjectInterface() {
        return requestObject;
    }
    
    /**
     * Creates a clone of this RequestContext.
     * @return a cloned RequestContext.
     */
    public Object clone() {
        return new ClonedContext(this);
    }
    
    private static class PortalEnvironmentHelper {
		
        private static final Logger log = LogFactory.getLog(PortalEnvironmentHelper.class);
		private static Class portletRequestClass = null;
		private static Class legacyPortletRequestClass = null;
		private static Class portletRequestWrapperClass = null;
		private static Class legacyPortletRequestWrapperClass = null;
		private static Constructor portletRequestWrapperConstructor = null;
		private static Constructor legacyPortletRequestWrapperConstructor = null;
		private static boolean initialized = false;
		
		public static void init() {
			if (log.isEntryExitEnabled()) {
				log.entering(PortalEnvironmentHelper.class.getName(), "init");
			}
			try {
				portletRequestWrapperClass = 
					Class.forName("com.ibm.websphere.personalization.PortletRequestObjectWrapper");
				legacyPortletRequestWrapperClass =
					Class.forName("com.ibm.websphere.personalization.LegacyPortletRequestObjectWrapper");
				portletRequestClass = Class.forName("javax.portlet.PortletRequest");
				portletRequestWrapperConstructor = 
					portletRequestWrapperClass.getDeclaredConstructor(new Class[] { portletRequestClass });
				legacyPortletRequestClass = Class.forName("org.apache.jetspeed.portlet.PortletRequest");
				legacyPortletRequestWrapperConstructor = 
					legacyPortletRequestWrapperClass.getDeclaredConstructor(new Class[] { legacyPortletRequestClass });
                if (log.isDebugEnabled()) {
                    log.debug("init", "Found Portlet request classes");
                }
			} catch (Throwable e) {
                if (log.isDebugEnabled()) {
                    log.debug("init", "Caught Throwable finding Portal classes.  Ignore this warning if Portals is not installed.");
                    e.printStackTrace();
                }
			}
			initialized = true;
			if (log.isEntryExitEnabled()) {
				log.exiting(PortalEnvironmentHelper.class.getName(), "init");
			}
		}
		public static boolean isPortalInstalled() {
			if (!initialized) {
				init();
			}
			return portletRequestClass != null;
		}
		public static RequestContext getRequestContext(
			Object portletRequest, Object triggerBean) {
			if (log.isEntryExitEnabled()) {
				log.entering(PortalEnvironmentHelper.class.getName(), "getRequestContext");
			}
			if (!initialized) {
				init();
			}
			RequestContext context = null;
			if (portletRequest != null) {
				try {
					if (portletRequestClass != null && portletRequestClass.isAssignableFrom(portletRequest.getClass())) {
						if(log.isDebugEnabled()) log.debug("getRequestContext", "creating portlet request wrapper");
						context = PersonalizationContext.getRequestContext((PznPortletRequestObjectInterface)portletRequestWrapperConstructor.newInstance(new Object[] { portletRequest }), triggerBean);
					} else if (legacyPortletRequestClass != null && legacyPortletRequestClass.isAssignableFrom(portletRequest.getClass())) {
						if (log.isDebugEnabled()) log.debug("getRequestContext", "creating legacy portlet request wrapper");
						context = PersonalizationContext.getRequestContext((PznPortletRequestObjectInterface)legacyPortletRequestWrapperConstructor.newInstance(new Object[] { portletRequest }), triggerBean);
					}
				} catch (Throwable t) {
					t.printStackTrace();
				}
			}
			if (log.isEntryExitEnabled()) {
				log.exiting(PortalEnvironmentHelper.class.getName(), "getRequestContext", context);
			}
			return context;
		}
	}
	
}
