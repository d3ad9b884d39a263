/*
 * A serializable value object for a campaign: name, priority, split, start and stop dates, and a
 * state string, with setters for everything except the name. Identity rests only on the name, so
 * equals and hashCode ignore the dates, priority, split and state.
 */
package com.ibm.websphere.personalization.campaigns;

import java.io.Serializable;
import java.util.Date;

public class CampaignImpl implements Campaign, Serializable {
	private static final String COPYRIGHT =
		"Licensed Materials - Property of Example Corp, 5724-E76 and 5724-E77, "
			+ "(C) Copyright Example Corp. 2001, 2004 - All Rights reserved. "
			+ "US Government Users Restricted Rights - Use, duplication or disclosure "
			+ "restricted by GSA ADP Schedule Contract with Example Corp.";

	/**
	 * There is no setter for the name, so the hash code stays the same once the object is built.
	 */
	private String campaignName = null;
	private int priority;
	private int campaignSplit;
	private Date campaignStart;
	private Date campaignStop;
	/**
	 * Neither constructor sets the state, so it stays null until setCampaignState is called, and
	 * toString prints it as "state=null".
	 */
	private String state;
	

	public CampaignImpl(String campaignName, int priority, int campaignSplit,
			Date campaignStart, Date campaignStop) {
		this.campaignName = campaignName;
		this.priority = priority;
		this.campaignSplit = campaignSplit;
		this.campaignStart = campaignStart;
		this.campaignStop = campaignStop;
	}

	/**
	 * Priority and split stay 0 and both dates null here, so isValid returns false until both
	 * dates are set.
	 */
	public CampaignImpl(String campaignName) {
		this.campaignName = campaignName;
	}

	/**
	 * @return campaignName
	 */
	public String getCampaignName() {
		return campaignName;
	}

	/**
	 * @return priority
	 */
	public int getPriority() {
		return priority;
	}

	/**
	 * @param priority
	 */
	public void setPriority(int priority) {
		this.priority = priority;
	}

	/**
	 * @return campaignSplit
	 */
	public int getCampaignSplit() {
		return campaignSplit;
	}

	/**
	 * @param campaignSplit
	 */
	public void setCampaignSplit(int campaignSplit) {
		this.campaignSplit = campaignSplit;
	}

	/**
	 * @return campaignStart
	 */
	public Date getCampaignStart() {
		return campaignStart;
	}

	/**
	 * @param campaignStart
	 */
	public void setCampaignStart(Date campaignStart) {
		this.campaignStart = campaignStart;
	}

	/**
	 * @return campaignStop
	 */
	public Date getCampaignStop() {
		return campaignStop;
	}

	/**
	 * @param campaignStop
	 */
	public void setCampaignStop(Date campaignStop) {
		this.campaignStop = campaignStop;
	}

	/**
	 * @return whether the campaign has a name and start and stop dates
	 */
	public boolean isValid() {
		// A name of "" fails the length check, just as a null name does.
		return (campaignName != null && campaignName.length() > 0
				&& campaignStart != null && campaignStop != null);
	}

	public boolean equals(Object obj) {

		boolean result = false;

		// Only CampaignImpl instances can match, so another Campaign implementation with the same
		// name is not equal.
		if (obj instanceof CampaignImpl) {
			CampaignImpl that = (CampaignImpl) obj;
			// The == test covers the case where both names are null; when only this name is null,
			// the result is false.
			result = (campaignName == that.getCampaignName())
					|| (campaignName != null && campaignName
							.equals(that.getCampaignName()));
		}

		return result;
	}

	/**
	 * @return hashcode
	 */
	public int hashCode() {
		// A null name hashes to 0, which matches equals treating two null names as equal.
		return campaignName == null ? 0 : campaignName.hashCode();
	}

	public String toString() {
		StringBuffer buffer = new StringBuffer("CampaignValue:  ");

		buffer.append("campaignName=" + campaignName);
		buffer.append(", priority=" + priority);
		buffer.append(", split=" + campaignSplit);
		buffer.append(", start=" + campaignStart);
		buffer.append(", stop=" + campaignStop);

		buffer.append(", state=" + state);

		return buffer.toString();
	}

	public String getCampaignState() {
		return state;
	}

	/**
	 * @param state
	 */
	public void setCampaignState(String state) {
		this.state = state;

	}

}
