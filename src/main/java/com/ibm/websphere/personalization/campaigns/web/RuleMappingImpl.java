/*
 * Mutable, serializable holder for one rule mapping. It is built by one of three constructors and
 * then adjusted through setters. Identity rests on ruleMappingId alone: equals and hashCode read
 * only that field, so two mappings with different spots or dates but the same id count as equal.
 * isValid tells whether the fields needed for use are filled in and whether the stop date has not
 * yet passed.
 */
package com.ibm.websphere.personalization.campaigns.web;

import java.io.Serializable;
import java.util.Date;

public class RuleMappingImpl implements RuleMapping, Serializable {
	private static final String COPYRIGHT = 
			"Licensed Materials - Property of IBM, 5724-E76 and 5724-E77, (C) Copyright IBM Corp. 2001, 2004 - All Rights reserved. " + 
			"US Government Users Restricted Rights - Use, duplication or disclosure restricted by " + 
			"GSA ADP Schedule Contract with IBM Corp.";

	// Rule Mapping
	private String ruleMappingId;
	private String campaignName;
	private String spotName;
	private String ruleContextId;
	private String ruleContextUuid;
	private int mappingSplit;
	private Date mappingStart;
	private Date mappingStop;
	private boolean isDefault;
	
	
	/**
	 * Delegates to the eight-argument constructor, which leaves ruleContextUuid null, and then
	 * sets the UUID.
	 */
	public RuleMappingImpl(String ruleMappingId, String campaignName, String spotName, String ruleContextId, String ruleContextUuid, int mappingSplit, Date mappingStart, Date mappingStop, boolean isDefault) {
		this(ruleMappingId, campaignName, spotName, ruleContextId, mappingSplit, mappingStart, mappingStop, isDefault);
		this.ruleContextUuid = ruleContextUuid;
	}
	
	public RuleMappingImpl(String ruleMappingId, String campaignName, String spotName, String ruleContextId, int mappingSplit, Date mappingStart, Date mappingStop, boolean isDefault) {
		this.ruleMappingId = ruleMappingId;
		this.campaignName = campaignName;
		this.spotName = spotName;
		this.ruleContextId = ruleContextId;
		this.mappingSplit = mappingSplit;
		this.mappingStart = mappingStart;
		this.mappingStop = mappingStop;
		this.isDefault = isDefault;
	}

	/**
	 * Leaves every other field null, zero or false, so isValid returns false until a rule context,
	 * spot, start and stop have been set.
	 */
	public RuleMappingImpl(String ruleMappingId) {
		this.ruleMappingId = ruleMappingId;
	}
	
	public String getRuleMappingId() {
		return this.ruleMappingId;
	}

	public String getCampaignName() {
		return this.campaignName;
	}

	public String getSpotName() {
		return this.spotName;
	}

	public void setSpotName(String spotName) {
		this.spotName=spotName;
	}
	
	public String getRuleContextId() {
		return this.ruleContextId;
	}

	public void setRuleContextId(String ruleContextId) {	
		this.ruleContextId = ruleContextId;
	}
	
	public String getRuleContextUuid() {
		return this.ruleContextUuid;
	}

	public void setRuleContextUuid(String ruleContextUuid) {	
		this.ruleContextUuid = ruleContextUuid;
	}
	
	public int getMappingSplit() {
		return this.mappingSplit;
	}

	public void setMappingSplit(int split) {	
		this.mappingSplit = split;
	}

	public Date getMappingStart() {
		return this.mappingStart;
	}

	public void setMappingStart(Date start) {
		this.mappingStart = start;
	}

	public Date getMappingStop() {
		return this.mappingStop;
	}

	public void setMappingStop(Date stop) {
		this.mappingStop = stop;
	}
	
	/**
	 * True only when ruleContextId and spotName are non-null and non-empty, both dates are
	 * non-null, and the current time is not after the stop. Because after is strict, a stop equal
	 * to now still passes. The start is only checked for null and is never compared with now, so a
	 * mapping whose start lies in the future still counts as valid.
	 */
	public boolean isValid() {
		return (ruleContextId != null && ruleContextId.length() > 0 &&
		   	    spotName != null && spotName.length() > 0 &&
		   	    mappingStart != null &&
		   	    mappingStop != null && ! (new Date()).after(mappingStop));
	}
    
    public boolean equals(Object obj) {
    	boolean ret = false;
    	if (obj instanceof RuleMappingImpl) {
    		RuleMappingImpl that = (RuleMappingImpl)obj;
    		
    		// The == test covers two null ids, which are treated as equal. Otherwise String.equals
    		// compares the ids, and a null id on this side only matches a null id on the other
    		// side. Other fields such as spot and dates are ignored.
    		ret = (this.ruleMappingId == that.getRuleMappingId()) || 
    			  (this.ruleMappingId != null && this.ruleMappingId.equals(that.getRuleMappingId()));
    	}
    	
    	return ret;
    }
    
    public int hashCode() {
    	// Derived from ruleMappingId alone, matching equals, so the id should not be changed
    	// through setRuleMappingId while the object sits in a hash-based collection.
    	return this.ruleMappingId.hashCode();
    }
    
    public String toString() {
	    // The text omits ruleContextUuid and the default flag.
	    StringBuffer strBuf = new StringBuffer("RuleMappingValue:  ");
        
        strBuf.append("ruleMappingId=" + ruleMappingId);
	    strBuf.append(", campaignName=" + campaignName);
	    strBuf.append(", spotName=" + spotName);
	    strBuf.append(", ruleContextId=" + ruleContextId);
	    strBuf.append(", split=" + mappingSplit);
	    strBuf.append(", start=" + mappingStart);
	    strBuf.append(", stop=" + mappingStop);
    	return strBuf.toString();
	}

	public void setCampaignName(String campaignName) {
	    this.campaignName = campaignName;
	}

	public void setRuleMappingId(String ruleMappingId) {
	    this.ruleMappingId = ruleMappingId;
	}

	public boolean isDefault() {
		return this.isDefault;
	}

	public void setDefault(boolean isDefault) {
		this.isDefault = isDefault;
	}
}
