/*
 * Holds a compiled form of a profiler rule: an ordered list of statement groups, each tied to a
 * profile, plus an optional fallback profile. The container is filled through addStatementGroup
 * and setOtherwise; DomRuleElementContainer hands a new one to the interpreter to fill.
 * getProfiles then evaluates every group in insertion order, adds the profile of each group that
 * matches to the caller's list, and adds the fallback only when that list is still empty.
 */
package com.ibm.websphere.personalization.rules;

import com.ibm.websphere.personalization.PersonalizationException;
import com.ibm.websphere.personalization.RequestContext;
import com.ibm.websphere.personalization.log.LogFactory;
import com.ibm.websphere.personalization.log.Logger;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Map;

public class CompiledRuleElementContainer implements RuleElementContainer, Serializable {

  private static final String COPYRIGHT = "Licensed Materials - Property of Example, " +
                            "5724-E76 and 5724-E77, (C) Copyright Example Corp. 2001, 2004 - All Rights reserved. " +
                            "US Government Users Restricted Rights - Use, duplication or disclosure restricted " +
                            "by GSA ADP Schedule Contract with Example Corp.";

  private static final Logger log =
          com.ibm.websphere.personalization.log.LogFactory.getLog(CompiledRuleElementContainer.class);

  /**
   * Null means the rule has no fallback profile.
   */
  String otherwise = null;
    
  ArrayList profilerStatements = new ArrayList();
  
  
  public void setOtherwise(String otherwise)
  {
    this.otherwise = otherwise;
  }
  
  public void addStatementGroup(ProfilerStatementGroup psg)
  {
    profilerStatements.add(psg);
  }
  
  
	public void getProfiles(Map contextMap, ArrayList profiles, Map predefinedProfileSettings, RequestContext requestContext, PznXMLInterpreter interpreter) throws PersonalizationException
	{
		if ( log.isEntryExitEnabled() )
      log.entering(CompiledRuleElementContainer.class.getName(), "getProfiles");
    
		// The loop does not stop at the first match, so several profiles can be added by one call.
		for (int i=0; i<profilerStatements.size(); i++)
		{
			ProfilerStatementGroup group = (ProfilerStatementGroup)profilerStatements.get(i);
			if (group.evaluateProfilerStatements(contextMap, predefinedProfileSettings, requestContext, interpreter))
			{
        profiles.add(group.getProfile());
			}
		}
        
		// The emptiness check applies to the whole list passed in, so if the caller passes a list
		// that already holds profiles, the fallback is not added even when no group matched.
		if ( profiles.isEmpty() && (otherwise != null) )
		{
			profiles.add(otherwise);
		}

    if ( log.isEntryExitEnabled() )
      log.exiting(CompiledRuleElementContainer.class.getName(), "getProfiles", profiles);
      
	}
  
  
}
