/*
 * Read-only, serializable view of one rule mapping: its id, campaign, spot, rule context id and
 * UUID, start and stop dates, split value and a default flag. RuleMappingImpl implements it and
 * adds setters and a validity check.
 */
package com.ibm.websphere.personalization.campaigns.web;

import java.io.Serializable;
import java.util.Date;

public interface RuleMapping extends Serializable {

	public final static String COPYRIGHT = 
			"Licensed Materials - Property of IBM, 5724-E76 and 5724-E77, (C) Copyright IBM Corp. 2001, 2004 - All Rights reserved. " + 
			"US Government Users Restricted Rights - Use, duplication or disclosure restricted by " + 
			"GSA ADP Schedule Contract with IBM Corp.";

	public String getRuleMappingId();

	public String getCampaignName();

	public String getRuleContextId();

	public String getRuleContextUuid();

	public String getSpotName();

	public Date getMappingStart();

	public Date getMappingStop();

	public int getMappingSplit();
	
	public boolean isDefault();
}
