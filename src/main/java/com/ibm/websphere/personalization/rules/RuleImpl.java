/*
 * Immutable Rule holding a rule's name, implementor class name and definition text exactly as
 * given to the constructor.
 */
package com.ibm.websphere.personalization.rules;

public class RuleImpl implements Rule {
  private String _ruleDef;
  private String _implementor;
  private String _ruleName;

  /**
   * Argument order is name, implementor, definition, not the order of the fields.
   */
  public RuleImpl(String name, String implementor, String ruleDefinition) {
    _ruleDef = ruleDefinition;
    _implementor = implementor;
    _ruleName = name;
  }

  public String getRuleDefinition() {
    return _ruleDef;
  }

  public String getImplementorClassName() {
    return _implementor;
  }
    
  public String getRuleName() {
    return _ruleName;
  }
}
