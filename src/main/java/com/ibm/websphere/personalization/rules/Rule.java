package com.ibm.websphere.personalization.rules;

/**
 * A rule as the repository holds it: its name, the class of the interpreter that runs it and
 * its definition (the rule XML).
 */
public interface Rule {

    /** Returns the name of the rule. */
    String getRuleName();

    /** Returns the class name of the interpreter that runs the rule. */
    String getImplementorClassName();

    /** Returns the definition of the rule, the rule XML. */
    String getRuleDefinition();
}
