/*
 * Picks which rule a content spot should fire, fires it, and serves the results to callers.
 * Results are computed lazily: the content, profile and classification getters call trigger when
 * content is still null. When no rule name, id or mapping is set, findRule loads the active
 * campaigns for the scope (cached in the session) and chooses one of the spot's rule mappings by
 * campaign order, by campaigns already seen in the session, and by weighted splits against a
 * random number stored once per session. trigger hands the rule to a RuleExecutorRuntime along
 * with a hints map, reads paging counts back from that map, and can cascade to the next mapping
 * when a rule returns nothing. A request or RequestContext must be set first, because trigger
 * throws when requestContext is null.
 */
package com.ibm.websphere.personalization;

import com.ibm.wcp.runtime.ScopeManager;
import com.ibm.websphere.personalization.campaigns.Campaign;
import com.ibm.websphere.personalization.campaigns.CampaignsFinder;
import com.ibm.websphere.personalization.campaigns.web.RuleMapping;
import com.ibm.websphere.personalization.context.PersonalizationContext;
import com.ibm.websphere.personalization.log.LogFactory;
import com.ibm.websphere.personalization.log.Logger;
import com.ibm.websphere.personalization.resources.Resource;
import com.ibm.websphere.personalization.resources.collections.ResourceCollection;
import com.ibm.websphere.personalization.resources.collections.ResourceCollectionRegistry;
import com.ibm.websphere.personalization.rules.PznOrderComparator;
import com.ibm.websphere.personalization.service.ServiceException;
import com.ibm.websphere.personalization.service.ServiceManager;
import com.ibm.websphere.personalization.service.feedback.IFeedbackService;
import com.ibm.websphere.personalization.util.PathUtil;
import com.ibm.websphere.personalization.util.PznRequestDataManager;
import com.ibm.websphere.personalization.util.trace.PznRuntimeLogger;
import com.ibm.websphere.query.base.Query;
import com.ibm.websphere.query.base.SelectQuery;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Instances hold per-request state such as the context, the chosen mapping and the results, so
 * each instance serves one spot evaluation at a time; only the default exit, the finder and the
 * feedback service are shared statically.
 */
public class RuleTrigger implements Serializable {
	public static final String COPYRIGHT = "Licensed Materials - Property of Example Corp, " +
	"5724-E76 and 5724-E77, " +
	"(C) Copyright Example Corp. " +
	"2001, 2004 - All Rights reserved. " +
	"US Government Users Restricted Rights - Use, duplication or disclosure restricted by GSA ADP Schedule Contract " +
	"with Example Corp.";
	
    private static final Logger log = LogFactory.getLog(RuleTrigger.class);
    
    /**
     * Starts as defaultRuleExit. When non-null, it is told before each firing and may replace the
     * fired results through getFilteredResults.
     */
    protected RuleExit ruleExit;
	/**
	 * When non-null, trigger passes it to the executor under the additional-query hint key.
	 */
	protected Query additionalQuery = null;
	protected static RuleExit defaultRuleExit;
	
    static {
    	String className = "";
    	try {
    		// A null or blank configured class name leaves defaultRuleExit null, so new instances
    		// run without an exit.
    		className = PersConfig.getString("rulesEngine.defaultRuleExit");
    		if (className != null && className.trim().length() > 0) {
	    		// Needs a public no-argument constructor. Any failure, including a missing class
	    		// or one that is not a RuleExit, lands in the Throwable catch and leaves the
	    		// default null.
	    		defaultRuleExit = (RuleExit)Class.forName(className).newInstance();
	    		if (log.isDebugEnabled())
	        		log.debug("static init", "loaded default rule exit", new Object[] {className, defaultRuleExit});
	    	}
    	} catch (Throwable ex) {
    		ex.printStackTrace();
    	}
    }
    
    /**
     * True unless the system property equals "false", ignoring case: unset gives true, "FALSE"
     * gives false, and any other text such as "no" gives true.
     */
    public static boolean includeRuntimeResultsInPreview = 
    	System.getProperty("includeRuntimeResultsInPreview")==null || !System.getProperty("includeRuntimeResultsInPreview").equalsIgnoreCase(Boolean.FALSE.toString());

	/**
	 * Uses the same rule as the preview flag, but is read per instance at construction time;
	 * setUseCascadingCampaigns can override it afterwards.
	 */
	public boolean useCascadingCampaigns = System.getProperty("useCascadingCampaigns")==null || !System.getProperty("useCascadingCampaigns").equalsIgnoreCase(Boolean.FALSE.toString());

	/**
	 * The four paging fields are reset at the start of every firing that reaches the executor and
	 * are then filled from the hints the executor writes back; -1 means not known.
	 */
	private int _pageRetrieved = -1;
	private int _retrievedItems = 0;
	private int _maxAvailableItems = -1;
	private boolean _allItemsRetrieved = false;
	
    /**
     * Filled on the first getScopeId call and never cleared in this class, so it keeps its first
     * value even if setContext later switches contexts.
     */
    protected String scopeId = null;
	/**
	 * A single finder is shared by all instances for the campaign and mapping lookups.
	 */
	protected static final CampaignsFinder CAMPAIGNS_FINDER = new CampaignsFinder();

    /**
     * Null means no rule has fired yet for this purpose, so getContentResourceCollectionName fires
     * first; trigger stores "" rather than null when no collection is known.
     */
    protected String resourceCollectionName = null;
	/**
	 * Built by setCategorization and passed to the executor as a hint on the next firing.
	 */
	protected PznOrderComparator categorizationOrder = null;
	
    protected String displayName;
    protected java.lang.String campaignName;
    /**
     * Holds the mappings found for this spot at request time. Cascading removes the mapping that
     * produced nothing from this list before choosing again.
     */
    protected java.util.List ruleMappingsList;
    protected RuleMapping ruleMapping;
    protected String ruleName;
    protected String ruleUuid;
    private java.lang.String contentSpotName;
    protected String contentSpotUuid;
    
    public String getCampaignName() {
    	return this.campaignName;
    }
    
    protected void setCampaignName(String campaignName) {
    	this.campaignName = campaignName;
    }

    /**
     * Derives ruleName and ruleUuid from the mapping's context id and uuid, so a null mapping
     * raises a NullPointerException here.
     */
    public void setRuleMapping(RuleMapping ruleMapping) {
        this.ruleMapping = ruleMapping;
        this.setRuleName(ruleMapping.getRuleContextId());
        this.setRuleId(ruleMapping.getRuleContextUuid());
    }

    protected RuleMapping getRuleMapping() {
        return ruleMapping;
    }
  
    public String getRuleName() {
    	// Only logs and returns the field; it does not look the rule up, so the result is null
    	// until findRule or a setter has run.
    	if (log.isDebugEnabled())
    		log.debug("getRuleName", "getting rule name for ruleMapping", ruleMapping);
        return ruleName;
    }
    
    public void setRuleName(String ruleName) {
        this.ruleName = ruleName;
    }

    public String getRuleId() {
        return ruleUuid;
    }
    
    public void setRuleId(String ruleUuid) {
        this.ruleUuid = ruleUuid;
    }

    /**
     * Falls back to the runtime class name, which also becomes the last part of the default
     * content spot name.
     */
    public String getDisplayName() {
        if (displayName != null)
            return displayName;
        return getClass().getName();
    }
    
    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    /**
     * Without an explicit name, the spot name is the scope id joined with the display name, so
     * resolving it needs a request context for getScopeId.
     */
    public java.lang.String getContentSpotName() {
        if (contentSpotName == null)
            return PathUtil.combinePaths(getScopeId(), getDisplayName());

        return contentSpotName;
    }

    public void setContentSpotName(java.lang.String contentSpotName) {
        this.contentSpotName = contentSpotName;
    }

	/**
	 * Sets displayName, not the separate name field.
	 */
	public void setName(String name) {
		displayName = name;
	}

    public String getContentSpotId() {
        return contentSpotUuid;
    }

    public void setContentSpotId(String contentSpotUuid) {
        this.contentSpotUuid = contentSpotUuid;
    }

    /**
     * Both timestamp patterns are used only by getFormattedDateString, which chooses between them
     * by the os.name system property.
     */
    private static final String TIMESTAMP_PATTERN_352 = "yyyy-MM-dd HH:mm:ss";
    private static final String TIMESTAMP_PATTERN_OS400_352 = "yyyy-MM-dd-HH.mm.ss";
    private static final String CONTENT_SPOT_GIF_NAME = "placeholder.gif";

    private static final String ACTIVATE_SPOT_IFRAME_ID = "wcp_activateSpotIFrame";

    /**
     * Request-attribute key for a Hashtable that maps a rule name to its resource collection name.
     */
    private static final String RESOURCE_COLLECTION_NAMES_KEY = "com.ibm.wcp.resourceCollectionNames";
    
    /**
     * Session key of the cached ScopedCampaignList used by getCampaigns.
     */
    private static final String CAMPAIGN_LIST_KEY = "com.ibm.wcp.campaignList";
    /**
     * Session key of a HashSet of campaign names that selectRule prefers when several mappings
     * compete.
     */
    private static final String ACTIVE_CAMPAIGN_LIST_KEY = "com.ibm.wcp.activeCampaignList";
    /**
     * Session key of the Double in [0,1) that getTriggerNumber creates once per session, so the
     * weighted choice stays the same across requests.
     */
    private static final String TRIGGER_NUMBER_KEY = "com.ibm.wcp.triggerNumber";

    /**
     * Dropping the trigger number means the next weighted selection rolls a new random value, and
     * dropping the campaign list forces a reload. The active-campaign set is left in place.
     */
    public static void resetContext(RequestContext context) {
        context.removeSessionAttribute(TRIGGER_NUMBER_KEY);
        // clear the cached campaign list
        context.removeSessionAttribute(CAMPAIGN_LIST_KEY);
    }

    /**
     * Cuts at the last dot only: "a.b.jsp" becomes "a.b", and a string without a dot comes back
     * unchanged.
     */
    private static String trimExtension(String s) {
        if (s != null) {
            int i = s.lastIndexOf('.');
            if (i != -1)
                s = s.substring(0, i);
        }

        return s;
    }

    /**
     * Null gives null. A string of four characters or fewer gives "" even if it has a dot,
     * "page.jsp" gives ".jsp", and "abcde" gives "" because it has no dot.
     */
    private static String getExtension(String s) {
        String r = null;
        if (s != null) {
            r = "";
            if (s.length() > 4) {
                int i = s.lastIndexOf(".");
                // no extension when no "." exists
                if (i < 0)
                    return r;
                r = s.substring(i, s.length());
            }
        }

        return r;
    }
    

    /**
     * Null means the rule has not fired. The lazy getters call trigger only in that state, so
     * after one firing, even an empty or failed one, they reuse this array.
     */
    protected Object[] content = null;
    protected String name = null;
    /**
     * Used only by dateUsed, and only when it is longer than 8 characters.
     */
    protected String asOfDate = null;
    protected String startIndex = null;
    protected boolean showErrors = false;
    protected boolean audit = false;
    protected String limit;
    protected RequestContext requestContext;
    /**
     * Set only by setRequest(HttpServletRequest). It enables the servlet-context scope lookup and
     * is required for feedback logging.
     */
    protected HttpServletRequest req = null;

	/**
	 * Looked up once per class load. It stays null when the lookup fails, and trigger then skips
	 * feedback logging.
	 */
	private static IFeedbackService FEEDBACK_SERVICE;
    
    static {
    	
    	try {
    		FEEDBACK_SERVICE = (IFeedbackService) ServiceManager.getInstance().getService(IFeedbackService.class,null);
    	} catch (Exception e) {
    		if (log.isDebugEnabled())
    			log.debug("init", "Feedback service is unavailable.  In order to use feedback, pznanalytics.jar must be on your classpath.", e);
    	}
    }
    
    /**
     * Every instance starts with the class-wide default exit; setRuleExit can replace it per
     * instance.
     */
    public RuleTrigger() {
    	ruleExit = defaultRuleExit;
    }
    
    RuleTrigger(String name) {
    	this();
        setDisplayName(name);
    }

    /**
     * Gives the date written to the audit log: asOfDate when it is longer than 8 characters,
     * otherwise the request date, or the current time when the request has no date, formatted as
     * "yyyy-MM-dd-HH.mm".
     */
    protected String dateUsed() {
        if (asOfDate != null && asOfDate.length() > 8) {
            return asOfDate;
        }

        java.util.Date date = requestContext.getRequestDate();
        if (date == null)
            date = new java.util.Date(System.currentTimeMillis());

        return new SimpleDateFormat("yyyy-MM-dd-HH.mm").format(date);
    }



    public boolean getAudit() {
        return audit;
    }

	/**
	 * @return Returns the resourceCollectionName.
	 * @throws Throwable 
	 */
	public String getContentResourceCollectionName() throws Throwable {
		// If trigger finds no rule name or id, it never sets the field, so it stays null and every
		// later call fires again.
		if (resourceCollectionName == null)
			trigger();
		return resourceCollectionName;
	}
	
	/**
	 * @param resourceCollectionName The resourceCollectionName to set.
	 */
	public void setContentResourceCollectionName(String resourceCollectionName) {
		this.resourceCollectionName = resourceCollectionName;
	}
	
	/**
	 * @param property The name of the property on which to categorize.
	 * @param grouped  Not used.
	 * @param ascending true for ascending order - false for descending order
	 */
	public void setCategorization(String property, boolean grouped, boolean ascending) {
		// Replaces any earlier order with a single condition on the property. Content already
		// fetched is not re-sorted until the next firing.
		categorizationOrder = new PznOrderComparator();
		categorizationOrder.addCondition(property, ascending ? "ascending" : "descending");
	}

    /**
     * Any failure inside trigger comes out as a bare ArrayIndexOutOfBoundsException with no cause
     * attached. An element that is not a String makes the cast throw ClassCastException.
     */
    public String getClassification(int i) throws java.lang.ArrayIndexOutOfBoundsException {
    	if (log.isEntryExitEnabled())
    		log.entering(RuleTrigger.class.getName(), "getClassification");
        try {
        	if (content == null)
        		trigger();
        } catch (Throwable t) {
            throw new java.lang.ArrayIndexOutOfBoundsException();
        }

        if (content == null)
            throw new java.lang.ArrayIndexOutOfBoundsException();
    	if (log.isEntryExitEnabled())
    		log.exiting(RuleTrigger.class.getName(), "getClassification", content[i]);
		
        // An index outside the content array throws ArrayIndexOutOfBoundsException.
        return (String) content[i];
    }

    /**
     * Trigger failures are printed and swallowed. The result is null unless the content is
     * non-empty and its first element is a String; each later element is cast as well.
     */
    public String[] getClassifications() {
    	if (log.isEntryExitEnabled())
    		log.entering(RuleTrigger.class.getName(), "getClassifications");
    	String[] s = null;
    	
        try {
        	if (content == null)
        		trigger();
        } catch (Throwable t) {
        	t.printStackTrace();
        }
        
    	if (content != null && content.getClass().isArray() &&
    			content.length > 0 &&
    			content[0] instanceof String) {
    		s = new String[content.length];
    		for (int i=0; i<content.length; ++i)
                s[i] = (String) content[i];
    	}
		if (log.isEntryExitEnabled())
			log.exiting(RuleTrigger.class.getName(), "getClassifications", s);
		
		return s;
	}

    /**
     * Unlike getClassification, exceptions from trigger reach the caller. An index past the end or
     * a non-String element gives "" instead of throwing.
     */
    public String getProfile(int i) throws Throwable {
    	String ret = "";
    	if (log.isEntryExitEnabled())
    		log.entering(RuleTrigger.class.getName(), "getProfile");

    	if (content == null)
    		trigger();

        if (content == null)
            throw new java.lang.ArrayIndexOutOfBoundsException();
        
        if (content.length > i &&
        	content[i] instanceof String)
        	ret = (String) content[i];
    	if (log.isEntryExitEnabled())
    		log.exiting(RuleTrigger.class.getName(), "getProfile", ret);
		
        return ret;
    }

    /**
     * Follows the same rules as getClassifications, except that trigger failures propagate.
     */
    public String[] getProfiles() throws Throwable {
    	if (log.isEntryExitEnabled())
    		log.entering(RuleTrigger.class.getName(), "getProfiles");
    	String[] s = null;
    	
    	if (content == null)
    		trigger();

    	if (content != null && content.getClass().isArray() &&
    			content.length > 0 &&
    			content[0] instanceof String) {
    		s = new String[content.length];
    		for (int i=0; i<content.length; ++i)
                s[i] = (String) content[i];
    	}
		if (log.isEntryExitEnabled())
			log.exiting(RuleTrigger.class.getName(), "getProfiles", s);
		
		return s;
	}

    /**
     * Returns the live array, not a copy, and null when firing failed before content was set.
     */
    public Object[] getContent() {
    	if (log.isEntryExitEnabled())
    		log.entering(RuleTrigger.class.getName(), "getContent");
        try {
        	if (content == null)
        		trigger();
        } catch (Throwable t) {
        	t.printStackTrace();
        }
    	if (log.isEntryExitEnabled())
    		log.exiting(RuleTrigger.class.getName(), "getContent", content);

        return content;
    }

    /**
     * Returns null when there is no content; an index out of range still throws
     * ArrayIndexOutOfBoundsException.
     */
    public Object getContent(int i) {
    	if (log.isEntryExitEnabled())
    		log.entering(RuleTrigger.class.getName(), "getContent");
    	Object ret = null;
    	
        try {
        	if (content == null)
        		trigger();
        } catch (Throwable t) {
        	t.printStackTrace();
        }
        
        if (content != null)
            ret = content[i];
    	if (log.isEntryExitEnabled())
    		log.exiting(RuleTrigger.class.getName(), "getContent", ret);

        return ret;
    }

    /**
     * Fires at most once and lets any exception from trigger through.
     */
    public Object[] getRuleResults() throws Throwable {
    	if (log.isEntryExitEnabled())
    		log.entering(RuleTrigger.class.getName(), "getRuleResults");
    	
        if (content == null)
        	trigger();

        if (log.isEntryExitEnabled())
            log.exiting(RuleTrigger.class.getName(), "getRuleResults", content);            

        return content;
    }

    public Object getRuleResults(int i) throws Throwable {
    	if (log.isEntryExitEnabled())
    		log.entering(RuleTrigger.class.getName(), "getRuleResults");
    	
        // Called for its lazy-firing side effect; the array is then read from the field.
        getRuleResults();
        if (log.isEntryExitEnabled()) {
        	if (content != null)
                log.exiting(RuleTrigger.class.getName(), "getRuleResults", content[i]);            
        	else
                log.exiting(RuleTrigger.class.getName(), "getRuleResults");            
        }
        // Null content here raises a NullPointerException rather than an index error.
        return content[i];
    }

    private String getFormattedDateString(Date date) {
        String format = TIMESTAMP_PATTERN_352;
        // Reads os.name on every call; the OS/400 pattern uses dashes and dots in the time part
        // instead of spaces and colons.
        boolean is400 = System.getProperty("os.name").equals("OS/400");
        if (is400)
            format = TIMESTAMP_PATTERN_OS400_352;

        SimpleDateFormat formatter = new SimpleDateFormat(format);
        return formatter.format(date);
    }

    public String getPreviewAnchorTag() throws Throwable {
        return getPreviewAnchorTag(null);
    }

    /**
     * The response is ignored and the result is always empty in this class.
     */
    public String getPreviewAnchorTag(HttpServletResponse resp) throws Throwable {
        return "";
    }

	/**
	 * Works in three stages. First it keeps only the mappings whose campaign appears earliest in
	 * the campaigns array. Outside preview mode it then narrows these to campaigns already
	 * recorded in the session set. Finally it picks one by weighted split. Any exception,
	 * including an empty mapping list failing on get(0), is printed rather than thrown.
	 */
	protected RuleMapping selectRule(Campaign [] campaigns, List ruleMappings) {
		if (log.isEntryExitEnabled())
			log.entering(RuleTrigger.class.getName(), "selectRule", new Object [] {campaigns != null ? Arrays.asList(campaigns) : null, ruleMappings});
		RuleMapping ret = null;
		
            try {
                int curNumMappings = 0;
                int totalSplit = 0;
                List ruleSplits = new ArrayList();
                List usableMappings = new ArrayList();

                // Seeds the lowest index from the first mapping. A mapping whose campaign is
                // absent from the array gets campaigns.length, so it sorts after every known
                // campaign.
                int lowestCampaignSeq = getCampaignIndex(campaigns, ((RuleMapping) ruleMappings.get(0)).getCampaignName());

                for (Iterator i = ruleMappings.iterator(); i.hasNext();) {
                    ret = (RuleMapping) i.next();

                    int campaignSeq = getCampaignIndex(campaigns, ret.getCampaignName());

                    // Finding a campaign earlier in the array discards everything collected so
                    // far, so only mappings of the best-ranked campaign survive.
                    if (campaignSeq < lowestCampaignSeq) {
                        lowestCampaignSeq = campaignSeq;
                        // get rid of mappings associated with campaigns of
                        // higher sequence.
                        ruleSplits.clear();
                        usableMappings.clear();
                        curNumMappings = 0;
                        totalSplit = 0;
                    }

                    // Example: campaigns [A,B] and mappings for B, A and A. The B mapping gives
                    // index 1, the first A resets the lists to index 0, and both A mappings are
                    // kept with their splits summed.
                    if (campaignSeq == lowestCampaignSeq) {
                        usableMappings.add(curNumMappings, ret);
                        int split = ret.getMappingSplit();
                        ruleSplits.add(curNumMappings, new Integer(split));
                        
                        totalSplit += split;
                        curNumMappings++;
                    }
                }

                // Preview mode skips the session preference so that preview choices do not depend
                // on earlier visits.
                if (usableMappings.size() > 0 && !requestContext.isPreviewMode()) {
	                /**
	                 * loop thru each entry in "selection" to see if they have
	                 * been selected before If mappings have already been
	                 * selected then apply these first
	                 */
                    HashSet seenBefore = (HashSet) requestContext.getSessionAttribute(ACTIVE_CAMPAIGN_LIST_KEY);
                    // This method only reads the set; a missing one is created empty and stored so
                    // that later requests in the session share the same object.
                    if (seenBefore == null) {
                        seenBefore = new HashSet();
                        requestContext.setSessionAttribute(ACTIVE_CAMPAIGN_LIST_KEY, seenBefore);
                    }

                    ArrayList selectedMappings = new ArrayList();
                    ArrayList selectedSplits = new ArrayList();
                    int selectedTotalSplit = 0;

                    if (log.isDebugEnabled())
                        log.debug("selectRule", "Spot " + getContentSpotName() + " searching list size " + seenBefore.size() + " for previously run campaigns");

                    // Keeps the splits in the same order as the mappings, because the weighted
                    // pick below walks both lists by the same index.
                    for (int i = 0; i < usableMappings.size(); i++) {
                        if (seenBefore.contains(((RuleMapping) usableMappings.get(i)).getCampaignName())) {
                            selectedMappings.add(usableMappings.get(i));
                            selectedSplits.add(ruleSplits.get(i));
                            selectedTotalSplit += ((Integer) ruleSplits.get(i)).intValue();
                            if (log.isDebugEnabled())
                                log.debug("selectRule", "Using previously run campaign", ((RuleMapping) usableMappings.get(i)).getCampaignName());
                        }
                    }

                    // The preference applies only when at least one usable mapping matches;
                    // otherwise all of them keep competing. The chosen ones compete by their own
                    // splits.
                    if (selectedMappings.size() > 0) {
                        usableMappings = selectedMappings;
                        ruleSplits = selectedSplits;
                        totalSplit = selectedTotalSplit;
                    }
                }

                // A single usable mapping is taken directly; several mappings go through the split
                // walk, and with none the result stays as assigned in the first loop.
                if (usableMappings.size() > 1) {
                    if (log.isDebugEnabled()) {
                        log.debug("selectRule", "Competing Rule mappings size=" + usableMappings.size());
                        log.debug("selectRule", "Competing Rule mappings List", usableMappings);
                    }

                    // mappings still competing after sequence resolution
                    int selectedRuleIndex = 0;
                    // When all splits add up to zero, the first usable mapping wins.
                    if (totalSplit != 0) {
                        // The threshold is floor(r * total) with r in [0,1). Example: splits 30
                        // and 70 with r = 0.45 give a threshold of 45. The running total of 30 is
                        // not above 45, so the index moves to 1, and 100 is above 45, so mapping 1
                        // is chosen. With r = 0.2 the threshold is 20 and mapping 0 wins at 30.
                        int ruleThreshold = getTriggerNumber(totalSplit);

                        int runningTotal = 0;
                        selectedRuleIndex = 0;
                        while (selectedRuleIndex < ruleSplits.size()) {
                            runningTotal += ((Integer) ruleSplits.get(selectedRuleIndex)).intValue();
                            if (runningTotal > ruleThreshold)
                                break;
                            if (selectedRuleIndex < ruleSplits.size())
                                selectedRuleIndex++;
                        }
                    }

                    // Because the threshold is below the non-negative total, the walk stops on a
                    // valid index before passing the end of the list.
                    ret = (RuleMapping) usableMappings.get(selectedRuleIndex);
                } else if (usableMappings.size() > 0) {
                    ret = (RuleMapping) usableMappings.get(0);
                }

            } catch (Throwable e) {
                e.printStackTrace();
            }
		
    	if (log.isEntryExitEnabled())
    		log.exiting(RuleTrigger.class.getName(), "selectRule", ret);
		return ret;
	}

    /**
     * Runs the lookup only while ruleName is null. It fills ruleMapping, ruleName, ruleUuid and
     * campaignName, and it stores ruleMappingsList for later cascading.
     */
    protected void findRule() {
    	if (log.isEntryExitEnabled())
    		log.entering(RuleTrigger.class.getName(), "findRule");

        if (ruleName == null) {
            if (log.isDebugEnabled())
                log.debug("findRule", "creating rule access info");

            // If ruleName has been set by the setRuleName method, we do
            // not need to search for a name in the campaign repository.
            java.util.Date date = this.requestContext.getRequestDate();
            
            // With no active campaigns the mapping lookup is skipped, so the rule fields stay null
            // and trigger fires nothing.
            Campaign [] campaigns = getCampaigns();
            
            if (campaigns != null && campaigns.length > 0) {
	            try {
	            	if (log.isDebugEnabled())
	            		log.debug("findRule", "found campaigns=" + campaigns.length);

                    // Looks the spot up by both id and name, within the scope, at the request
                    // date.
                    ruleMappingsList = CAMPAIGNS_FINDER.findRuleMappingsBySpotAndTime(getContentSpotId(), getContentSpotName(), getScopeId(), date, requestContext);
                    if (ruleMappingsList != null && ruleMappingsList.size() > 0) {
    	            	if (log.isDebugEnabled())
    	            		log.debug("findRule", "found rulemappings=" + ruleMappingsList.size());
                        
    	            	RuleMapping mapping = selectRule(campaigns, ruleMappingsList);
                        this.setRuleMapping(mapping);
                    	if (mapping != null) {
                    		// The campaign name is copied from the matched Campaign object, and
                    		// only when the mapping's campaign is among the active ones.
                    		Campaign campaign = getCampaign(campaigns, mapping.getCampaignName());
                    		if (campaign != null) {
                                this.setCampaignName(campaign.getCampaignName());
                    		}
                    	}
                    }
	            } catch (RuntimeException e) {
	                    e.printStackTrace();
	            }
            }
        }
    	if (log.isEntryExitEnabled())
    		log.exiting(RuleTrigger.class.getName(), "findRule", ruleName);
    }
    
    public void setRuleExit(RuleExit ruleExit) {
        this.ruleExit = ruleExit;
    }
    
    public boolean getShowError() {
        return showErrors;
    }

    /**
     * Reuses the session cache only outside preview, and only when the cache belongs to the
     * current scope and holds a non-null array. Otherwise it reloads and overwrites the cache, so
     * preview always queries fresh.
     */
    protected Campaign[] getCampaigns() {
        Campaign campaigns[] = null;
        
        ScopedCampaignList campaignList = (ScopedCampaignList) requestContext.getSessionAttribute(CAMPAIGN_LIST_KEY);
        if (requestContext.isPreviewMode()
                        || campaignList==null
                        || (!campaignList.getScopeId().equals(getScopeId()))
                        || (campaignList.getCampaigns()==null)) {
            try {
                Date date = requestContext.getRequestDate();
                // On a RuntimeException the cache is not updated and null is returned, which makes
                // findRule skip selection.
                campaigns = CAMPAIGNS_FINDER.findActiveCampaignsByStateAndTime(getScopeId(), date, requestContext);

                campaignList = new ScopedCampaignList(getScopeId(), campaigns);
                requestContext.setSessionAttribute(CAMPAIGN_LIST_KEY, campaignList);
            } catch (RuntimeException e) {
                e.printStackTrace();
            }
        } else {
            campaigns = campaignList.getCampaigns();
        }
        
        return campaigns;
    }

    /**
     * Looks the scope id up in this order: the session attribute, then the servlet context when a
     * servlet request is set or the ScopeManager otherwise, and finally "". The empty string is
     * cached like any other value, so the lookup is not retried.
     */
    protected String getScopeId() {
        // cache the scope Id
        if (scopeId == null) {
            scopeId = (String) requestContext.getSessionAttribute("wcp.scopeId");
            if (log.isDebugEnabled())
            	log.debug("getScopeId", "scopeId from session", new Object[] {scopeId});

            if (scopeId == null || scopeId.length() == 0) {
                if (req != null) {
                    javax.servlet.ServletContext servletContext = req.getSession().getServletContext();
                    scopeId = (String) servletContext.getAttribute("wcp.scopeId");
                	if (log.isDebugEnabled())
                		log.debug("getScopeId", "scopeId from application", new Object[] {scopeId});
                } else {
	                scopeId = ScopeManager.getApplicationScope(requestContext);
	            	if (log.isDebugEnabled())
	            		log.debug("getScopeId", "scopeId from ScopeManager", new Object[] {scopeId});
                }

                if (scopeId == null || scopeId.length() == 0) {
                    // when scopeId not found in the session then use default one
                    scopeId = "";
                	if (log.isDebugEnabled())
                		log.debug("getScopeId", "using default scope id", new Object[] {scopeId});
                }
            }
        }

        return scopeId;
    }

    /**
     * A not-found result from getCampaignIndex equals campaigns.length, which fails the bounds
     * check and yields null.
     */
    protected Campaign getCampaign(Campaign campaigns[], String name) {
		Campaign ret = null;
		
        int index = getCampaignIndex(campaigns, name);

        if (index >= 0 && index < campaigns.length) {
            ret = campaigns[index];
        }

		return ret;
    }

    /**
     * Returns the first matching position, or campaigns.length when no name matches. For example,
     * three campaigns with no match give 3. Callers rely on that value as a lowest-priority rank.
     */
    protected int getCampaignIndex(Campaign campaigns[], String name) {
    	if (log.isEntryExitEnabled())
    		log.entering(RuleTrigger.class.getName(), "getCampaignIndex", new Object[] {campaigns, name});
        int i = 0;

        for (i = 0; i < campaigns.length; i++) {
            if (campaigns[i].getCampaignName().equals(name)) {
            	if (log.isDebugEnabled())
            		log.debug("getCampaignIndex", "found campaign");
                break;
            }
        }

    	if (log.isEntryExitEnabled())
    		log.exiting(RuleTrigger.class.getName(), "getCampaignIndex", new Integer(i));
        return i;
    }

    /**
     * Scales the session's stored random number by the total and truncates it. For example, 0.37
     * with a total of 250 gives 92.5, which becomes 92. A fresh number is drawn only when the
     * session holds none.
     */
    private int getTriggerNumber(int total) {
    	if (log.isEntryExitEnabled())
    		log.entering(RuleTrigger.class.getName(), "getTriggerNumber");
    	
        int trigger = 0;
        Double scopeNumber = (Double) requestContext.getSessionAttribute(TRIGGER_NUMBER_KEY);
        if (scopeNumber == null) {
            Random rand = new Random();
            double d = rand.nextDouble();
            scopeNumber = new Double(d);
            requestContext.setSessionAttribute(TRIGGER_NUMBER_KEY, scopeNumber);
        }

        trigger = new Double(scopeNumber.doubleValue() * total).intValue();
    	if (log.isEntryExitEnabled())
    		log.exiting(RuleTrigger.class.getName(), "getTriggerNumber", new Double(scopeNumber.doubleValue() * total));
        return trigger;
    }
    
	/**
	 * A request with no user name is logged as "anonymous" in the audit entry.
	 */
	protected String idOfUser() {
		String user = requestContext.getRequestUsername();
		if (user == null) {
			user = "anonymous";
		}
		return user;
	}

    public boolean isClassifiedAs(String value) throws Throwable {
		return isProfiledAs(value);
    }

    /**
     * Fires if needed. Returns false when content is empty or its first element is not a String,
     * and a null value never matches because String.equals(null) is false.
     */
    public boolean isProfiledAs(String value) throws Throwable {
    	
    	boolean ret = false;
    	
        if (content == null)
        	trigger();
        
        if (content != null && content.getClass().isArray() &&
        		content.length > 0 &&
    			content[0] instanceof String) {
        	// Scans the whole array without stopping at the first match; the result is the same
        	// either way.
        	for (int i=0; i<content.length; ++i)
                if (((String) content[i]).equals(value))
                	ret = true;
    	}
    	
    	return ret;
    }
    
    public boolean isProfiledAsAll(String[] values) throws Throwable {
    	
    	// Starts at true so that a null or empty values array passes without checking content.
    	boolean profiledForAll = true;
    	
        if (content == null)
        	trigger();
        
        // Null or empty values yield true; other values and an empty result yield false. A null
        // entry in values never matches, so it makes the answer false.
        if (content != null && content.getClass().isArray() &&
        		content.length > 0 &&
    			content[0] instanceof String &&
    			values != null && values.length > 0) {
        	// every value has to be among the profiles
        	for (int j=0; j<values.length; ++j) {
        		boolean found = false;
        		for (int i=0; i<content.length; ++i)
	                if (values[j] != null && values[j].equals(content[i]))
	                	found = true;
        		// Returns early on the first value that is missing. For example, values {"a","b"}
        		// against content {"a"} stop at "b" with false.
        		if (!found)
        			return false;
        	}
    	} else if (values != null && values.length > 0) {
    		profiledForAll = false;
    	}
    	
    	return profiledForAll;
    }

    /**
     * Fires if needed and returns true on the first content element equal to any value. Empty
     * content, non-String content or null or empty values all give false.
     */
    public boolean isProfiledAsAny(String[] values) throws Throwable {
    	
    	boolean hasProfileAsAny = false;
    	
        if (content == null)
        	trigger();
        
        if (content != null && content.getClass().isArray() &&
        		content.length > 0 &&
    			content[0] instanceof String &&
    			values != null && values.length > 0) {
        	
        	for (int i=0; i<content.length; ++i)
        		for (int j=0; j<values.length; ++j)
	                if (((String) content[i]).equals(values[j]))
	                	return true;
    	}
    	
    	return hasProfileAsAny;
    }

    

    public void setAsOfDate(String string) {
        asOfDate = string;
    }

    public void setAudit(boolean b) {
        audit = b;
    }

    /**
     * Ignores null and ignores a context equal to the current one, so a null lookup result never
     * clears an existing context.
     */
    public void setContext(RequestContext context) {
    	if (context != null && !context.equals(this.requestContext))
    		this.requestContext = context;
    }

    public RequestContext getContext() {
        return this.requestContext;
    }

    public void setLimit(String string) {
        limit = string;
    }

    public void setRequest(PznRequestObjectInterface request) {

        if (log.isDebugEnabled())
            log.debug("setRequest", "setting request based on PznRequestObjectInterface");

        // Routed through setContext, so a null context from the lookup leaves the previous one in
        // place.
        setContext(PersonalizationContext.getRequestContext(request, this));
    }

    public void setRequest(PznPortletRequestObjectInterface portletRequestObject) {
        if (log.isDebugEnabled())
            log.debug("setRequest", "setting request based on PznPortletRequestObjectInterface");

        // create a request context based on the portletRequestObject & set it
        setContext(PersonalizationContext.getRequestContext(portletRequestObject, this));
    }

    /**
     * Unlike the other overloads, this one assigns the context directly, even when the result is
     * null, and it also keeps the servlet request for scope lookup and feedback.
     */
    public void setRequest(HttpServletRequest request) {
        if (log.isDebugEnabled())
            log.debug("setRequest", "setting request based on HttpServletRequest");

        this.req = request;

        // create a new request context based on the request
        this.requestContext = PersonalizationContext.getRequestContext(request, this);

    }
    
    /**
     * A servlet request goes to the servlet overload so that req is also set; any other object
     * only replaces the context.
     */
    public void setRequest(Object requestObject) {
        if (log.isDebugEnabled())
            log.debug("setRequest", "setting request using object", requestObject);

        if (requestObject instanceof HttpServletRequest)
            setRequest((HttpServletRequest)requestObject);
        else
            this.requestContext = PersonalizationContext.getRequestContext(requestObject, this);

    }


    public void setShowError(boolean b) {
        showErrors = b;
    }

    public void setStartIndex(String string) {
        startIndex = string;
    }

    /**
     * The three paging getters report what the executor wrote back on the last regular firing;
     * they do not fire on their own.
     */
    public int getFirstPageRetrieved() {
    	return _pageRetrieved;
    }

    public int getCachedItems() {
    	return _retrievedItems;
    }

    public boolean getAllItemsCached() {
    	return _allItemsRetrieved;
    }
    
    /**
     * -1 triggers a count-only firing. Each regular firing resets the value to -1, so a later call
     * fires again. If no rule name or id is available, the value stays -1 and -1 is returned.
     */
    public int getMaxAvailableItems() throws Throwable {
    	if (_maxAvailableItems == -1)
    		trigger(true);
    	return _maxAvailableItems;
    }
    
    public void trigger() throws Throwable {
    	trigger(false);
    }

    /**
     * The flag selects a count-only firing: the executor is asked for the number of available
     * items and the current content is kept.
     */
    private void trigger(boolean returnMaxAvailableItems) throws Throwable {
		if (log.isEntryExitEnabled())
			log.entering(RuleTrigger.class.getName(), "trigger");
		PznHttpRequestObjectInterface httpRequestObject;
		HttpServletRequest request = null;
		
		if (requestContext == null) {
            throw new PersonalizationException("RequestContext not found on ContentSpot");
		}
		PznRequestObjectInterface pznRequestObjInterface = requestContext.getPznRequestObjectInterface();

	    // For HTTP requests the servlet request is registered with the request data manager; the
	    // later clearRequest calls, guarded by request being non-null, undo this.
	    if (pznRequestObjInterface instanceof PznHttpRequestObjectInterface){
	    	httpRequestObject = (PznHttpRequestObjectInterface) pznRequestObjInterface;
	    	request = httpRequestObject.getServletRequest();        	
	        PznRequestDataManager.getInstance().initRequest(request);  
	    }  
        

		// These locals shadow the fields and are read again after the exit has run.
		String ruleName = getRuleName();
		String ruleId = getRuleId();
        
        // A name, an id or a mapping set from outside bypasses the campaign lookup entirely.
        if (ruleName == null && ruleId == null && getRuleMapping() == null) {
            // no rule set, so look up the rule from the active campaigns
            findRule();			
        }
                    	
        // The exit runs after the lookup, so it can change the chosen rule; that is why the name
        // and id are read again below.
        if (ruleExit != null) {
            this.ruleExit.aboutToExecuteRule(this, requestContext);
        }

		// the ruleName could have changed from the above, so we need to
		// get the new name in order for things to work later on.
		ruleName = getRuleName();
		ruleId = getRuleId();

        // The audit entry is written before firing, so it records the rule name even if that name
        // turns out to be empty.
        if (audit) {
            PznRuntimeLogger.writeAuditLog(ruleName, idOfUser(), dateUsed());
        }
        	
        try {
        	// A new executor is made for each firing; cascading re-enters trigger and gets its
        	// own.
        	AbstractRuleExecutor executor = new RuleExecutorRuntime();

        	// only fire when a rule name or rule id is available
        	if ((ruleName != null && ruleName.trim().length() > 0) || (ruleId != null && ruleId.trim().length() > 0)) {
	        	// The same map carries inputs to the executor and brings back outputs such as
	        	// counts and paging data, which are read from it after fire returns.
	        	Map hints = new HashMap();
	        	hints.put("ibmpersonalization:scopeId", getScopeId());
	        	hints.put("ibmpersonalization:ruleExecutor", executor);
	        	hints.put("ibmpersonalization:categorizationOrder", categorizationOrder);
	        	if (returnMaxAvailableItems)
	        		hints.put("ibmpersonalization:maxAvailableItems", Boolean.TRUE);
                
	        	if (additionalQuery != null) {
	        		hints.put("ibmpersonalization:addtionalQueryParams",
	        				additionalQuery);
	        	}
                
                Object o = executor.fire(requestContext, hints, ruleId, ruleName);
	        	
	    		// The paging state is cleared before the hints are read, so values from an earlier
	    		// firing cannot leak into this one.
	    		_maxAvailableItems = -1;
	    		_retrievedItems = 0;
	    		_pageRetrieved = -1;
	    		_allItemsRetrieved = false;

	    		// In this mode the executor puts the count (a Number) under this key.
	    		if (returnMaxAvailableItems)
	                _maxAvailableItems = ((Number)hints.get("ibmpersonalization:maxAvailableItems")).intValue();
	        	else {
	        		// Each output key is read only when present, and a missing one keeps the reset
	        		// value; values of another type than expected would fail the casts.
	        		if (hints.containsKey("ibmpersonalization:cachedItems"))
			    		_retrievedItems = ((Integer)hints.get("ibmpersonalization:cachedItems")).intValue();
			    	if (hints.containsKey("ibmpersonalization:firstPageRetrieved"))
			    		_pageRetrieved = ((Integer)hints.get("ibmpersonalization:firstPageRetrieved")).intValue();
			    	if (hints.containsKey("ibmpersonalization:allItemsCached"))
			    		_allItemsRetrieved = ((Boolean)hints.get("ibmpersonalization:allItemsCached")).booleanValue();
	        	}
	    		
		    	// The count-only firing leaves the content as it is.
		    	if (!returnMaxAvailableItems) {
		    		// The fired result replaces content, and the exit, when set, may then
		    		// substitute a filtered array.
		    		content = (Object[])o;
		    		if (ruleExit != null) {
		    			this.content = ruleExit.getFilteredResults(this, requestContext, this.content);
		    		}
		    	}
		        	
	                // The collection name comes from the request-scoped map filled by
	                // addContentResourceCollectionName. Storing "" when none is known keeps the
	                // getter from firing again.
	                String thisResourceCollectionName = getContentResourceCollectionName(ruleName, requestContext);
	                if (thisResourceCollectionName == null)
	                    thisResourceCollectionName = "";
	                this.setContentResourceCollectionName(thisResourceCollectionName);
                    	
	                try {
	                    // Feedback is logged only for content rules on a real servlet request
	                    // outside preview, and only when the feedback service is present and asks
	                    // for rule data.
	                    if (executor.isContentRule()
	                            && req != null
	                            && !requestContext.isPreviewMode()
			    			&& this.FEEDBACK_SERVICE != null && this.FEEDBACK_SERVICE.queryRuleInterest()) {
						FEEDBACK_SERVICE.logRuleInfo(req, this.getRuleName(), this.getCampaignName(), this.getContentResourceCollectionName(), this.content);
	                    }
	                } catch (ServiceException e) {
	                    if (log.isDebugEnabled()) {
	                        log.debug("trigger", "Could not log rule information", e);
	                        if (request!=null)
	                        	PznRequestDataManager.getInstance().clearRequest();
	                        throw e;
	                    }
	                }
        	}
                        	
                // Cascading: when the fired rule returned nothing (in a count-only firing, a count
                // of 0) and another mapping remains, the current mapping is removed and a new one
                // is selected and fired the same way. Each pass
                // shortens ruleMappingsList by one, and the size check runs before the removal, so
                // the recursion ends when at most one mapping is left.
                if ((ruleName == null || ruleName.trim().length() == 0 || executor.isContentRule()) && 
	        		this.isUsingCascadingCampaigns() && 
	        		(returnMaxAvailableItems ? _maxAvailableItems == 0 : this.content==null || this.content.length == 0) && 
	        		this.ruleMappingsList != null && 
	        		this.ruleMappingsList.size() > 1) {
                    // remove this rule mapping and get a new one
                    Campaign[] campaigns = this.getCampaigns();
                    // Dropping the mapping that produced nothing keeps selectRule from choosing it
                    // again.
                    this.ruleMappingsList.remove(this.getRuleMapping());
                    RuleMapping ruleMapping = this.selectRule(campaigns, this.ruleMappingsList);
                    setRuleMapping(ruleMapping);
                                    
		    if (ruleMapping != null) {
                Campaign campaign = this.getCampaign(campaigns, ruleMapping.getCampaignName());
		    
                if (campaign != null) {
                    this.setCampaignName(campaign.getCampaignName());
 		    
                    if (log.isDebugEnabled())
                        log.debug("trigger", "Cascading: ruleTrigger="+this);
                } else {
                        log.error(RuleTrigger.class.getName(), "trigger", "Campaign not found"+this, null);		    		    
                }
		    
                // recursive call with the next rule mapping
                this.trigger(returnMaxAvailableItems);
		    } else if (log.isDebugEnabled()){
			log.debug("trigger", "Cascading: skip cascading, null RuleMapping: ruleTrigger="+this);
		    }
		}       	
        } catch (java.lang.Exception ex) {
            	// An empty array marks the trigger as fired, so the lazy getters do not fire again
            	// after a failure.
            	if (this.content==null) {
                this.content = new Object [0];
            	}
			PznRuntimeLogger.handleException(ex, "ruleTrigger",getContext());
			
    		String exceptionString = "RuleTrigger(" + ruleName + ")" + ex.getMessage();
                
                // With showErrors set, any exception is wrapped in an IllegalStateException with
                // the cause attached. Otherwise runtime exceptions are rethrown as they are, and
                // checked exceptions stop here, leaving content as it is.
                if (showErrors) {
                	IllegalStateException wrapper = new IllegalStateException(exceptionString);
                	wrapper.initCause(ex);
                	if (request!=null)
                		PznRequestDataManager.getInstance().clearRequest();
                	throw wrapper;
                } else {
                	if (RuntimeException.class.isAssignableFrom(ex.getClass())) {
                    	if (request!=null)
                    		PznRequestDataManager.getInstance().clearRequest();
                    	throw (RuntimeException)ex;
                    }
                }
        }
        // Reached on normal completion and after swallowed exceptions; the early throws above
        // clear the request themselves.
        if (request!=null)
        	PznRequestDataManager.getInstance().clearRequest();  

		if (log.isEntryExitEnabled())
			log.exiting(RuleTrigger.class.getName(), "trigger");
        
    }
    
    /**
     * Returns null when the request has no map, when ruleName is null, or when the rule has no
     * entry. The null check is needed because Hashtable rejects null keys.
     */
    public static String getContentResourceCollectionName(String ruleName, RequestContext requestContext) {
		String collectionName = null;
        Hashtable ruleToCollectionMap = (Hashtable)requestContext.getRequestAttribute(RESOURCE_COLLECTION_NAMES_KEY);
        if (ruleToCollectionMap!=null && ruleName != null) {
        	collectionName = (String) ruleToCollectionMap.get(ruleName);
        }
        return collectionName;
    }
    
    /**
     * A null or empty collection name is ignored. The map is created once per request and shared
     * by all triggers in that request, and a later put for the same rule overwrites the earlier
     * name.
     */
    public static void addContentResourceCollectionName(String name, String ruleName, RequestContext requestContext) {
        if (name != null && name.length() > 0) {
            Hashtable ruleToCollectionMap = (Hashtable)requestContext.getRequestAttribute(RESOURCE_COLLECTION_NAMES_KEY);
            if (ruleToCollectionMap == null) {
                ruleToCollectionMap = new Hashtable();
                requestContext.setRequestAttribute(RESOURCE_COLLECTION_NAMES_KEY, ruleToCollectionMap);
            }
        	
            if (log.isDebugEnabled())
            	log.debug("addContentResourceCollectionName", "adding rule to collection mapping", new Object[]{ruleName, name});
        	
            // Hashtable rejects null keys, so ruleName must be non-null whenever name is
            // non-empty.
            ruleToCollectionMap.put(ruleName, name);
        }
    }

    /**
     * Returns whether or not this rule trigger should execute more than once up the a maximum of campaigns if the
     * rule trigger does not return any results during runtime.
     */
	public boolean isUsingCascadingCampaigns() {
		// trigger checks this flag before cascading to the next rule mapping.
		return useCascadingCampaigns;
	}

	/**
	 * Specifies whether or not this rule trigger should execute more than once up the a maximum of campaigns if the
     * rule trigger does not return any results during runtime.
	 * @param useCascadingCampaigns
	 */
	public void setUseCascadingCampaigns(boolean useCascadingCampaigns) {
		this.useCascadingCampaigns = useCascadingCampaigns;
	}
	
	/**
	 * Returns Ids of the resource of the specified collection
	 * @param name resource collection name
	 * @return string array of Ids
	 * @throws Exception
	 */
	public String[] getIds(String name) throws Exception{
			// Runs a new SelectQuery against the collection's resource domain and collects each
			// resource id in enumeration order. An unknown collection name throws
			// IllegalArgumentException from resourceCollection.
			Enumeration resources = resourceCollection(name).getResourceDomain(requestContext).findResourcesByQuery(new SelectQuery(),getContext());
			ArrayList ids = new ArrayList();
			Resource resource = null;
			while (resources.hasMoreElements()) {
				resource = (Resource) resources.nextElement(); 
				ids.add(resource.getId());
			}
			return (String[])ids.toArray(new String[ids.size()]);
	}
	
	/**
	 * Returns a resource from the specified collection by the specified resource Id.
	 * @param id Resource Id
	 * @param collectionName the resource collection name
	 */
	public Resource getResource(String id, String collectionName){
		// The collection is resolved through the current context, and the lookup by id uses the
		// same requestContext field.
		return resourceCollection(collectionName).getResourceDomain(getContext()).findById(id, requestContext);
	}

	/**
	 * Returns the named resource collection; an unknown name is reported to the caller.
	 */
	private ResourceCollection resourceCollection(String name) {
		// The registry lookup uses the trigger's current context, so that context must be set
		// before this is called.
		ResourceCollection collection = ResourceCollectionRegistry.getResourceCollection(name, getContext());
		if (collection == null) {
			throw new IllegalArgumentException("ResourceCollection not found for " + name);
		}
		return collection;
	}
}
