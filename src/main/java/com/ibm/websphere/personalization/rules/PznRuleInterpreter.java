package com.ibm.websphere.personalization.rules;

import com.ibm.websphere.personalization.PersonalizationException;
import com.ibm.websphere.personalization.RequestContext;

import java.io.Serializable;
import java.util.Map;

/**
 * An interpreter of one rule. The executor creates it by the class name the rule names, hands it
 * the rule's name and definition once through {@link #init}, and fires it for each request. An
 * initialised interpreter may be cached and fired again, so it is Serializable.
 */
public interface PznRuleInterpreter extends Serializable {

  /**
   * Prepares the interpreter for the given rule.
   * @param ruleName the name of the rule.
   * @param ruleDefinition the rule's definition (the rule XML).
   * @throws PersonalizationException if the definition cannot be read.
   */
  public void init(String ruleName, String ruleDefinition) throws PersonalizationException;

  /**
   * Runs the rule.
   * @param requestContext the current request context.
   * @param values the map the rule reads its operands and hints from, and writes its results to.
   * @return the rule's results: resources, profile names or other values.
   * @throws PersonalizationException if the rule fails and the exception handling rethrows.
   */
  public Object fire(RequestContext requestContext, Map values) throws PersonalizationException;
}
