package com.ibm.websphere.personalization.service.repository;

import com.ibm.websphere.personalization.PersonalizationException;
import com.ibm.websphere.personalization.RequestContext;
import com.ibm.websphere.personalization.campaigns.Campaign;
import com.ibm.websphere.personalization.campaigns.web.RuleMapping;
import com.ibm.websphere.personalization.rules.Rule;

import java.util.Date;

/**
 * The store of campaigns, rule mappings and rules. The implementation is the one the settings
 * name for this interface; it is obtained through ServiceManager.
 */
public interface IRepositoryService {

	/**
	 * @param scope the scope (state) whose campaigns are wanted
	 * @param from start of the window, or null for no lower bound
	 * @param to end of the window, or null for no upper bound
	 * @param context the current request context
	 * @return the campaigns of the scope that are active somewhere in the window
	 */
	public Campaign[] findCampaigns(String scope, Date from, Date to, RequestContext context)
		throws PersonalizationException;

	/**
	 * @param spotName the content spot whose mappings are wanted
	 * @param scope the scope (state) of the mappings
	 * @param from start of the window, or null for no lower bound
	 * @param to end of the window, or null for no upper bound
	 * @param context the current request context
	 * @return the default mappings of the spot and the dated ones active somewhere in the window
	 */
	public RuleMapping[] findRuleMappings(String spotName, String scope, Date from, Date to,
			RequestContext context) throws PersonalizationException;

	/**
	 * @param ruleUuid the rule's unique id, or null to look it up by path
	 * @param rulePath the rule's path or name
	 * @param context the current request context
	 * @return the rule, or null when it is unknown
	 */
	public Rule findRule(String ruleUuid, String rulePath, RequestContext context)
		throws PersonalizationException;
}
