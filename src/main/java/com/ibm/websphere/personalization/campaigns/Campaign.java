package com.ibm.websphere.personalization.campaigns;

import java.io.Serializable;
import java.util.Date;

/**
 * Read-only view of one campaign, as the repository service returns it. Campaigns are cached and
 * kept in the session, so every implementation must keep its state serializable.
 */
public interface Campaign extends Serializable {

	public String getCampaignName();

	/**
	 * @return the priority; a lower number ranks first
	 */
	public int getPriority();

	/**
	 * @return the weight of this campaign among campaigns of equal priority
	 */
	public int getCampaignSplit();

	public Date getCampaignStart();

	public Date getCampaignStop();
}
