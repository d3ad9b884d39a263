package com.ibm.websphere.personalization.rules;

import com.ibm.websphere.personalization.AbstractRuleExecutor;
import com.ibm.websphere.personalization.PersonalizationException;
import com.ibm.websphere.personalization.RequestContext;
import com.ibm.websphere.personalization.log.LogFactory;
import com.ibm.websphere.personalization.log.Logger;
import com.ibm.websphere.personalization.resources.cache.CacheManager;
import com.ibm.websphere.personalization.resources.cache.FindByIdCacheIdGenerator;
import com.ibm.websphere.personalization.service.ServiceManager;
import com.ibm.websphere.personalization.service.repository.IRepositoryService;
import com.ibm.websphere.query.base.Predicate;

import java.util.HashMap;
import java.util.Map;

/**
 * Runs rules held by the rules repository. For each firing the rule is found through the
 * {@link IRepositoryService} (by id, or by name or path when the id is null), the interpreter
 * named by the rule's implementor class is created and initialised with the rule's name and
 * definition, and the one map the executor was given is passed to the interpreter both as its
 * values and as its hints, so that the rules a rule refers to share the executor and the result
 * caches kept in that map.
 * <p>
 * While the rule cache (<code>ibmpznnt:rule</code>) is enabled, an interpreter is kept for the
 * rule's name, id, implementor and definition, so later firings of an unchanged rule reuse it
 * (and whatever it compiled on its first evaluation); a changed definition gets a new one.
 */
public class RuntimeRuleExecutor extends AbstractRuleExecutor
{
   private static final Logger log = LogFactory.getLog(RuntimeRuleExecutor.class);

   /** The key under which the hints map carries the executor of the firing. */
   public static final String RULE_EXECUTOR_KEY = "ibmpersonalization:ruleExecutor";

   public RuntimeRuleExecutor()
   {
   }

   /**
    * Fires the rule with the given id, or the given name when the id is null. The hints map
    * is passed to the rule's interpreter as both its values and its hints; it gets this
    * executor under <code>ibmpersonalization:ruleExecutor</code> when it has none.
    *
    * @return the Object[] the rule's interpreter returned
    */
   @Override
   public Object fire(RequestContext requestContext, Map hints, String ruleUuid, String ruleName)
       throws PersonalizationException
   {
       if (log.isEntryExitEnabled())
           log.entering(RuntimeRuleExecutor.class.getName(), "fire", new Object[] {ruleUuid, ruleName});
       if (hints == null)
           hints = new HashMap();
       if (hints.get(RULE_EXECUTOR_KEY) == null)
           hints.put(RULE_EXECUTOR_KEY, this);

       Object result = runRule(ruleUuid, ruleName, hints, requestContext);

       if (log.isEntryExitEnabled())
           log.exiting(RuntimeRuleExecutor.class.getName(), "fire", result);
       return result;
   }

   /**
    * Runs the interpreter of the given rule with the map as its values and its hints.
    *
    * @param ruleUuid The id of the rule, or null.
    * @param rulePath The name or path of the rule.
    * @param values The map passed to the interpreter.
    * @param context The current request context.
    * @return The result of the interpreter.
    * @throws PersonalizationException when the rule is unknown or fails
    */
   public Object runRule(String ruleUuid, String rulePath, Map values, RequestContext context)
       throws PersonalizationException
   {
       return getInterpreter(ruleUuid, rulePath, values, context).fire(context, values);
   }

   /**
    * Returns the interpreter of the given rule, initialised with its name and definition.
    *
    * @param ruleUuid The id of the rule, or null.
    * @param rulePath The name or path of the rule.
    * @param values The map the rule will be given (not used here).
    * @param context The current request context (may be null).
    * @return The interpreter of the rule.
    * @throws PersonalizationException when the rule is unknown or its interpreter cannot be made
    */
   public PznRuleInterpreter getInterpreter(String ruleUuid, String rulePath, Map values, RequestContext context)
       throws PersonalizationException
   {
       IRepositoryService rs = (IRepositoryService) ServiceManager.getInstance().getService(IRepositoryService.class, context);
       Rule rule = rs.findRule(ruleUuid, rulePath, context);
       if (rule == null)
       {
           throw new PersonalizationException("Unable to find rule:  ruleUUID="+ ruleUuid + " rulePath="+ rulePath);
       }
       String implementor = rule.getImplementorClassName();
       String definition = rule.getRuleDefinition();

       boolean cacheEnabled = CacheManager.isCacheEnabled(CacheManager.RULE_COLLECTION_NAME);
       // As in PostFilterRuleExecutor, keyed by id and path and the interpreter class; the rule's
       // name and definition complete the key, so a changed rule never gets a stale interpreter.
       String key = FindByIdCacheIdGenerator.getId(CacheManager.RULE_COLLECTION_NAME, ruleUuid + rulePath)
           + implementor + "#" + rule.getRuleName() + "#" + definition;
       PznRuleInterpreter interpreter = null;
       if (cacheEnabled)
       {
           interpreter = (PznRuleInterpreter) CacheManager.get(CacheManager.RULE_CACHE_NAME, key);
       }
       if (interpreter == null)
       {
           try
           {
               interpreter = (PznRuleInterpreter) Class.forName(implementor).newInstance();
           }
           catch (Exception e)
           {
               throw new PersonalizationException("Unable to create the interpreter " + implementor
                   + " of rule " + rule.getRuleName(), e);
           }
           interpreter.init(rule.getRuleName(), definition);
           if (cacheEnabled)
           {
               CacheManager.put(CacheManager.RULE_CACHE_NAME, key, interpreter,
                   CacheManager.getCachePriority(CacheManager.RULE_COLLECTION_NAME),
                   CacheManager.getCacheTimeout(CacheManager.RULE_COLLECTION_NAME));
           }
       }
       if (log.isDebugEnabled())
           log.debug("getInterpreter", "interpreter of rule " + rule.getRuleName(), interpreter);
       return interpreter;
   }

   /**
    * Builds the predicate of the named select rule: the query condition of its action
    * statements, resolved against the given user values.
    *
    * @param ruleName The name or path of a select rule.
    * @param userInfo The values the rule's operands are resolved against.
    * @return The predicate, or null when the rule has no action statements.
    * @throws PersonalizationException when the rule is unknown or not a select rule
    */
   public Predicate createPredicate(String ruleName, Map userInfo) throws PersonalizationException
   {
       PznRuleInterpreter interpreter = getInterpreter(null, ruleName, userInfo, null);
       if (!(interpreter instanceof PznXMLActionInterpreter))
       {
           throw new PersonalizationException("Rule " + ruleName + " is not a select rule, so it has no predicate");
       }
       return ((PznXMLActionInterpreter) interpreter).resolvePredicate(userInfo);
   }
}
