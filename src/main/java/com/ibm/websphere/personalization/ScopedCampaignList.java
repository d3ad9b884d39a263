package com.ibm.websphere.personalization;

import com.ibm.websphere.personalization.campaigns.Campaign;

import java.io.Serializable;

/**
 * The active campaigns found for one scope, kept in the session so that later content spots of
 * the same scope reuse them until the scope changes or the context is reset.
 */
public class ScopedCampaignList implements Serializable {

	private final String scopeId;
	private final Campaign[] campaigns;

	/**
	 * @param scopeId the scope the campaigns were found for
	 * @param campaigns the campaigns, in the order they rank; may be null when none were found
	 */
	public ScopedCampaignList(String scopeId, Campaign[] campaigns) {
		this.scopeId = scopeId;
		this.campaigns = campaigns;
	}

	public String getScopeId() {
		return scopeId;
	}

	public Campaign[] getCampaigns() {
		return campaigns;
	}
}
