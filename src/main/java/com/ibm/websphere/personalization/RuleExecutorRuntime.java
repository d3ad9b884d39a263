package com.ibm.websphere.personalization;

import com.ibm.websphere.personalization.rules.RuntimeRuleExecutor;

/**
 * The executor that {@link RuleTrigger} creates for each firing. It finds and runs rules as
 * {@link RuntimeRuleExecutor} does.
 */
public class RuleExecutorRuntime extends RuntimeRuleExecutor {

    public RuleExecutorRuntime() {
    }
}
