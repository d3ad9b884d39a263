package com.ibm.websphere.personalization.rules;

import com.ibm.websphere.personalization.PersonalizationException;
import com.ibm.websphere.personalization.RequestContext;
import com.ibm.websphere.personalization.resources.cache.CacheManager;
import com.ibm.websphere.personalization.resources.cache.FindByIdCacheIdGenerator;
import com.ibm.websphere.personalization.service.ServiceManager;
import com.ibm.websphere.personalization.service.repository.IRepositoryService;

import java.util.Map;

/**
 * Runs post filter rules through a single shared executor, caching each rule's interpreter when
 * the rule cache is enabled.
 */
public class PostFilterRuleExecutor extends RuntimeRuleExecutor
{
   public static PostFilterRuleExecutor EXECUTOR = new PostFilterRuleExecutor();

   public static PostFilterRuleExecutor getInstance()
   {
       return EXECUTOR;
   }

   /**
    * Read once when the class loads, so a change to the cache setting takes effect only after a
    * reload.
    */
   private static final boolean CACHE_ENABLED = CacheManager.isCacheEnabled("ibmpznnt:rule");

   
   /**
    * Runs the post filter rule interpreter of the given rule.
    * 
    * @param ruleName The name of the rule.
    * @param rulePath The rule path
    * @param values The map container with the results to filter
    * @param context The current request context.
    * @return The result of firing the interpreter.
    * @throws PersonalizationException
    */
   @Override
   public Object runRule(String ruleName, String rulePath, Map values, RequestContext context)
       throws PersonalizationException
   {
       return getInterpreter(ruleName, rulePath, values, context).fire(context, values);
   }


   /**
    * Gets the post filter rule interpreter for the given rule, from the
    * rule cache when it is enabled.
    * 
    * @param ruleName The name of the rule.
    * @param rulePath The rule path.
    * @param values The map container with the results to filter.
    * @param context The current request context.
    * @return The post filter rule interpreter of the rule.
    * @throws PersonalizationException
    */
   @Override
   public PznRuleInterpreter getInterpreter(String ruleName, String rulePath, Map values, RequestContext context)
       throws PersonalizationException
   {
       PznRuleInterpreter ruleInterpreter = null;
       // The key is built from the concatenation of name and path. A null name becomes the text
       // "null", so (null, "X") keys as "nullX". The interpreter class name is appended so that
       // other interpreter types for the same rule get their own entries.
       String key = FindByIdCacheIdGenerator.getId("ibmpznnt:rule",ruleName + rulePath);
       key += PostFilterActionInterpreter.class.getName();
       
       if (CACHE_ENABLED) {
           ruleInterpreter = (PznRuleInterpreter) CacheManager.get(CacheManager.RULE_CACHE_NAME, key);
       }

       if (ruleInterpreter == null)
       {
           IRepositoryService rs = (IRepositoryService) ServiceManager.getInstance().getService(IRepositoryService.class, context);
           Rule r = rs.findRule(ruleName, rulePath, context);
           // An unknown rule throws before anything is cached.
           if (r == null)
           {
               throw new PersonalizationException("Unable to find rule:  ruleUUID="+ ruleName + " rulePath="+ rulePath);
           }
           ruleInterpreter =  new PostFilterActionInterpreter();
           ruleInterpreter.init(r.getRuleName(), r.getRuleDefinition());
           if (ruleInterpreter != null && CACHE_ENABLED) {
               // Priority and timeout come from the same cache settings the enabled flag was read
               // from.
               int cachePriority = CacheManager.getCachePriority("ibmpznnt:rule");
               int cacheTimeout = CacheManager.getCacheTimeout("ibmpznnt:rule");
               CacheManager.put(CacheManager.RULE_CACHE_NAME, key, ruleInterpreter, cachePriority, cacheTimeout);
           }

       }
       return ruleInterpreter;
   }
}
