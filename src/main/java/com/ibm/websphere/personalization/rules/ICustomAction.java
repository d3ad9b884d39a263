package com.ibm.websphere.personalization.rules;

import com.ibm.websphere.personalization.PersonalizationException;

/**
 * An action written in Java. A custom action rule names a class implementing this interface,
 * with a public no-argument constructor; {@link CustomActionInterpreter} creates it when the rule
 * is loaded, calls {@link #initializeRuleParameters()} once, and returns {@link #runRule()} each
 * time the rule fires.
 */
public interface ICustomAction {

    /**
     * Runs the action.
     *
     * @return the results of the rule
     * @throws PersonalizationException when the action fails
     */
    Object[] runRule() throws PersonalizationException;

    /**
     * Called once after the action is created, before it first runs.
     */
    void initializeRuleParameters();
}
