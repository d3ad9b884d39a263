package com.ibm.websphere.personalization.rules;

import com.ibm.websphere.personalization.PersonalizationException;
import com.ibm.websphere.personalization.RequestContext;

import java.util.Map;

/**
 * Evaluation ignores the rule XML and returns whatever the configured ICustomAction produces.
 */
public class CustomActionInterpreter extends PznXMLInterpreter {

  private static final String COPYRIGHT = "Licensed Materials - Property of Example, " +
                            "5724-E76 and 5724-E77, (C) Copyright Example Corp. 2001, 2004 - All Rights reserved. " +
                            "US Government Users Restricted Rights - Use, duplication or disclosure restricted " +
                            "by GSA ADP Schedule Contract with Example Corp.";

	private static final String copyright = "Licensed Materials - Property of Example\n\n" + "5724-B88\n\n" +
															 "\u00a9 Copyright Example Corp.  2001, 2002";
															
	/** Custom action to be invoked when evaluating the rule.
   *
   */
	public ICustomAction customAction;

  public CustomActionInterpreter () { }

  /**
   *
   * Invokes the custom action and returns its result.
   * @param requestContext RequestContext
   * @param contextMap not used
   * @param overridesMap not used
   * @return Object[] result of the custom action
   * @throws PersonalizationException
   */
  public Object[] evaluateXML (RequestContext requestContext, Map contextMap, Map overridesMap)
																				 throws PersonalizationException
  {
    // customAction is null until init has created it.
    return customAction.runRule();

  }

  public void init(String ruleName, String ruleDefinition) throws PersonalizationException
  {
    // Call base init, then instantiate the configured custom action class
    super.init(ruleName, ruleDefinition);
    try
    {
      // The class name comes from customImpl as set by super.init. The class needs a no-argument
      // constructor and must implement ICustomAction. Any failure while loading or initializing it
      // goes to handleException.
      customAction = (ICustomAction) Class.forName(this.customImpl).newInstance();
      customAction.initializeRuleParameters();
    }
    catch (Exception e)
    {
      super.handleException(e, "CustomActionInterpreter", null);
    }
  }

}
