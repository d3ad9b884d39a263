package com.ibm.websphere.personalization.campaigns;

import com.ibm.websphere.personalization.PersonalizationException;
import com.ibm.websphere.personalization.RequestContext;
import com.ibm.websphere.personalization.campaigns.web.RuleMapping;
import com.ibm.websphere.personalization.log.LogFactory;
import com.ibm.websphere.personalization.log.Logger;
import com.ibm.websphere.personalization.resources.cache.CacheManager;
import com.ibm.websphere.personalization.resources.cache.FindByIdCacheIdGenerator;
import com.ibm.websphere.personalization.service.ServiceException;
import com.ibm.websphere.personalization.service.ServiceManager;
import com.ibm.websphere.personalization.service.repository.IRepositoryService;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Random;

/**
 * Looks up campaigns and rule mappings through the repository service, with optional caching that
 * is bypassed in preview mode.
 */
public class CampaignsFinder {

	private static final String COPYRIGHT = "Licensed Materials - Property of Example Corp, 5724-E76 and 5724-E77, "
			+ "(C) Copyright Example Corp. 2001, 2004 - All Rights reserved. "
			+ "US Government Users Restricted Rights - Use, duplication or disclosure "
			+ "restricted by GSA ADP Schedule Contract with Example Corp.";

	private static final Logger log = com.ibm.websphere.personalization.log.LogFactory
			.getLog(com.ibm.websphere.personalization.campaigns.CampaignsFinder.class);

	/**
	 * One shared generator for all threads; java.util.Random is thread-safe.
	 */
	private static Random randomGenerator = new Random();
	
	/**
	 * The cache flags are read once when the class loads, so later configuration changes are not
	 * seen.
	 */
	protected final static boolean CAMPAIGNS_CACHE_ENABLED = CacheManager.isCacheEnabled("ibmpznnt:campaign");

	protected final static boolean RULE_MAPPING_CACHE_ENABLED = CacheManager.isCacheEnabled("ibmpznnt:ruleMappings");


	/**
	 * Find the campaigns for the state that are active at the given date
	 *
	 * @param state
	 * @param campaignWindowStart
	 * @param context
	 *
	 * @return the active campaigns, randomized within each priority level
	 *
	 */
	public Campaign[] findActiveCampaignsByStateAndTime(String state,
			Date campaignWindowStart, RequestContext context) {
		if (log.isEntryExitEnabled())
			log.entering(com.ibm.websphere.personalization.campaigns.CampaignsFinder.class.getName(),
					"findActiveCampaignsByStateAndTime", new Object[] { state,
							campaignWindowStart, context });

		Campaign[] campaigns = null;
		
		String cacheKey = FindByIdCacheIdGenerator.getId("ibmpznnt:campaign", state);

		// Preview requests neither read nor write the cache, so preview results never reach live
		// requests.
		if(CAMPAIGNS_CACHE_ENABLED && ! context.isPreviewMode()) {
			// campaigns are cached by state only, so they need to be filtered
			// by campaign window after retrieval from cache
			campaigns = (Campaign[])CacheManager.get(CacheManager.CAMPAIGN_CACHE_NAME, cacheKey);
			if(campaigns != null) {
				if(log.isDebugEnabled()) log.debug("findActiveCampaignsByStateAndTime", "campaigns cache hit");
				campaigns = filterCampaigns(campaigns, campaignWindowStart);
			} else {
				if(log.isDebugEnabled()) log.debug("findActiveCampaignsByStateAndTime", "campaigns cache miss");
			}
		}
		if(campaigns == null) {
			try {
				IRepositoryService repositoryService = 
				(IRepositoryService) ServiceManager.getInstance().getService(IRepositoryService.class, context);
				// the campaign window is not passed to the repository; filtering is done here
				campaigns = repositoryService.findCampaigns(state, null, null, context); 
				if(CAMPAIGNS_CACHE_ENABLED && ! context.isPreviewMode() && campaigns != null) {
					int cachePriority = CacheManager.getCachePriority("ibmpznnt:campaign");
					int timeout = CacheManager.getCacheTimeout("ibmpznnt:campaign");
					CacheManager.put(CacheManager.CAMPAIGN_CACHE_NAME, cacheKey,
							campaigns, cachePriority, timeout);
				}
				// Filtering happens after the put, so the cache keeps the unfiltered array.
				campaigns = filterCampaigns(campaigns, campaignWindowStart); 
			} catch(ServiceException e) {
				log.error(com.ibm.websphere.personalization.campaigns.CampaignsFinder.class.getName(),
					"findActiveCampaignsByStateAndTime", "error getting repository service",e);					
			} catch(PersonalizationException e) {
				log.error(com.ibm.websphere.personalization.campaigns.CampaignsFinder.class.getName(),
					"findActiveCampaignsByStateAndTime", "error getting campaigns from repository",e);
			}
		}
		if(campaigns != null) {
			// filterCampaigns always returns a new array, so the in-place sort inside
			// randomizeEqualCampaigns never reorders the cached array.
			campaigns = randomizeEqualCampaigns(Arrays.asList(campaigns));
		}
		if (log.isEntryExitEnabled())
			log.exiting(com.ibm.websphere.personalization.campaigns.CampaignsFinder.class.getName(),
					"findActiveCampaignsByStateAndTime", campaigns);
		return campaigns;
	}

	/**
	 * Find the rule mappings for the spot that are active at the given date
	 *
	 * @param spot
	 * @param spotName
	 * @param state
	 * @param ruleMappingWindowStart
	 * @param context
	 * @return collection of RuleMapping
	 */
	public List findRuleMappingsBySpotAndTime(
		String spot,
		String spotName,
		String state,	
		Date ruleMappingWindowStart, 
		RequestContext context) {

		if (log.isEntryExitEnabled())
			log.entering(
				com.ibm.websphere.personalization.campaigns.CampaignsFinder.class.getName(),
				"findRuleMappingsBySpotAndTime",
				new Object[] { spot, state, ruleMappingWindowStart, context });

		RuleMapping[] ruleMappings = null;
		
		
		// The spot argument only appears in logging; lookup and key use spotName and state.
		String cacheKey = FindByIdCacheIdGenerator.getId("ibmpznnt:ruleMappings", spotName + state);

		if(RULE_MAPPING_CACHE_ENABLED && ! context.isPreviewMode()) {
			// cached rule mappings are filtered again by their start and stop
			// dates after they are retrieved from the cache
			ruleMappings = (RuleMapping[])CacheManager.get(CacheManager.RULE_MAPPING_CACHE_NAME, cacheKey);
			if(ruleMappings != null) {
				if(log.isDebugEnabled()) log.debug("findRuleMappingsBySpotAndTime","rule mappings cache hit");
				ruleMappings = filterRuleMappings(ruleMappings, ruleMappingWindowStart, context);
			} else {
				if(log.isDebugEnabled()) log.debug("findRuleMappingsBySpotAndTime","rule mappings cache miss");
			}
		}
		if(ruleMappings == null) {
			// select only the rule mappings active between the given date,
			// and the date plus the cached time, and cache them
			// then we will filter again after retrieval from the cache
			try {
 
				// Window rules: without caching, from equals to, a single instant. With caching
				// and a timeout of 300 seconds, to is from plus 300000 ms. A timeout below 1 drops
				// both bounds and fetches every mapping.
				Date from = ruleMappingWindowStart;
				Date to = ruleMappingWindowStart;
				int timeout = -1;
				if(RULE_MAPPING_CACHE_ENABLED && ! context.isPreviewMode()) {
					timeout = CacheManager.getCacheTimeout("ibmpznnt:ruleMappings");
					if(timeout < 1) {
						from = null;
						to = null;
					} else {
						// timeout * 1000 is computed in int before widening, so timeouts above
						// 2147483 seconds wrap around.
						to = new Date(from.getTime() + (timeout * 1000));
					}
				}
				IRepositoryService repositoryService = 
				(IRepositoryService) ServiceManager.getInstance().getService(IRepositoryService.class, context);
				ruleMappings = repositoryService.findRuleMappings(spotName, state, from, to, context); 
				if(RULE_MAPPING_CACHE_ENABLED && ! context.isPreviewMode() && ruleMappings != null) {
					int cachePriority = CacheManager.getCachePriority("ibmpznnt:ruleMappings");
					// The entry only holds mappings active somewhere in [from, to]; the refilter
					// on a hit can narrow that set but never widen it.
					CacheManager.put(CacheManager.RULE_MAPPING_CACHE_NAME, cacheKey,
							ruleMappings, cachePriority, timeout);
				}
				ruleMappings = filterRuleMappings(ruleMappings, ruleMappingWindowStart, context); 
			} catch(ServiceException e) {
				log.error(com.ibm.websphere.personalization.campaigns.CampaignsFinder.class.getName(),
					"findRuleMappingsBySpotAndTime", "error getting repository service",e);					
			} catch(PersonalizationException e) {
				log.error(com.ibm.websphere.personalization.campaigns.CampaignsFinder.class.getName(),
					"findRuleMappingsBySpotAndTime", "error getting rule mappings from repository",e);
			}			
		}
		if (log.isEntryExitEnabled())
			log.exiting(
				com.ibm.websphere.personalization.campaigns.CampaignsFinder.class.getName(),
				"findRuleMappingsBySpotAndTime", ruleMappings);

		// A failed lookup gives an empty list, and a hit gives a fresh list, so callers may modify
		// the result.
		if (ruleMappings == null) {
			return new ArrayList();
		}
		return new ArrayList(Arrays.asList(ruleMappings));
	}

	/**
	 * @param campaigns
	 * @param campaignWindowStart
	 * @return the campaigns active at campaignWindowStart
	 */
	public Campaign[] filterCampaigns(Campaign[] campaigns,  Date campaignWindowStart) {
		// Both comparisons are strict: a campaign starting or stopping exactly at the given date
		// is excluded. Every campaign needs both dates set, since Date.before and after throw on
		// null.
		List filteredByDate = new ArrayList(campaigns.length);
		for(int i=0;i<campaigns.length;i++) {
	 		if(campaignWindowStart.before(campaigns[i].getCampaignStop()) &&
						 campaignWindowStart.after(campaigns[i].getCampaignStart())) {
				filteredByDate.add(campaigns[i]);
			}	
		}
		return (Campaign[])filteredByDate.toArray(new Campaign[filteredByDate.size()]);
	}

	/**
	 * @param ruleMappings
	 * @param ruleMappingsWindowStart
	 * @param context 
	 * @return the default rule mappings and those active at ruleMappingsWindowStart
	 */
	public RuleMapping[] filterRuleMappings(RuleMapping[] ruleMappings,  
				Date ruleMappingsWindowStart, RequestContext context) {
		List filteredByDate = new ArrayList(ruleMappings.length);
		for(int i=0;i<ruleMappings.length;i++) {
			
			// we need to get any rule mapping from the previewArtifact map for the preview
			
			RuleMapping ruleMapping = ruleMappings[i];
			// The preview artifact replaces the stored mapping before the date test, so its own
			// dates and default flag decide inclusion.
			if(context.isPreviewMode()) {
				RuleMapping previewRuleMapping = getPreviewRuleMapping(ruleMapping.getRuleMappingId(), context);
				if(previewRuleMapping != null) {
					ruleMapping = previewRuleMapping;
				}
			}
	 		// Default mappings are kept whatever their dates.
	 		if(ruleMapping.isDefault() || (ruleMappingsWindowStart.before(ruleMapping.getMappingStop()) 
					&& ruleMappingsWindowStart.after(ruleMapping.getMappingStart())) ) { 
				filteredByDate.add(ruleMapping);
			}
		}
		return (RuleMapping[])filteredByDate.toArray(new RuleMapping[filteredByDate.size()]);
	}
	
	/**
	 * @param ruleMappingId
	 * @param context
	 * @return the rule mapping from the preview artifact map, or null
	 */
	protected RuleMapping getPreviewRuleMapping(String ruleMappingId, RequestContext context) {
		RuleMapping ruleMapping = null;
		// The attribute must be a Map keyed by rule mapping id; anything else yields null.
		Object o = context.getRequestAttribute("pzn.previewArtifacts");
		if(o instanceof Map) {
			Object artifact = ((Map)o).get(ruleMappingId);
			if(artifact instanceof RuleMapping) {
				ruleMapping = (RuleMapping)artifact;
				if(log.isDebugEnabled()) log.debug("getPreviewRule", "found artifact from preview artifact map",artifact);
			} else {
				if(log.isDebugEnabled()) log.debug("getPreviewRule", "artifact from preview artifact map is not of expected type",artifact);
			}
		}				
		return ruleMapping;
	}

	/**
	 * Expects campaigns in ascending priority and returns an array of the same length, grouped by
	 * ascending priority. Within a group the order is random, weighted by split. For splits 1 and
	 * 3, the first pick is the first campaign one time in four.
	 */
	public Campaign[] randomizeEqualCampaigns(List campaigns) {
		if (log.isEntryExitEnabled())
			log.entering(
				com.ibm.websphere.personalization.campaigns.CampaignsFinder.class.getName(),
				"randomizeEqualCampaigns", campaigns);
        Campaign[] sortedCampaigns = new Campaign[campaigns.size()];
        //Set up two lists.  List 'splits' holds the split values of the campaigns
        //of like priority in 'equalPriority', at the same positions.
        ArrayList splits = new ArrayList();
        Campaign prevCampaign = null;
        int currSplit = 0;
        ArrayList equalPriority = new ArrayList();
        int equalCounter = 0;
        int sortedCampaignsIdx = 0;
        int levelPriority = -1;
        int x = 0;
        while (x < campaigns.size()) {
	        //Collect the following campaigns with the same priority level in a
	        //separate List, and the values of their splits in the parallel List.
	        currSplit = 0;
	        equalCounter = 0;
	        levelPriority = -1;
	        switchPriority: 
	        while(x < campaigns.size()) {
		        Campaign campaign = (Campaign) campaigns.get(x);
		        try {
					if(levelPriority == -1) levelPriority = campaign.getPriority();
			        if(levelPriority == campaign.getPriority()) {
				        //add the campaign to the List 'equalPriority'
				        equalPriority.add(equalCounter, campaign);
				        //add the split value to the List 'splits'
				        int split = campaign.getCampaignSplit();
				        splits.add(equalCounter, new Integer(split));
				        
				        x++;
				        equalCounter++;
				        currSplit += split;
			        } else if(levelPriority > campaign.getPriority()) {  
			        	//not sorted by priority: sort the list and start over
			        	return randomizeEqualCampaigns(sortCampaigns(campaigns));
			        } else {
			        	//next priority level
			        	break switchPriority;
			        }
		        } catch (Exception error) {
			        	// A campaign that throws is skipped but the array keeps its full length,
			        	// so each skip leaves a null slot at the end.
			        	x++;
		        }
	        }
	        //randomize the campaign sequence within a priority level using the split values
	        //to weight the randomization.
	        try {
		        while (equalPriority.size() > 1) {
			        int selectThis = 0;
			        // When all splits in the level are 0, campaigns keep their list order.
			        if(currSplit != 0) {
					    // r lies in [0, currSplit); for a total of 4, r is 0 to 3.
					    int r = getRandomNumber(currSplit);
					    //runningSplit is the running sum of the splits
					    //up to the selected campaign
					    int runningSplit = 0;
					    selectThis = 0;
					    while(selectThis < splits.size()) {
							runningSplit += ((Integer)splits.get(selectThis)).intValue();
							if(runningSplit > r) break;
							if(selectThis < splits.size()) selectThis++;
					    }
			        }
					prevCampaign = (Campaign) equalPriority.remove(selectThis);
					splits.remove(selectThis);
			        sortedCampaigns[sortedCampaignsIdx] = prevCampaign;
			        currSplit -= prevCampaign.getCampaignSplit();
			        sortedCampaignsIdx++;
		        }
		        //If we only have one left, just add it to the sort
		        if (equalPriority.size() == 1) {
			        sortedCampaigns[sortedCampaignsIdx] = (Campaign) equalPriority.remove(0);
			        sortedCampaignsIdx++;
		        }
	        } catch (Exception error) {
	        	// Skipping the leftovers by count keeps their slots null.
	        	sortedCampaignsIdx = sortedCampaignsIdx + equalPriority.size();
	        }
	    }
		if (log.isEntryExitEnabled())
			log.exiting(
				com.ibm.websphere.personalization.campaigns.CampaignsFinder.class.getName(),
				"randomizeEqualCampaigns", sortedCampaigns);
	    return sortedCampaigns;
	}

	private static int getRandomNumber(int max) {
		// nextDouble is in [0, 1) and intValue truncates, so the result runs from 0 to max - 1;
		// max 0 gives 0.
		return new Double(max * randomGenerator.nextDouble()).intValue();
	}

	/**
	 * Sorts the campaigns in place by ascending priority.
	 */
	private List sortCampaigns(List campaigns) {
		if (log.isEntryExitEnabled())
			log.entering(com.ibm.websphere.personalization.campaigns.CampaignsFinder.class
				.getName(), "sortCampaigns", campaigns);

		// Bubble sort swaps only on strictly greater priority, so equal priorities keep their
		// relative order. The list must support set.
		for (int x = 0; x < campaigns.size() - 1; x++) {
			for (int y = 0; y < campaigns.size() - 1 - x; y++) {
				Campaign pre = (Campaign) campaigns.get(y);
				Campaign next = (Campaign) campaigns.get(y + 1);
				if (pre.getPriority() > next.getPriority()) {
					campaigns.set(y, next);
					campaigns.set(y + 1, pre);
				}
			}
		}
		if (log.isEntryExitEnabled())
			log.exiting(com.ibm.websphere.personalization.campaigns.CampaignsFinder.class
				.getName(), "sortCampaigns", campaigns);
		return campaigns;
	}
}
