/*
 * Interprets a content rule's XML binding tree and turns it into an array of resources.
 * evaluateXML picks the rule's top element and hands it to the profiler or inline-profiler
 * evaluator. Each evaluator walks its children in document order: matching binding groups run
 * their actions, otherwise-actions run only when no earlier group matched, always-actions add,
 * exclude-actions remove, and order and limit statements reshape what has been gathered so far.
 * Named actions and rules are fired through the rule executor kept in the shared cache map and
 * memoised there, with a sentinel catching a rule that reaches itself. A failing child element is
 * logged and skipped.
 */
package com.ibm.websphere.personalization.rules;

import com.ibm.websphere.personalization.AbstractRuleExecutor;
import com.ibm.websphere.personalization.PersonalizationException;
import com.ibm.websphere.personalization.RequestContext;
import com.ibm.websphere.personalization.RuleTrigger;
import com.ibm.websphere.personalization.log.LogFactory;
import com.ibm.websphere.personalization.log.Logger;
import com.ibm.websphere.personalization.resources.Resource;

import java.math.BigDecimal;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Map;
import java.util.Vector;

import org.w3c.dom.Element;

/**
 * Rule interpreter. Takes a rule XML binding document, normalized to an Element and executes it, producing
 * Resource array.
 */
public class PznXMLBindingInterpreter extends PznXMLInterpreter {
    private static final String COPYRIGHT = "Licensed Materials - Property of Example Corp, 5724-E76 and 5724-E77, (C) Copyright Example Corp. 2001, 2004 - All Rights reserved. US Government Users Restricted Rights - Use, duplication or disclosure restricted by GSA ADP Schedule Contract with Example Corp.";

    private static final String copyright =
    "Licensed Materials - Property of Example Corp\n\n" +
    "5724-B88\n\n" +
    "\u00a9 Copyright Example Corp.  2001, 2002";

    // Construct our trace object
    private static final Logger log = LogFactory.getLog(PznXMLBindingInterpreter.class);

    /** Prefix of the cache keys under which rule results are stored */
    private static final String BINDING_RESULTS_KEY = "ibmpersonalization:bindingResults:";

    /** 
     * Determines the matching invocation of profiler and inline profiler in the rule and produces qualifying 
     * resources.
     * @param requestContext
     * @param cache
     * @param map
     * @return array of resources
     * @throws PersonalizationException
     */
    @Override
    public Object[] evaluateXML(RequestContext requestContext, Map cache, Map map)
        throws PersonalizationException {
        // Marks the executor as running a content rule, evaluates the rule, optionally sorts, and
        // returns the gathered resources as an array. The executor lookup and setContentRule run
        // before the try, so a map without the executor entry makes this method throw rather than
        // reach handleException. If handleException returns normally, the returned array holds
        // whatever was gathered before the failure, possibly nothing.
        if (log.isEntryExitEnabled()) {
            log.entering(PznXMLBindingInterpreter.class.getName(), "evaluateXML", new Object[] { requestContext, cache, map });
        }

        // our results vector
        RuleResultSet results = new RuleResultSet();

        // inform the engine that a content rule is executing
        ((AbstractRuleExecutor) map.get("ibmpersonalization:ruleExecutor")).setContentRule(true);

        // our try all for exception handling anything from technology
        try {
            // get out engine child
            Element rule = (Element) ((Element) this.getRuleElement().getFirstChild()).getFirstChild();
            // check the name to have a clue what we are doing
    
            // process it
            if (rule.getTagName().equals("profiler")) {
                // The rule tree is read as rule element, then its first child, then that child's
                // first child; the grandchild's tag chooses the evaluator, and any other tag
                // leaves results empty. The arguments go in as map then cache, while the callee's
                // parameters are cache then map, so inside the callee the parameter named cache is
                // this method's map, the one holding the rule executor that getRuleResults reads.
                addToResults(this.evaluateProfilerElement(rule, map, cache, requestContext), results);
            } else if (rule.getTagName().equals("inlineProfiler")) {
                // Same map-then-cache argument order as the profiler branch, for the same reason.
                addToResults(this.evaluateInlineProfilerElement(rule, map, cache, requestContext), results);
            }
            
            // Optional final ordering: a Comparator stored in the map under the
            // categorization-order key is applied to the gathered values. Any exception from the
            // cast or from the comparator is swallowed, and the results are returned as they
            // stand.
            try {
            // sort if setup in map
                if(map.get("ibmpersonalization:categorizationOrder")!=null)
                    Collections.sort(results.values(),(Comparator)map.get("ibmpersonalization:categorizationOrder"));
            } catch (Exception ce) {
            // sorting failures are ignored
            }
        } catch (Throwable t) {
            // exception handling
            this.handleException(t, "", requestContext);
        }

        if (log.isEntryExitEnabled()) {
            log.exiting(PznXMLBindingInterpreter.class.getName(), "evaluateXML", results);
        }
        // return
        return results.toArray();
    }

    /**
     * Evaluates a profiler element: its bindings, otherwise, always and exclude actions, ordering and limit.
     * @param profiler
     * @param cache
     * @param map
     * @param requestContext
     * @return Collection of Resources
     * @throws Exception
     */
    public RuleResultSet evaluateProfilerElement(Element profiler, Map cache, Map map, RequestContext requestContext) throws Exception {
        // Evaluates one profiler element. The profiler itself is fired by name through
        // getRuleResults, so its output is memoised, and that output is what the binding groups
        // test profile names against. Children are then handled in document order, each in its own
        // try, and every branch writes into a fresh result set owned by this call, which callers
        // merge into their own.
        if (log.isEntryExitEnabled()) {
            log.entering(PznXMLBindingInterpreter.class.getName(), "evaluateProfilerElement", new Object[] { profiler, cache, map, requestContext });
        }

        // our results set
        RuleResultSet results = new RuleResultSet();

        // get the name of the profiler
        String profilerName = profiler.getAttribute("name");

        // grab any previous results from the cache, running the profiler if needed
        Object individuallyExecutedResults = getRuleResults(cache, requestContext, map, profilerName);
        // individuallyExecutedResults is whatever the executor returned for the profiler name, or
        // the cached copy from an earlier lookup in the same cache.
        if (log.isDebugEnabled()) {
            log.debug("evaluateProfilerElement", "profilerName", profilerName);

            // Elements are listed one by one only when the result is an array; a RuleResultSet or
            // null is logged just by name.
            if ((individuallyExecutedResults != null) && individuallyExecutedResults.getClass().isArray()) {
                for (int i = 0; i < ((Object[]) individuallyExecutedResults).length; i++) {
                    log.debug("evaluateProfilerElement", "profile", ((Object[]) individuallyExecutedResults)[i]);
                }
            }
        }

        // flag that indicates if we should keep on going
        boolean keepGoing = true;

        // for the profiler, we loop over binding elements
        // getFirstChild will return either empty or an element
        for (Element element = (Element) profiler.getFirstChild(); element != null; element = (Element) element.getNextSibling()) {
            // wrap
            try {
                // and then process
                if (element.getTagName().equals("binding")) {
                    // keepGoing is ANDed with each binding's result. evaluateBindingsElement
                    // returns true only when a profiles test failed, so keepGoing stays true only
                    // while every binding seen so far failed to match. Example: B1 misses (true),
                    // B2 matches (false): true & true & false gives false, so a later
                    // otherwiseActions is skipped.
                    keepGoing &= this.evaluateBindingsElement(element, cache, individuallyExecutedResults, results, map, requestContext);
                } else if (element.getTagName().equals("otherwiseActions") && keepGoing) {
                    // keepGoing is checked at the moment this element is reached, so only bindings
                    // placed before otherwiseActions in the document decide whether it runs.
                    if (log.isDebugEnabled()) {
                        log.debug("evaluateProfilerElement", "otherwiseActions");
                    }
                    // Otherwise-actions accept referenced actions and rules as well as nested
                    // profilers and inline profilers, whose result sets are merged in.
                    for (Element actionElement = (Element) element.getFirstChild(); actionElement != null; actionElement = (Element) actionElement.getNextSibling()) {
                        // wrap
                        try {
                            // test
                            if (actionElement.getTagName().equals("actionRef")) {
                                // A referenced action is fired or taken from the cache and its
                                // resources merged. RuleTrigger is then given the action's content
                                // resource collection name together with this rule's name.
                                this.addToBindingResults(this.getRuleResults(cache, requestContext, map, actionElement.getAttribute("name")), results);
                                RuleTrigger.addContentResourceCollectionName(RuleTrigger.getContentResourceCollectionName( actionElement.getAttribute("name"), requestContext),
                                                              getRuleName(), requestContext );
                            } else if (actionElement.getTagName().equals("ruleRef")) {
                                // Rule references are handled exactly like action references. Both
                                // use the same cache key space, so an action and a rule with the
                                // same name share one memoised result.
                                this.addToBindingResults(this.getRuleResults(cache, requestContext, map, actionElement.getAttribute("name")), results);
                                RuleTrigger.addContentResourceCollectionName(RuleTrigger.getContentResourceCollectionName( actionElement.getAttribute("name"), requestContext),
                                                              getRuleName(), requestContext );
                            } else if (actionElement.getTagName().equals("profiler")) {
                                // A nested profiler recurses with cache and map in the order
                                // received, producing its own result set that is merged here.
                                this.addToBindingResults(this.evaluateProfilerElement(actionElement, cache, map, requestContext), results);
                            } else if (actionElement.getTagName().equals("inlineProfiler")) {
                                this.addToBindingResults(this.evaluateInlineProfilerElement(actionElement, cache, map, requestContext), results);
                            }
                        } catch (Exception e) {
                            // A failure in one action is only logged at debug level, and the next
                            // sibling action is still processed.
                            if (log.isDebugEnabled()) {
                                log.debug("evaluateProfilerElement", "Exception processing " + actionElement.getTagName(), e);
                            }
                        }
                    }
                } else if (element.getTagName().equals("alwaysActions")) {
                    // Always-actions run whatever keepGoing says, but only actionRef and ruleRef
                    // children are recognised; nested profilers placed here are ignored.
                    if (log.isDebugEnabled()) {
                        log.debug("evaluateProfilerElement", "alwaysActions");
                    }
                    for (Element actionElement = (Element) element.getFirstChild(); actionElement != null; actionElement = (Element) actionElement.getNextSibling()) {
                        // wrap
                        try {
                            if (actionElement.getTagName().equals("actionRef")) {
                                this.addToBindingResults(this.getRuleResults(cache, requestContext, map, actionElement.getAttribute("name")), results);
                                RuleTrigger.addContentResourceCollectionName(RuleTrigger.getContentResourceCollectionName( actionElement.getAttribute("name"), requestContext),
                                                              getRuleName(), requestContext );
                            } else if (actionElement.getTagName().equals("ruleRef")) {
                                this.addToBindingResults(this.getRuleResults(cache, requestContext, map, actionElement.getAttribute("name")), results);
                                RuleTrigger.addContentResourceCollectionName(RuleTrigger.getContentResourceCollectionName( actionElement.getAttribute("name"), requestContext),
                                                              getRuleName(), requestContext );
                            }
                        } catch (Exception e) {
                            if (log.isDebugEnabled()) {
                                log.debug("evaluateProfilerElement", "Exception processing " + actionElement.getTagName(), e);
                            }
                        }
                    }
                } else if (element.getTagName().equals("excludeActions")) {
                    // Exclude-actions subtract referenced results from what has been gathered so
                    // far, so resources added by later siblings are not removed.
                    if (log.isDebugEnabled()) {
                        log.debug("evaluateProfilerElement", "excludeActions");
                    }
                    for (Element actionElement = (Element) element.getFirstChild(); actionElement != null; actionElement = (Element) actionElement.getNextSibling()) {
                        // wrap
                        try {
                            if (actionElement.getTagName().equals("actionRef")) {
                                // removeFromResults expects an array. If the cached result is
                                // something else, the exception it throws lands in the catch below
                                // and nothing is removed for that reference.
                                this.removeFromResults(this.getRuleResults(cache, requestContext, map, actionElement.getAttribute("name")), results);
                            } else if (actionElement.getTagName().equals("ruleRef")) {
                                this.removeFromResults(this.getRuleResults(cache, requestContext, map, actionElement.getAttribute("name")), results);
                            }
                        } catch (Exception e) {
                            if (log.isDebugEnabled()) {
                                log.debug("evaluateProfilerElement", "Exception processing " + actionElement.getTagName(), e);
                            }
                        }
                    }
                } else if (element.getTagName().equals("orderStatements")) {
                    // Sorting and limiting act on the results gathered up to this point, so
                    // document order matters: a limit placed after the sort keeps the first
                    // entries of the sorted order.
                    this.handleSort(element, results);
                } else if (element.getTagName().equals("limitStatement")) {
                    this.handleLimit(element, results, cache, requestContext);
                }
            } catch (Exception e) {
                // An exception from any child is logged and the loop continues with the next
                // sibling, so one bad element does not discard the rest of the profiler.
                if (log.isDebugEnabled()) {
                    log.debug("evaluateProfilerElement", "Exception processing " + element.getTagName(), e);
                }
            }
        }

        if (log.isEntryExitEnabled()) {
            log.exiting(PznXMLBindingInterpreter.class.getName(), "evaluateProfilerElement", results);
        }
        // return our results
        return results;
    }

    /**
     * Sentinel stored in the cache while a rule is running, to detect recursive invocation
     */
    private static final Object NO_RESULTS = new Object();

    /**
     * Obtain results for this rule from cache.  If not cached, run the given rule.
     * @param cache
     * @param requestContext
     * @param map
     * @param ruleOrActionName
     * @return Object
     * @throws Exception
     */
    private Object getRuleResults(Map cache, RequestContext requestContext, Map map, String ruleOrActionName) throws Exception {
        // Looks up memoised results under the binding-results prefix plus the name, so name X uses
        // key "ibmpersonalization:bindingResults:X". A missing entry is filled by firing the name
        // through the executor held in the cache map, so callers must pass the map that holds it.
        if (log.isEntryExitEnabled()) {
            log.entering(PznXMLBindingInterpreter.class.getName(), "getRuleResults", new Object[] { ruleOrActionName, cache, map });
        }

        // get the results from the cache
        Object results = cache.get(BINDING_RESULTS_KEY + ruleOrActionName);
        if (log.isDebugEnabled()) {
            log.debug("getRuleResults", "results", results);
        }

        // we may need to run it
        if (results == null) {
            // store a sentinel in the cache, first - prevents infinite loop on recursive binding attempt
            cache.put(BINDING_RESULTS_KEY + ruleOrActionName, NO_RESULTS);
            // evaluate, then cache
            results = ((AbstractRuleExecutor) cache.get("ibmpersonalization:ruleExecutor")).fire(requestContext, map, ruleOrActionName);
            // Whatever fire returns replaces the sentinel put in before the call. Until then, a
            // lookup of the same name in this cache finds the sentinel instead of firing the name
            // again without end. A null result leaves the key mapped to null, which the next
            // lookup treats as absent and fires again.
            cache.put(BINDING_RESULTS_KEY + ruleOrActionName, results);
        } else {
            // Finding the sentinel means this name is already being fired further up the call
            // chain, and handleException is given a recursion error naming both rules. If it
            // returns normally, the sentinel itself is returned, which addToBindingResults ignores
            // because it is neither an array nor a RuleResultSet.
            if (results.equals(NO_RESULTS)) {
                // cache contains sentinel indicating we are already running this rule
                handleException(new PersonalizationException("Recursive rule invocation detected.  Rule " + ruleName + " is attempting to invoke " + ruleOrActionName + ", which is currently running."),
                                "",
                                requestContext);
            }
        }

        if (log.isEntryExitEnabled()) {
            log.exiting(PznXMLBindingInterpreter.class.getName(), "getRuleResults", results);
        }

        // return the results
        return results;
    }

    /**
     * Evaluates a binding element: runs the actions following matching profiles.
     * @param bindings
     * @param cache
     * @param resultsAsResources
     * @param results
     * @param map
     * @param requestContext
     * @return true if a profiles element did not match, false otherwise
     * @throws Exception
     */
    public boolean evaluateBindingsElement(Element bindings, Map cache, Object resultsAsResources, RuleResultSet results, Map map,
                    RequestContext requestContext) throws Exception {
        // Runs one binding group. Its children are read in order as profiles tests and actions
        // blocks: each actions block runs only if every profiles test before it matched, and the
        // first failing test ends the group. The boolean reports that failure back to the
        // profiler, which uses it to decide on otherwise-actions.
        if (log.isEntryExitEnabled()) {
            log.entering(PznXMLBindingInterpreter.class.getName(), "evaluateBindingsElement", new Object[] { bindings,
                                                                                                           cache,
                                                                                                           resultsAsResources,
                                                                                                           results,
                                                                                                           map,
                                                                                                           requestContext });
        }

        // get the grouping
        for (Element element = (Element) bindings.getFirstChild(); element != null; element = (Element) element.getNextSibling()) {
            // nested quick catch
            try {
                if (element.getTagName().equals("profiles")) {
                    // log
                    if (log.isDebugEnabled()) {
                        log.debug("evaluateBindingsElement", "profile", element.getAttribute("name"));
                    }

                    // A failed test returns true at once, skipping every later actions and
                    // profiles child in this group. If evaluating the test throws instead, the
                    // catch at the bottom logs it and the loop goes on, so the following actions
                    // still run.
                    if (this.evaluateProfilesElement(element, resultsAsResources, requestContext)) {
                        // profiles matched, go on with the following actions
                    } else { // profiles did not match, so quit
                        // log
                        if (log.isDebugEnabled()) {
                            log.debug("evaluateBindingsElement", "not executing the actions");
                        }
                        // return
                        if (log.isEntryExitEnabled()) {
                            log.exiting(PznXMLBindingInterpreter.class.getName(), "evaluateBindingsElement", Boolean.valueOf(true));
                        }
                        return true;
                    }
                } else if (element.getTagName().equals("actions")) {
                    // log
                    if (log.isDebugEnabled()) {
                        log.debug("evaluateBindingsElement", "running actions for previous profile");
                    }
                    // Actions here may be references or nested profilers; everything is merged
                    // into the result set passed in by the caller, not a local one.
                    for (Element actionElement = (Element) element.getFirstChild(); actionElement != null; actionElement = (Element) actionElement.getNextSibling()) {
                        // catch each execution guy
                        try {
                            // run
                            if (actionElement.getTagName().equals("actionRef")) {
                                this.addToBindingResults(this.getRuleResults(cache, requestContext, map, actionElement.getAttribute("name")), results);
                                RuleTrigger.addContentResourceCollectionName(RuleTrigger.getContentResourceCollectionName( actionElement.getAttribute("name"), requestContext),
                                                              getRuleName(), requestContext );
                            } else if (actionElement.getTagName().equals("ruleRef")) {
                                this.addToBindingResults(this.getRuleResults(cache, requestContext, map, actionElement.getAttribute("name")), results);
                                RuleTrigger.addContentResourceCollectionName(RuleTrigger.getContentResourceCollectionName( actionElement.getAttribute("name"), requestContext),
                                                              getRuleName(), requestContext );
                            } else if (actionElement.getTagName().equals("profiler")) {
                                this.addToBindingResults(this.evaluateProfilerElement(actionElement, cache, map, requestContext), results);
                            } else if (actionElement.getTagName().equals("inlineProfiler")) {
                                this.addToBindingResults(this.evaluateInlineProfilerElement(actionElement, cache, map, requestContext), results);
                            }
                        } catch (Exception e) {
                            if (log.isDebugEnabled()) {
                                log.debug("evaluateBindingsElement", "Exception processing " + actionElement.getTagName(), e);
                            }
                        }
                    }
                }
            } catch (Exception e) {
                if (log.isDebugEnabled()) {
                    log.debug("evaluateBindingsElement", "Exception processing " + element.getTagName(), e);
                }
            }
        }
        // return
        if (log.isEntryExitEnabled()) {
            log.exiting(PznXMLBindingInterpreter.class.getName(), "evaluateBindingsElement", Boolean.valueOf(false));
        }
        // Reaching the end means no profiles test failed, and that includes a group with no
        // profiles element at all; false tells the caller a match happened.
        return false;
    }

    /**
     * Checks whether the results include the named profiles, combined by "and" or "or".
     * @param profiles
     * @param resultsAsResources
     * @param requestContext
     * @return boolean
     * @throws PersonalizationException
     */
    public boolean evaluateProfilesElement(Element profiles, Object resultsAsResources, RequestContext requestContext)
                    throws PersonalizationException {
        // Combines an "includes" check of each named profile against the profiler output. An
        // operation attribute of exactly "and" requires all names to be included; any other value,
        // including an absent attribute, needs at least one. Example: output holds only A, names A
        // and B: "and" gives false, otherwise true. With no profile children, "and" yields true
        // and anything else false.
        if (log.isEntryExitEnabled()) {
            log.entering(PznXMLBindingInterpreter.class.getName(), "evaluateProfilesElement", new Object[] { profiles,
                                                                                                            resultsAsResources,
                                                                                                            requestContext });
        }
        // is the op and?
        boolean profileValue = false;
        if (profiles.getAttribute("operation").equals("and")) {
            // set us true
            profileValue = true;
            // run through them all and set us to false if not met
            for (Element profile = (Element) profiles.getFirstChild(); profile != null; profile = (Element) profile.getNextSibling()) {
                // compare
                // store that we are false
                if (!this.compare(resultsAsResources, profile.getAttribute("name"), "includes", requestContext) && profileValue) {
                    // compare runs for every profile even after the outcome is settled, since it
                    // is the left operand of the &&; the flag only ever moves from true to false
                    // in this branch.
                    profileValue = false;
                }
            }
        } else {
            // set us false
            profileValue = false;
            // run through them all and set us to true if met
            for (Element profile = (Element) profiles.getFirstChild(); profile != null; profile = (Element) profile.getNextSibling()) {
                // compare
                if (this.compare(resultsAsResources, profile.getAttribute("name"), "includes", requestContext) && !profileValue) {
                    // store that we are true
                    profileValue = true;
                }
            }
        }

        // return
        if (log.isEntryExitEnabled()) {
            log.exiting(PznXMLBindingInterpreter.class.getName(), "evaluateProfilesElement", Boolean.valueOf(profileValue));
        }
        return profileValue;
    }

    /**
     * Evaluates an inline profiler element.
     * @param profiler
     * @param cache
     * @param map
     * @param requestContext
     * @return set of resources
     * @throws Exception
     */
    public RuleResultSet evaluateInlineProfilerElement(Element profiler, Map cache, Map map, RequestContext requestContext)
                    throws Exception {
        // Inline variant of evaluateProfilerElement. Instead of firing a named profiler, an
        // operand element supplies a value, and each inlineBinding compares that value against its
        // own operands. Otherwise-, always- and exclude-actions, ordering and limit behave as in
        // the profiler version, writing into a fresh result set returned to the caller.
        if (log.isEntryExitEnabled()) {
            log.entering(PznXMLBindingInterpreter.class.getName(), "evaluateInlineProfilerElement", new Object[] { profiler, cache, map, requestContext });
        }

        // our results set
        RuleResultSet results = new RuleResultSet();

        // flag that indicates if we should keep on going
        boolean keepGoing = true;

        // collect up the operand
        Object operandValue = null;

        // for the profiler, we loop over binding elements
        for (Element element = (Element) profiler.getFirstChild(); element != null; element = (Element) element.getNextSibling()) {
            // An operand element replaces operandValue for the inline bindings that follow it;
            // bindings placed before any operand compare against null. keepGoing is ANDed with
            // each inline binding's result, which is true when its last comparison failed.
            // Otherwise-actions later in the document therefore run only when no earlier inline
            // binding ended on a match.
            try {
                // and then process
                if (element.getTagName().equals("operand")) {
                    // keep the operand value for the following bindings
                    operandValue = this.handleValue(element, cache, requestContext);

                } else if (element.getTagName().equals("inlineBinding")) {
                    // do the inline binding element with the object
                    keepGoing &= this.evaluateInlineBindingElement(element, operandValue, results, cache, map, requestContext);
                } else if (element.getTagName().equals("otherwiseActions") && keepGoing) {
                    if (log.isDebugEnabled()) {
                        log.debug("evaluateInlineProfilerElement", "otherwiseActions");
                    }
                    // Same set of accepted actions as the profiler's otherwise-actions, including
                    // nested profilers.
                    for (Element actionElement = (Element) element.getFirstChild(); actionElement != null; actionElement = (Element) actionElement.getNextSibling()) {
                        try {
                            if (actionElement.getTagName().equals("actionRef")) {
                                this.addToBindingResults(this.getRuleResults(cache, requestContext, map, actionElement.getAttribute("name")), results);
                                RuleTrigger.addContentResourceCollectionName(RuleTrigger.getContentResourceCollectionName( actionElement.getAttribute("name"), requestContext),
                                                              getRuleName(), requestContext );
                            } else if (actionElement.getTagName().equals("ruleRef")) {
                                this.addToBindingResults(this.getRuleResults(cache, requestContext, map, actionElement.getAttribute("name")), results);
                                RuleTrigger.addContentResourceCollectionName(RuleTrigger.getContentResourceCollectionName( actionElement.getAttribute("name"), requestContext),
                                                              getRuleName(), requestContext );
                            } else if (actionElement.getTagName().equals("profiler")) {
                                this.addToBindingResults(this.evaluateProfilerElement(actionElement, cache, map, requestContext), results);
                            } else if (actionElement.getTagName().equals("inlineProfiler")) {
                                this.addToBindingResults(this.evaluateInlineProfilerElement(actionElement, cache, map, requestContext), results);
                            }
                        } catch (Exception e) {
                            if (log.isDebugEnabled()) {
                                log.debug("evaluateInlineProfilerElement", "Exception processing " + actionElement.getTagName(), e);
                            }
                        }
                    }
                } else if (element.getTagName().equals("alwaysActions")) {
                    if (log.isDebugEnabled()) {
                        log.debug("evaluateInlineProfilerElement", "alwaysActions");
                    }
                    // As in the profiler, always-actions recognise only actionRef and ruleRef
                    // children.
                    for (Element actionElement = (Element) element.getFirstChild(); actionElement != null; actionElement = (Element) actionElement.getNextSibling()) {
                        // wrap
                        try {
                            if (actionElement.getTagName().equals("actionRef")) {
                                this.addToBindingResults(this.getRuleResults(cache, requestContext, map, actionElement.getAttribute("name")), results);
                                RuleTrigger.addContentResourceCollectionName(RuleTrigger.getContentResourceCollectionName( actionElement.getAttribute("name"), requestContext),
                                                              getRuleName(), requestContext );
                            } else if (actionElement.getTagName().equals("ruleRef")) {
                                this.addToBindingResults(this.getRuleResults(cache, requestContext, map, actionElement.getAttribute("name")), results);
                                RuleTrigger.addContentResourceCollectionName(RuleTrigger.getContentResourceCollectionName( actionElement.getAttribute("name"), requestContext),
                                                              getRuleName(), requestContext );
                            }
                        } catch (Exception e) {
                            if (log.isDebugEnabled()) {
                                log.debug("evaluateInlineProfilerElement", "Exception processing " + actionElement.getTagName(), e);
                            }
                        }
                    }
                } else if (element.getTagName().equals("excludeActions")) {
                    if (log.isDebugEnabled()) {
                        log.debug("evaluateInlineProfilerElement", "excludeActions");
                    }
                    // A cached result that is not an array makes removeFromResults throw, which is
                    // logged below and skipped.
                    for (Element actionElement = (Element) element.getFirstChild(); actionElement != null; actionElement = (Element) actionElement.getNextSibling()) {
                        // wrap
                        try {
                            if (actionElement.getTagName().equals("actionRef")) {
                                this.removeFromResults(this.getRuleResults(cache, requestContext, map, actionElement.getAttribute("name")), results);
                            } else if (actionElement.getTagName().equals("ruleRef")) {
                                this.removeFromResults(this.getRuleResults(cache, requestContext, map, actionElement.getAttribute("name")), results);
                            }
                        } catch (Exception e) {
                            if (log.isDebugEnabled()) {
                                log.debug("evaluateInlineProfilerElement", "Exception processing " + actionElement.getTagName(), e);
                            }
                        }
                    }
                } else if (element.getTagName().equals("orderStatements")) {
                    // Order and limit apply to what this inline profiler has gathered by the time
                    // they appear.
                    this.handleSort(element, results);
                } else if (element.getTagName().equals("limitStatement")) {
                    this.handleLimit(element, results, cache, requestContext);
                }
            } catch (Exception e) {
                // One failing child is logged and the remaining children are still processed.
                if (log.isDebugEnabled()) {
                    log.debug("evaluateInlineProfilerElement", "Exception processing " + element.getTagName(), e);
                }
            }
        }

        if (log.isEntryExitEnabled()) {
            log.exiting(PznXMLBindingInterpreter.class.getName(), "evaluateInlineProfilerElement", results);
        }
        // return our results
        return results;
    }

    /**
     * Evaluates an inline binding element and runs its actions if the comparison matches.
     * @param inlineBinding
     * @param operandValue
     * @param results
     * @param cache
     * @param map
     * @param requestContext
     * @return false if the last comparison matched, true otherwise
     * @throws Exception
     */
    public boolean evaluateInlineBindingElement(Element inlineBinding, Object operandValue, RuleResultSet results, Map cache,
                                                Map map, RequestContext requestContext)
        throws Exception {
        // Evaluates one inline binding. Children are read in order: operation sets the comparison
        // operator, each operands element adds to the right-hand side, and each actions element
        // compares operandValue with what has been collected so far. A match runs that block's
        // actions. The return value is the negation of the last comparison made, or true if no
        // actions element was seen.
        if (log.isEntryExitEnabled()) {
            log.entering(PznXMLBindingInterpreter.class.getName(), "evaluateInlineBindingElement", new Object[] { inlineBinding,
                                                                                                                  operandValue,
                                                                                                                  results,
                                                                                                                  cache,
                                                                                                                  map,
                                                                                                                  requestContext });
        }

        boolean keepGoing = true;

        // vars
        String op = null;
        // op and operands are not reset after an actions element. A later actions block therefore
        // compares with the latest operation and with every operands value collected before it.
        Object operands = null;

        // get the grouping
        for (Element element = (Element) inlineBinding.getFirstChild(); element != null; element = (Element) element.getNextSibling()) {
            // nested quick catch
            try {
                if (element.getTagName().equals("operation")) {
                    op = element.getAttribute("operation");
                } else if (element.getTagName().equals("operands")) {
                    // The first operands result is kept as is, a second turns the single value
                    // into a Vector of both, and later ones are appended. Example: results 5, 7, 9
                    // give 5, then [5, 7], then [5, 7, 9]. If the first result is already a
                    // Collection, later results are added straight into that same collection
                    // object.
                    if (operands == null) {
                        operands = this.handleOperands(element, cache, requestContext);
                    } else {
                        if (!(operands instanceof Collection)) {
                            Vector v = new Vector();
                            v.add(operands);
                            v.add(this.handleOperands(element, cache, requestContext));
                            operands = new Vector(v);
                        } else {
                            ((Collection) operands).add(this.handleOperands(element, cache, requestContext));
                        }
                    }
                } else if (element.getTagName().equals("actions")) {
                    // keepGoing is overwritten, not combined, on every actions element, so only
                    // the last comparison decides the return value.
                    boolean compare = this.compare(operandValue, operands, op, requestContext);
                    keepGoing = !compare;
                    if (compare) {
                        // Matching actions accept references and nested profilers, merged into the
                        // caller-owned result set.
                        for (Element actionElement = (Element) element.getFirstChild(); actionElement != null; actionElement = (Element) actionElement.getNextSibling()) {
                            // catch each execution guy
                            try {
                                // run
                                if (actionElement.getTagName().equals("actionRef")) {
                                    this.addToBindingResults(this.getRuleResults(cache, requestContext, map, actionElement.getAttribute("name")), results);
                                    RuleTrigger.addContentResourceCollectionName(RuleTrigger.getContentResourceCollectionName( actionElement.getAttribute("name"), requestContext),
                                                                  getRuleName(), requestContext );
                                } else if (actionElement.getTagName().equals("ruleRef")) {
                                    this.addToBindingResults(this.getRuleResults(cache, requestContext, map, actionElement.getAttribute("name")), results);
                                    RuleTrigger.addContentResourceCollectionName(RuleTrigger.getContentResourceCollectionName( actionElement.getAttribute("name"), requestContext),
                                                                  getRuleName(), requestContext );
                                } else if (actionElement.getTagName().equals("profiler")) {
                                    this.addToBindingResults(this.evaluateProfilerElement(actionElement, cache, map, requestContext), results);
                                } else if (actionElement.getTagName().equals("inlineProfiler")) {
                                    this.addToBindingResults(this.evaluateInlineProfilerElement(actionElement, cache, map, requestContext), results);
                                }
                            } catch (Exception e) {
                                if (log.isDebugEnabled()) {
                                    log.debug("evaluateInlineBindingElement", "Exception processing " + actionElement.getTagName() + " in "
                                                                              + element.getTagName(), e);
                                }
                            }
                        }
                    }
                }
            } catch (Exception e) {
                // A failure on one child, including a throwing compare, is logged and the next
                // child still runs; keepGoing then keeps its previous value.
                if (log.isDebugEnabled()) {
                    log.debug("evaluateInlineBindingElement", "Exception processing " + element.getTagName() + " in "
                                                              + inlineBinding.getTagName(), e);
                }
            }
        }

        // return
        if (log.isEntryExitEnabled()) {
            log.exiting(PznXMLBindingInterpreter.class.getName(), "evaluateInlineBindingElement", Boolean.valueOf(keepGoing));
        }
        return keepGoing;
    }

    /**
     * Adds an array of resources or a result set to the results.
     * @param individuallyExecutedResults
     * @param ruleResults
     * @throws PersonalizationException
     */
    protected void addToBindingResults(Object individuallyExecutedResults, RuleResultSet ruleResults) throws PersonalizationException {
        // Merges either an array or a RuleResultSet into ruleResults. Array elements are cast to
        // Resource one by one, so a non-Resource element throws ClassCastException after the
        // earlier ones were already added. null and any other type, such as the recursion
        // sentinel, are ignored.
        if (log.isEntryExitEnabled()) {
            log.entering(PznXMLBindingInterpreter.class.getName(), "addToBindingResults", new Object[] { individuallyExecutedResults, ruleResults });
        }
        if (individuallyExecutedResults != null) {
            if (individuallyExecutedResults.getClass().isArray()) {
                for (int i = 0; i < ((Object[]) individuallyExecutedResults).length; i++) {
                    ruleResults.add((Resource) ((Object[]) individuallyExecutedResults)[i]);
                }
            } else if (individuallyExecutedResults instanceof RuleResultSet) {
                // A result set contributes its values() collection through addAll.
                ruleResults.addAll(((RuleResultSet) individuallyExecutedResults).values());
            }
        }
        if (log.isEntryExitEnabled()) {
            log.exiting(PznXMLBindingInterpreter.class.getName(), "addToBindingResults");
        }

    }

    /**
     * Removes each resource of the given array from the results.
     * @param individuallyExecutedResults
     * @param ruleResults
     * @throws PersonalizationException
     */
    protected void removeFromResults(Object individuallyExecutedResults, RuleResultSet ruleResults) throws PersonalizationException {
        // Removes each array element from ruleResults. The argument must be an Object[]: null or a
        // RuleResultSet throws at the cast before anything is removed, and callers catch that per
        // action.
        if (log.isEntryExitEnabled()) {
            log.entering(PznXMLBindingInterpreter.class.getName(), "removeFromResults", new Object[] { individuallyExecutedResults, ruleResults });
        }
        for (int i = 0; i < ((Object[]) individuallyExecutedResults).length; i++) {
            ruleResults.remove((Resource) ((Object[]) individuallyExecutedResults)[i]);
        }
        if (log.isEntryExitEnabled()) {
            log.exiting(PznXMLBindingInterpreter.class.getName(), "removeFromResults");
        }
    }

    /**
     * Handle sort/order statements
     * @param orderStatements
     * @param results
     * @throws PersonalizationException
     */
    protected void handleSort(Element orderStatements, RuleResultSet results) throws PersonalizationException {
        // Reorders results.values() according to the orderType attribute: "random" shuffles,
        // "sort" builds a multi-key comparator from the child elements, and any other value
        // changes nothing. Any exception is logged at debug level and swallowed, so a bad sort
        // spec never stops rule evaluation.
        if (log.isEntryExitEnabled()) {
            log.entering(PznXMLBindingInterpreter.class.getName(), "handleSort", new Object[] { orderStatements, results });
        }
        try {
                String type = orderStatements.getAttribute("orderType");
                if (type.equals("random")) {
                    // the Collections shuffle method will randomize the order of a List
                    // results is a List
                    Collections.shuffle(results.values());
                } else if (type.equals("sort")) {
                    PznOrderComparator comparator = new PznOrderComparator();
                    // for collecting up the order comparator
                    for (Element element = (Element) orderStatements.getFirstChild(); element != null; element = (Element) element.getNextSibling()) {
                        // Each child adds one sort key, in document order. Spaces are stripped
                        // from propertyName and sortOrder is passed through unchanged. Children
                        // missing either attribute, for which getAttribute gives an empty string,
                        // are skipped.
                        String name = removeMethodSpaces(element.getAttribute("propertyName"));
                        String orderType = element.getAttribute("sortOrder");
                        if (!orderType.equals("") && !name.equals("")) {
                            comparator.addCondition(name, orderType);
                        }
                    }
                    // sort
                    Collections.sort(results.values(), comparator);
                }
        } catch (Exception e) {
            if (log.isDebugEnabled()) {
                log.debug("handleSort", "Exception processing sort", e);
            }
        }

        // exiting
        if (log.isEntryExitEnabled()) {
            log.exiting(PznXMLBindingInterpreter.class.getName(), "handleSort");
        }
        // return
    }

    /**
     * Cuts the results down to the limit given by the statement's operand.
     * @param limitStatement
     * @param results
     * @param cache
     * @param requestContext
     * @throws PersonalizationException
     */
    protected void handleLimit(Element limitStatement, RuleResultSet results, Map cache, RequestContext requestContext) throws PersonalizationException {
        // Truncates results to a maximum size taken from the statement's first child, which is
        // evaluated with handleOperands.
        if (log.isEntryExitEnabled()) {
            log.entering(PznXMLBindingInterpreter.class.getName(), "handleLimit", new Object[] { limitStatement, results, cache, requestContext });
        }
        // limit
        int limit = -1;
        Element operand = (Element) limitStatement.getFirstChild();
        if (operand != null) {
            // return the object, if possible
            Object limitValue = this.handleOperands(operand, cache, requestContext);
            // The operand is parsed through its string form as a BigDecimal and truncated by
            // intValue, so "3.9" gives 3. A non-numeric string throws NumberFormatException, which
            // reaches the caller's per-element catch.
            if (limitValue != null)
                limit = (new BigDecimal(limitValue.toString())).intValue();
        }
        // handle it if limit has a value
        if (limit > 0) {
            // A limit of zero or less, or a missing operand, leaves results untouched. Otherwise
            // indices from size-1 down to limit are passed to remove: with size 5 and limit 3,
            // index 4 then index 3 go, leaving 3 entries. Working from the end keeps the lower
            // indices valid during the loop.
            int i = results.size() - 1;
            while (i >= limit) {
                // remove it
                results.remove(i);
                // decrement
                i--;
            }
        }

        // exiting
        if (log.isEntryExitEnabled()) {
            log.exiting(PznXMLBindingInterpreter.class.getName(), "handleLimit");
        }
        // return
    }

    /**
     * This method will remove any spaces in the method name
     **/
    private String removeMethodSpaces(String inString) {

        // Strips every space character from a property name before it is used as a sort key, so
        // "last Name" becomes "lastName". Only ' ' counts, not tabs or other whitespace, and a
        // string with no spaces is returned as the same object.
        String outString;
        if (inString.indexOf(' ') >= 0) {
            // A capacity of length minus one is enough because at least one space is known to be
            // dropped.
            StringBuffer tmpStr = new StringBuffer(inString.length() - 1);
            for (int i = 0; i < inString.length(); i++) {
                if (inString.charAt(i) != ' ') {
                    tmpStr.append(inString.charAt(i));
                }
            }
            outString = tmpStr.toString();
        } else {
            outString = inString;
        }
        return outString;
    }
}
