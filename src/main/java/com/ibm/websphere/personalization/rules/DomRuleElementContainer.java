/*
 * Evaluates a profiler rule from its DOM element on every call, and records the result in a fresh
 * CompiledRuleElementContainer while doing so. When compilation is enabled, that container is
 * installed on the interpreter through setRuleElementContainer. The interpreter passed in must be
 * a PznXMLProfilerInterpreter, or the casts throw a ClassCastException.
 */
package com.ibm.websphere.personalization.rules;

import com.ibm.websphere.personalization.PersonalizationException;
import com.ibm.websphere.personalization.RequestContext;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Map;

import org.w3c.dom.Element;

public class DomRuleElementContainer implements RuleElementContainer, Serializable {

  private static final String COPYRIGHT = "Licensed Materials - Property of Example, " +
                            "5724-E76 and 5724-E77, (C) Copyright Example Corp. 2001, 2004 - All Rights reserved. " +
                            "US Government Users Restricted Rights - Use, duplication or disclosure restricted " +
                            "by GSA ADP Schedule Contract with Example Corp.";

  CompiledRuleElementContainer compiledElement;
  Element ruleElement;
  /**
   * Compilation is on unless setEnableCompiled(false) is called before getProfiles.
   */
  boolean enableCompiled = true;
  
  public DomRuleElementContainer(Element ruleElement)
  {
    this.ruleElement = ruleElement;
  }

  public void setEnableCompiled (boolean enable)
  {
    enableCompiled = enable;
  }
  
  private Element getRuleElement()
  {
    return ruleElement;
  }
  
	public void getProfiles(Map contextMap, ArrayList profiles, 
                          Map predefinedProfileSettings, RequestContext requestContext, 
                          PznXMLInterpreter interpreter) throws PersonalizationException
	{
    // A new container is created on every call, so compiled statements from an earlier evaluation
    // never pile up in the one installed on the interpreter.
    compiledElement = new CompiledRuleElementContainer();
    
    ((PznXMLProfilerInterpreter)interpreter).evaluateProfilerXML(getRuleElement(), contextMap, profiles, predefinedProfileSettings, requestContext, compiledElement);
    
    if ( enableCompiled )
      ((PznXMLProfilerInterpreter)interpreter).setRuleElementContainer(compiledElement);
  }
  
}
