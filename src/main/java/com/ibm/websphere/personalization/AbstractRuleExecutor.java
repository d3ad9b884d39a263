package com.ibm.websphere.personalization;

import java.util.Map;

/**
 * Fires rules by name or id. A {@link RuleTrigger} creates one executor per firing and puts it in
 * the hints map under <code>ibmpersonalization:ruleExecutor</code>; interpreters take it from
 * there to fire the rules that a rule refers to (profilers, actions, item contexts), with the
 * same map, so that the nested rules share the executor and the result caches kept in the map.
 */
public abstract class AbstractRuleExecutor {

    /** Set by the interpreters of rules that return content (select, binding, recommendation). */
    private boolean contentRule = false;

    /**
     * Fires the rule with the given id, or the given name when the id is null.
     *
     * @param requestContext the current request context
     * @param hints the map of values and hints passed to the rule and to the rules it refers to
     * @param ruleUuid the id of the rule, or null
     * @param ruleName the name (or path) of the rule
     * @return what the rule's interpreter returned (an Object[])
     * @throws PersonalizationException when the rule is unknown or fails
     */
    public abstract Object fire(RequestContext requestContext, Map hints, String ruleUuid, String ruleName)
        throws PersonalizationException;

    /**
     * Fires the rule with the given name; used for the rules that a rule refers to.
     *
     * @param requestContext the current request context
     * @param userInfo the map the referring rule was given, reused as it is
     * @param ruleName the name (or path) of the rule
     * @return what the rule's interpreter returned
     * @throws PersonalizationException when the rule is unknown or fails
     */
    public Object fire(RequestContext requestContext, Map userInfo, String ruleName)
        throws PersonalizationException {
        return fire(requestContext, userInfo, null, ruleName);
    }

    /**
     * Marks whether a rule fired through this executor returns content.
     */
    public void setContentRule(boolean contentRule) {
        this.contentRule = contentRule;
    }

    /**
     * Returns whether a rule fired through this executor returns content.
     */
    public boolean isContentRule() {
        return contentRule;
    }
}
