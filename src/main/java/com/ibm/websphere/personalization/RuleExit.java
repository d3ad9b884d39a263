package com.ibm.websphere.personalization;

import java.io.Serializable;

/**
 * A hook around the firing of a rule by a {@link RuleTrigger}. The trigger calls
 * {@link #aboutToExecuteRule} once the rule to fire is known (after the campaign lookup) and
 * {@link #getFilteredResults} with what the rule returned; what that method returns becomes the
 * trigger's content.
 * <p>
 * The default exit is named by the setting <code>rulesEngine.defaultRuleExit</code>; the class
 * needs a public no-argument constructor. Each trigger may set its own through
 * {@link RuleTrigger#setRuleExit(RuleExit)}. An exit is held by the (serializable) trigger, so it
 * is serializable too.
 */
public interface RuleExit extends Serializable {

    /**
     * Called before the trigger's rule fires. The exit may read or change the rule the trigger
     * will fire (its rule name, id or mapping).
     *
     * @param ruleTrigger the trigger about to fire its rule
     * @param requestContext the current request context
     * @throws PersonalizationException to stop the trigger
     */
    void aboutToExecuteRule(RuleTrigger ruleTrigger, RequestContext requestContext)
        throws PersonalizationException;

    /**
     * Filters the results of the fired rule.
     *
     * @param ruleTrigger the trigger that fired the rule
     * @param requestContext the current request context
     * @param results what the rule returned (may be null)
     * @return the results the trigger keeps
     * @throws PersonalizationException when the results cannot be filtered
     */
    Object[] getFilteredResults(RuleTrigger ruleTrigger, RequestContext requestContext, Object[] results)
        throws PersonalizationException;
}
