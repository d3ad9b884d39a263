/*
 * Turns the action element of a rule's XML into a SelectQuery, runs it against a named resource
 * collection and returns the matching resources. evaluateXML passes the rule element's first child
 * to evaluateActionXML, which walks that element's children. actionStatements become a nested
 * Predicate through evaluateActionStatements and evaluateActionCondition, orderStatements become
 * an OrderBy or a random-order flag, limitStatement becomes a Limit, collectionParams become
 * Conditions, and includeOnlyActions names a post filter. Query parts the caller supplies in
 * informationToPass are merged in, and doQuery then fetches resources through the collection's
 * resource domain. informationToPass is shared both ways: callers put flags into it, and doQuery
 * writes back sortability and caching details that evaluateActionXML reads afterwards to re-sort,
 * shuffle, filter and trim the results in memory.
 */
package com.ibm.websphere.personalization.rules;

import com.ibm.websphere.personalization.AbstractRuleExecutor;
import com.ibm.websphere.personalization.PersConfig;
import com.ibm.websphere.personalization.PersonalizationException;
import com.ibm.websphere.personalization.RequestContext;
import com.ibm.websphere.personalization.RuleTrigger;
import com.ibm.websphere.personalization.log.LogFactory;
import com.ibm.websphere.personalization.log.Logger;
import com.ibm.websphere.personalization.resources.ResourceDomainWrapper;
import com.ibm.websphere.personalization.resources.SortingResourceDomain;
import com.ibm.websphere.personalization.resources.collections.ResourceCollection;
import com.ibm.websphere.personalization.resources.collections.ResourceCollectionRegistry;
import com.ibm.websphere.query.base.ArithmeticCondition;
import com.ibm.websphere.query.base.Attribute;
import com.ibm.websphere.query.base.Condition;
import com.ibm.websphere.query.base.Constants;
import com.ibm.websphere.query.base.IAttribute;
import com.ibm.websphere.query.base.ILeftOperand;
import com.ibm.websphere.query.base.ILimit;
import com.ibm.websphere.query.base.IOrderBy;
import com.ibm.websphere.query.base.IOrderByExpression;
import com.ibm.websphere.query.base.IRightOperand;
import com.ibm.websphere.query.base.ISelectQuery;
import com.ibm.websphere.query.base.IValue;
import com.ibm.websphere.query.base.Limit;
import com.ibm.websphere.query.base.Operator;
import com.ibm.websphere.query.base.OrderBy;
import com.ibm.websphere.query.base.OrderByExpression;
import com.ibm.websphere.query.base.Predicate;
import com.ibm.websphere.query.base.PredicateBase;
import com.ibm.websphere.query.base.Query;
import com.ibm.websphere.query.base.SelectQuery;
import com.ibm.websphere.query.base.Value;
import com.ibm.websphere.query.callbacks.SqlSelectQueryCallback;

import java.math.BigDecimal;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Element;

/**
 * Interprets the action part of a rule XML into a query and runs it against
 * the rule's resource collection.
 */

public class PznXMLActionInterpreter extends PznXMLInterpreter {
  public static final String COPYRIGHT = "Licensed Materials - Property of Example Corp., 5724-E76 and 5724-E77, (C) Copyright Example Corp. 2001, 2004 - All Rights reserved. US Government Users Restricted Rights - Use, duplication or disclosure restricted by GSA ADP Schedule Contract with Example Corp.";

  private static Hashtable operationMap = new Hashtable();

  /**
   * Key for the query's cacheable flag. evaluateXML stores true under it in informationToPass,
   * while evaluateActionXML reads the flag from userInfo when it configures the query.
   */
  public static final String CACHEABLE_KEY = "WPCP_IS_QUERY_CACHEABLE";

  /**
   * When a condition's left attribute has this name, evaluateActionCondition treats the
   * condition's value as a rule name and replaces it with that rule's Predicate.
   */
  public static final String CM_NODE_PARENT = "parent";

  /**
   * Handled exactly like CM_NODE_PARENT: the condition's value is resolved as a rule name through
   * resolveRuleRef.
   */
  public static final String CM_NODE_CHILD = "child";

  private static final Logger log = LogFactory.getLog( PznXMLActionInterpreter.class );

  /**
   * Separate profiling log. Only doQuery writes to it, adding entry and exit records around the
   * resource lookup.
   */
  private static final Logger profLog=LogFactory.getProfilingLog();

  /**
   * Entry point for a content rule. It flags the executor stored under
   * "ibmpersonalization:ruleExecutor" as a content rule, so that entry must be present, since it
   * is cast and called without a null check. It then evaluates the action element, optionally
   * reorders the results with a caller-supplied comparator, and returns them as an array.
   */
  @Override
  public Object[] evaluateXML(RequestContext requestContext, Map userInfo, Map informationToPass) throws PersonalizationException {
    if (log.isEntryExitEnabled())
      log.entering(PznXMLActionInterpreter.class.getName(),"evaluateXML",new Object[] {requestContext,userInfo,informationToPass});
    ((AbstractRuleExecutor)informationToPass.get("ibmpersonalization:ruleExecutor")).setContentRule(true);
    // Queries start out marked cacheable; this entry lives in informationToPass, which is shared
    // with evaluateActionXML and doQuery.
    informationToPass.put(CACHEABLE_KEY,new Boolean(true));
    // The rule element's first child is the action element. It must be an Element node, or the
    // cast fails before any query is built.
    RuleResultSet ruleResultSet = evaluateActionXML((Element)getRuleElement().getFirstChild(), informationToPass,userInfo,requestContext);
    try {
      // A comparator under categorizationOrder sorts the result values in place. If sorting
      // throws, the error is logged and the results are returned in the order the query produced.
      if (informationToPass.get("ibmpersonalization:categorizationOrder") != null) {
        Collections.sort(ruleResultSet.values(), (Comparator)informationToPass.get("ibmpersonalization:categorizationOrder"));
      }
    }
    catch (Exception e) {
      log.error(PznXMLActionInterpreter.class.getName(),"evaluateXML","Categorization Failed",e);
    }
    if (log.isEntryExitEnabled())
      log.exiting(PznXMLActionInterpreter.class.getName(),"evaluateXML",ruleResultSet);
    return ruleResultSet.toArray();
  }


  /**
   * Returns only the condition tree of the action, with no query run, by evaluating the first
   * actionStatements child of the action element.
   */
  public Predicate resolvePredicate( Map userInfo) throws PersonalizationException {
    Element element = (Element)getRuleElement().getFirstChild();
    for (Element nextElement = (Element)element.getFirstChild();
         nextElement != null;
         nextElement = (Element)nextElement.getNextSibling()) {

      // Only the first actionStatements child counts. No RequestContext exists on this path, so
      // null is passed down to operand evaluation.
      if (nextElement.getTagName().equals("actionStatements")) {
        return evaluateActionStatements(nextElement, userInfo,null);
      }
    }

    // Reached when the action element has no actionStatements child.
    return null;

  }

  /**
   * Builds a SelectQuery from the action element's children and merges in any caller query under
   * "ibmpersonalization:addtionalQueryParams". It runs the query through doQuery, then
   * post-processes in a fixed order: post filter, random shuffle, in-memory re-sort when the
   * domain cannot sort, and finally a trim to the rule's limit. Any Throwable is handed to
   * handleException, and the result set built so far, possibly null, is returned.
   */
  protected RuleResultSet evaluateActionXML(Element element, Map informationToPass, Map userInfo, RequestContext requestContext) throws PersonalizationException {
     if (log.isEntryExitEnabled())
        log.entering(PznXMLActionInterpreter.class.getName(),"evaluateActionXML",new Object[] {element,informationToPass,userInfo,requestContext});
     boolean randomSort = false;
     RuleResultSet ruleResultSet = null;
     // -1 means no in-memory trim. A parsed limit overwrites it, and the last step cuts the result
     // list down to that many entries.
     int itemCount = -1;
     try {
        Predicate predicate = null;
        SelectQuery query = new SelectQuery();
        // The named collection is registered with RuleTrigger under this rule's name before the
        // query is assembled.
        String resourceCollection = element.getAttribute("resourceCollection");
        RuleTrigger.addContentResourceCollectionName(resourceCollection,getRuleName(),requestContext);
        Condition[] collectionParams = null ;
        String postFilter = null;
        // The children are read in document order, and that order matters: randomSort must already
        // be set when limitStatement is reached for the limit to be kept off the query.
        for (Element nextElement = (Element)element.getFirstChild(); nextElement != null; nextElement = (Element)nextElement.getNextSibling()) {
           if (nextElement.getTagName().equals("actionStatements")) {
              predicate = evaluateActionStatements(nextElement,userInfo,requestContext);
              query.setPredicate(predicate);
           }
           else if (nextElement.getTagName().equals("orderStatements")) {
        	   String orderType = nextElement.getAttribute("orderType");
        	   // A "sort" orderType yields an OrderBy pushed into the query. "random" only sets a
        	   // flag, and the shuffle happens after the results come back.
        	   if (orderType.equals("sort")) {
        		   query.setOrderBy(evaluateSortStatement(nextElement));
        	   } else if (orderType.equals("random")) {
        		   randomSort = true;
        	   }
           }
           else if (nextElement.getTagName().equals("limitStatement")) {
        	   ILimit limitStmt = evaluateLimitStatment(nextElement,userInfo,requestContext);
        	   // With random ordering, the limit stays off the query so the whole matching set is
        	   // fetched, shuffled and then trimmed. For example, 20 matches with a limit of 3
        	   // yields all 20 shuffled and cut to 3. Without randomSort, the domain applies the
        	   // limit itself.
        	   if (!randomSort) {
        		   query.setLimit(limitStmt);
        	   }
        	   // A limit with no value, or one that evaluates to null, sets no limit.
        	   if (limitStmt != null) {
        		   itemCount = limitStmt.getLimitValue();
        	   }
           }
           else if (nextElement.getTagName().equals("collectionParams")) {
             	// Collection parameters go both onto the query and, through doQuery, into the
             	// choice of resource domain.
             	collectionParams = evaluateCollectionParams(nextElement,userInfo,requestContext);
             	query.setCollectionParams(collectionParams);
           }
           else if (nextElement.getTagName().equals("includeOnlyActions")) {
        	   // Each filter child overwrites postFilter, so the name of the last child is the one
        	   // used.
        	   for (Element filterElem = (Element)nextElement.getFirstChild(); filterElem != null; filterElem = (Element)filterElem.getNextSibling()) {
        		   postFilter = filterElem.getAttribute("name");
        	   }
        	   
           }
        }
        
        // Optional query parts supplied by the caller. Their pagination, predicate, limit and
        // ordering are folded into the rule's query below.
        Query additionalQueryInfo = (Query)informationToPass.get("ibmpersonalization:addtionalQueryParams");
        if (additionalQueryInfo != null) {
        	if (log.isDebugEnabled())
        		log.debug("evaluateActionXML","found additional query "+additionalQueryInfo);
        	
        	// The caller's pagination replaces the query's pagination without any merging.
        	if (additionalQueryInfo.getPagination() != null) {
        		query.setPagination(additionalQueryInfo.getPagination());
        	}
        	
        	// check predicate settings
        	if (additionalQueryInfo.getPredicate() != null)
        	{
        		// need to AND the queries together
        		Predicate combinedPredicate = new Predicate();
        		// Both conditions must hold. For a caller predicate P and a rule predicate R, the
        		// query becomes P AND R.
        		combinedPredicate.setOperator(Constants.OP_AND);
        		combinedPredicate.addPredicateBase(additionalQueryInfo.getPredicate());
        		combinedPredicate.addPredicateBase(query.getPredicate());
        		
        		query.setPredicate(combinedPredicate);
        	}
        	
        	// check limit / orderby for SELECT queries
        	if (additionalQueryInfo instanceof ISelectQuery) {
        		// The smaller limit wins. With a rule limit of 10, a caller limit of 5 replaces
        		// it, while a caller limit of 20 leaves 10. itemCount keeps the rule's own value,
        		// so the final trim still uses the rule limit.
        		if ((((ISelectQuery)additionalQueryInfo).getLimit() != null) && 
        			((query.getLimit() == null) || (((ISelectQuery)additionalQueryInfo).getLimit().getLimitValue() < query.getLimit().getLimitValue())))
        		{
        			query.setLimit(((ISelectQuery)additionalQueryInfo).getLimit());
        		}
        		
        		// order by
        		if (((ISelectQuery)additionalQueryInfo).getOrderBy() != null) {
        			// use the new ordering
        			IOrderBy newOrderBy = ((ISelectQuery)additionalQueryInfo).getOrderBy();
        			// When both orderings exist, the caller's expressions come first and the
        			// rule's are appended. Caller keys therefore decide the order, and rule keys
        			// only break ties.
        			if (query.getOrderBy() == null) {
        				query.setOrderBy(newOrderBy);
        			} else {
        				// get existing expressions and create a new OrderBy object
        				IOrderByExpression[] existingOrderBy = query.getOrderBy().getOrderByExpressions();
        				OrderBy orderByToUse = new OrderBy();
        				orderByToUse.setOrderByExpressions(newOrderBy.getOrderByExpressions());
        				for (int i=0; i < existingOrderBy.length; i++) {
        					orderByToUse.addOrderByExpression(existingOrderBy[i]);
        				}
        				query.setOrderBy(orderByToUse);
        			}
        		}
        	}
        }
        
        // The cacheable flag is read from userInfo, not from informationToPass, and is passed to
        // the query as is, including null when the key is absent.
        query.setCacheable((Boolean)userInfo.get(PznXMLActionInterpreter.CACHEABLE_KEY));
        ruleResultSet = doQuery(query, resourceCollection,collectionParams, informationToPass,userInfo,requestContext);
        
        // The post filter exchanges data through informationToPass. Results go in under
        // "pzn.filter.ResultsToFilter", the filter rule named by postFilter runs, and its output
        // is read back from "pzn.filter.FilteredResults".
        if (postFilter != null) {
        	informationToPass.put("pzn.filter.ResultsToFilter", ruleResultSet);
        	PostFilterRuleExecutor pfre = PostFilterRuleExecutor.getInstance();
        	pfre.runRule(null,postFilter, informationToPass,requestContext);
        	ruleResultSet = (RuleResultSet)informationToPass.get("pzn.filter.FilteredResults");
        }
        // Shuffling follows filtering, so the trim below takes a random subset of what survived
        // the filter.
        if (randomSort) {
        	randomizeResults(ruleResultSet);
        }
        try {
           // doQuery records whether the domain could apply the ordering. When it could not, the
           // results are sorted here in memory. If the flag is missing, the unboxing throws, and
           // the catch below logs that and leaves the order unchanged.
           if (!((Boolean)informationToPass.get("WPCP_IS_QUERY_SORTABLE")).booleanValue()) {
           	if (query.getOrderBy() != null) {
             	resortResults(query.getOrderBy(),ruleResultSet);
           	}
        	}
        }
        catch (Exception e) {
          log.error(PznXMLActionInterpreter.class.getName(), "evaluateActionXML", "Resorting Failed", e);
        }
        // The trim comes last, after filtering, shuffling and re-sorting, so the kept items are
        // the first ones in the final order.
        if (itemCount > -1) {
           ruleResultSet.limit(itemCount);
        }
     } catch (Throwable t) {
        // Any failure in building or running the query ends up here, with an empty message.
        handleException(t,"",requestContext);
     }

     if (log.isEntryExitEnabled())
        log.exiting(PznXMLActionInterpreter.class.getName(), "evaluateActionXML", ruleResultSet);
     return ruleResultSet;
  }

  /**
   * Finds the resource collection by name, picks its resource domain (with collection parameters
   * when present), runs the query and copies the enumerated resources into a fresh RuleResultSet.
   * Along the way it writes "WPCP_IS_QUERY_SORTABLE" and caching or count details into
   * informationToPass for the caller to read. Failures go to handleException, and the set built so
   * far is returned.
   */
  private RuleResultSet doQuery(SelectQuery query, String collection,Condition[] collectionParams, Map informationToPass, Map userInfo, RequestContext requestContext) throws PersonalizationException {
     if (log.isEntryExitEnabled())
        log.entering(PznXMLActionInterpreter.class.getName(), "doQuery", new Object[] {query,collection,collectionParams,userInfo,requestContext});
     if (profLog.isEntryExitEnabled())
       profLog.entering(PznXMLActionInterpreter.class.getName(), "doQuery", new Object[] {query,collection,collectionParams,userInfo,requestContext});
     RuleResultSet ruleResultSet = new RuleResultSet();
     try {
        // An unknown collection name raises PersonalizationException. The catch below passes it to
        // handleException.
        ResourceCollection resCollection = ResourceCollectionRegistry.getResourceCollection(collection,requestContext);
        if (resCollection == null) {
       	 throw new PersonalizationException("ResourceCollection not found for "+collection);
        }
        resCollection.getResourceClass();
        ResourceDomainWrapper rdw;
        // With collection parameters, the domain comes from getResourceDomainWithCollectionParams.
        // Otherwise the collection's plain domain is used.
        if (collectionParams == null) {
        	rdw = resCollection.getResourceDomain(requestContext);
        } else {
        	rdw = resCollection.getResourceDomainWithCollectionParams(collectionParams,requestContext);
        }
        // Building SQL text from the query is only for the debug log. Any failure there is
        // swallowed so it cannot affect the lookup.
        if (log.isDebugEnabled()) {
        	// try to log the query - this may or may not work
            try {
                String selectExpression = new SqlSelectQueryCallback().buildSelectQuery(query);
                log.debug("doQuery",selectExpression);
            } catch (Exception e) {
            	//ignored
            }
	    }
        Enumeration enumeration = null;
        if (rdw != null) {
        	boolean maxAvailableItems = false;
        	// The request flag may be a Boolean or a String. It is parsed from its string form, so
        	// only "true" in any case turns it on.
        	if ((informationToPass != null) && (informationToPass.get("ibmpersonalization:maxAvailableItems") != null))
        	{
        		maxAvailableItems = Boolean.valueOf(informationToPass.get("ibmpersonalization:maxAvailableItems").toString()).booleanValue();
        	}
        	enumeration = rdw.findResourcesByQuery(query,maxAvailableItems, requestContext);
        	// The same key carries both the request and the answer: when the count was asked for,
        	// the flag is replaced by a Long with the domain's maximum available items. Otherwise
        	// the domain's caching state, cached item count and first page retrieved are stored
        	// instead.
        	if ((informationToPass == null) || (maxAvailableItems)) {
        		if (informationToPass != null) {
        			informationToPass.put("ibmpersonalization:maxAvailableItems",new Long(rdw.getMaxAvailableItems()));
        		}
        	}
        	else {
        		// set some information into the rules property map
        		informationToPass.put("ibmpersonalization:allItemsCached",new Boolean(rdw.getAllItemsCached()));
        		informationToPass.put("ibmpersonalization:cachedItems",new Integer(rdw.getItemsCached()));
        		informationToPass.put("ibmpersonalization:firstPageRetrieved", new Integer(rdw.getFirstPageRetrieved()));
        	}
           // A sorting-aware domain reports whether it can apply this ordering. Any other domain
           // is assumed to have sorted, so evaluateActionXML skips the in-memory re-sort.
           if (rdw instanceof SortingResourceDomain) {
        	   informationToPass.put("WPCP_IS_QUERY_SORTABLE", ((SortingResourceDomain)rdw).orderBySupported(query.getOrderBy()));
           } else {
        	   informationToPass.put("WPCP_IS_QUERY_SORTABLE", Boolean.TRUE);
           }

        }
        else {
           // With no domain, no query runs and enumeration stays null. The flag is still set so
           // the caller's unboxing finds a value.
           informationToPass.put("WPCP_IS_QUERY_SORTABLE", Boolean.TRUE);
           if (log.isDebugEnabled())
              log.debug("doQuery", "RuntimeResourceDomain not found");
        }
        // Copies whatever the enumeration yields into the result set. The list keeps the order the
        // domain returned.
        addToResults(enumeration,ruleResultSet);
     } catch (Throwable t) {
        handleException(t,"Exception Thrown in PznXMLActionInterpreter.doQuery()",requestContext);
     }

     if (log.isEntryExitEnabled())
        log.exiting(PznXMLActionInterpreter.class.getName(), "doQuery", ruleResultSet);
     if (profLog.isEntryExitEnabled())
       profLog.exiting(PznXMLActionInterpreter.class.getName(), "doQuery", ruleResultSet);
     return ruleResultSet;
  }

  /**
   * Turns each child of a collectionParams element into a Condition through
   * evaluateActionCondition, keeping document order. A null element or a wrong tag raises
   * IllegalArgumentException. A child that is not actionCondition raises IllegalStateException,
   * and no children yield an empty array.
   */
  private Condition[] evaluateCollectionParams(Element collectionParamsElement, Map userInfo, RequestContext requestContext) throws PersonalizationException {
	  if (collectionParamsElement == null) {
     	 throw new IllegalArgumentException("collectionParamsElement cannot be null");
      }
    	 
      if (!"collectionParams".equals(collectionParamsElement.getTagName())) {
   	 	throw new IllegalArgumentException("argument is not a collectionParams element");
      }
      List paramList = new ArrayList();
      for (Element collectionParamElem = (Element)collectionParamsElement.getFirstChild(); collectionParamElem != null; collectionParamElem = (Element)collectionParamElem.getNextSibling()) {
    	  // Every child must be an actionCondition element, and each child node must be an Element
    	  // for the cast in the loop header to succeed.
    	  if (!"actionCondition".equals(collectionParamElem.getTagName())) {
    	       throw new IllegalStateException("Invalid rule xml.  Expected actionStatement element, saw : " +
    	                                       collectionParamElem.getTagName() +
    	                                       "for element " + collectionParamElem);
    	  }
      
	      if (collectionParamElem == null) {
	     	 throw new IllegalArgumentException("collectionParamsElement cannot be null");
	      }
	    	 
	      if (!"actionCondition".equals(collectionParamElem.getTagName())) {
	   	 	throw new IllegalArgumentException("argument is not a collectionParams element");
	      }
	      
	      // Each condition is evaluated exactly as in actionStatements, including operator mapping
	      // and value typing.
	      paramList.add(evaluateActionCondition(collectionParamElem, userInfo,requestContext));
      }
      return (Condition[])paramList.toArray(new Condition[0]);
  }
  
  private RuleResultSet doQuery(SelectQuery query, String collection, Map userInfo, RequestContext requestContext) throws PersonalizationException {
      return doQuery(query,collection,null, null,userInfo,requestContext);
  }

  private boolean includePreviewUser(Predicate predicate,String previewUserId, Map userInfo, RequestContext requestContext) {

     if (log.isEntryExitEnabled())
        log.entering(PznXMLActionInterpreter.class.getName(),"includePreviewUser",new Object[] {predicate,previewUserId,userInfo,requestContext});

        boolean addUser = false;
        try {
           PredicateBase[] bases = predicate.getPredicateBases();
           String operationString = predicate.getOperator().getName();
           boolean and = operationString.equals("AND") ? true : false;
           addUser = and ? true : false;
           for (int i = 0; i < bases.length; i++) {
              boolean matchesConditions = false;
              if (bases[i] instanceof Predicate) {
                 matchesConditions = includePreviewUser((Predicate)bases[i],previewUserId,userInfo,requestContext);
              }
              else if (bases[i] instanceof Condition) {
                 matchesConditions = executePreviewUserCondition((Condition)bases[i], previewUserId, userInfo,requestContext);
              }
              if (and) {  //if operation is AND, includes only if every condition evaluates to true
                 addUser = addUser & matchesConditions;
              }
              else {  //if operation is OR, includes if any condition evaluates to true
                 addUser = addUser | matchesConditions;
              }
           }
        } catch (Exception e) {
           e.printStackTrace(System.out);
        }

     if (log.isEntryExitEnabled())
        log.exiting(PznXMLActionInterpreter.class.getName(), "includePreviewUser", Boolean.valueOf(addUser));

     return addUser;
  }


  private boolean executePreviewUserCondition(Condition cond,String previewId, Map userInfo, RequestContext requestContext) {
     if (log.isEntryExitEnabled())
        log.entering(PznXMLActionInterpreter.class.getName(),"executePreviewUserCondition",new Object[] {cond,previewId,userInfo,requestContext});
     boolean matchesCondition = false;
     try {
        Object actualValue = null; //user's actual value
        //if left operand is arithmetic condition, perform arithmetic operation
        if (cond.getLeftOperand() instanceof ArithmeticCondition) {
          performArithmeticCondition((ArithmeticCondition) cond.getLeftOperand(),previewId,userInfo,requestContext);
        }
        else {
          Attribute attribute = (Attribute)cond.getLeftOperand();
          performEvalAttribute(null,attribute.getName(),"pzn.user",previewId,userInfo,requestContext);  //check if preview user matches this condition
        }
        String operationString = cond.getOperator().getName();
        IRightOperand[] rightOperands = cond.getRightOperands();
        Object valueToCheck = null;
        if (rightOperands.length == 1) {
           valueToCheck = ((Value)rightOperands[0]).getValueString();
           int type = ((Value)rightOperands[0]).getDataType();
           // convert String to SQL Date
           if (type == java.sql.Types.DATE) {
             convertValueToSQLDate(valueToCheck,requestContext);
           }
           // convert String to SQL Timestamp
           else if (type == java.sql.Types.TIMESTAMP) {
              convertValueToSQLTimestamp(valueToCheck,requestContext);
           }
           // convert String to SQL Time
           else if ((type == java.sql.Types.TIME) || (type == 94)) {
              convertValueToSQLTime(valueToCheck,requestContext);
           }
           else if (valueToCheck.equals(Constants.VALUE_NULL)) {
              valueToCheck = null;
           }
        }
        else if (rightOperands.length > 1) {
           Object[] multiValueToCheck = new Object[rightOperands.length];
           for (int i = 0; i < rightOperands.length; i++) {
             multiValueToCheck[i] = ((Value)rightOperands[i]).getValueString();
             int type = ((Value)rightOperands[i]).getDataType();
             // convert to SQL Date
             if (type == java.sql.Types.DATE) {
               multiValueToCheck[i] = convertValueToSQLDate(multiValueToCheck,requestContext);
             }
             // convert to SQL Timestamp
             else if (type == java.sql.Types.TIMESTAMP) {
               multiValueToCheck[i] = convertValueToSQLTimestamp(multiValueToCheck,requestContext);
             }
             else if ((type == java.sql.Types.TIME) || (type == 94)) {
               multiValueToCheck[i] = convertValueToSQLTime(multiValueToCheck,requestContext);
             }
           }
           valueToCheck = multiValueToCheck;
        }
        matchesCondition = false;
     } catch (Exception e) {
        //ignored
     }

     if (log.isEntryExitEnabled())
        log.exiting(PznXMLActionInterpreter.class.getName(), "executePreviewUserCondition", Boolean.valueOf(matchesCondition));
     return matchesCondition;
  }


  //evaluate arithmetic condition
  private Object performArithmeticCondition(ArithmeticCondition cond,String previewUserId, Map userInfo, RequestContext requestContext)throws PersonalizationException {
     Object currentTotal = null;
     String arithmeticOperation = cond.getArithmeticOperation();
     ILeftOperand[] elements = cond.getArithmeticConditionElements();
     for (int i = 0; i < elements.length; i++) {
        if (elements[i] instanceof ArithmeticCondition) {
           currentTotal = performArithmeticOperation(currentTotal,performArithmeticCondition((ArithmeticCondition)elements[i],previewUserId,userInfo,requestContext),arithmeticOperation);
        }
        else if (elements[i] instanceof Attribute) {
           Attribute attr = (Attribute) elements[i];
           currentTotal = performArithmeticOperation(currentTotal,(new Double(
                 performEvalAttribute(null,attr.getName(),"pzn.user",previewUserId,userInfo,requestContext).toString())),arithmeticOperation);
        }
        else if (elements[i] instanceof Value) {
           currentTotal = performArithmeticOperation(currentTotal,(new Double(((Value)elements[i]).getValueString())),arithmeticOperation);
        }
     }
     return currentTotal;
  }

  /**
   * Resorts the results according to the given order by expressions.
   */
  public static void resortResults(IOrderBy orderBy, RuleResultSet ruleResultSet) {
     if (log.isEntryExitEnabled())
        log.entering(PznXMLActionInterpreter.class.getName(),"resortResults",new Object[] {orderBy ,ruleResultSet });
     if (orderBy != null) {
        IOrderByExpression[] sortStatements = orderBy.getOrderByExpressions();
        PznOrderComparator comp = new PznOrderComparator();
        for (int i = 0; i < sortStatements.length; i++) {
           // Each order-by element must be an Attribute, since the cast fails otherwise. Only its
           // property name is used.
           String prpName = ((Attribute)sortStatements[i].getOrderByElement()).getName();
           String order;
           // Only the exact name "DES" means descending. Any other operator name sorts ascending.
           if (sortStatements[i].getOperator().getName().equals("DES")) {
              order = "descending";
           }
           else { order = "ascending";}
           if(log.isDebugEnabled())
              log.debug(PznXMLActionInterpreter.class.getName(),"getter & direction",new Object[] {prpName,order});
           // Expressions with an empty property name are skipped. order is always set by the
           // branch above, so that half of the test never skips.
           if (!order.equals("") && !prpName.equals("")) {  //skip undefined prop/order
              comp.addCondition(prpName,order);
           }
        }
        // Collections.sort is a stable merge sort, so items that compare equal keep the order the
        // query returned them in.
        java.util.Collections.sort(ruleResultSet.values(),comp);
     }
  }

  /**
   * Builds an OrderBy from the sort statements of the rule XML.
   * @param sortStatements Element
   * @return OrderBy
   */
  public OrderBy evaluateSortStatement(Element sortStatements) {
	  if (log.isEntryExitEnabled())
	     log.entering(PznXMLActionInterpreter.class.getName(),"evaluateSortStatement",sortStatements);
	  OrderBy orderBy = new OrderBy();
	  for (Element nextElement = (Element)sortStatements.getFirstChild(); nextElement != null; nextElement = (Element)nextElement.getNextSibling()) {
	        OrderByExpression oNext = new OrderByExpression();
	        oNext.setOperator(getOrderDirection(nextElement.getAttribute("sortOrder")));
	        oNext.setOrderByElement(new Attribute(nextElement.getAttribute("propertyName")));
	        orderBy.addOrderByExpression(oNext);
	  }
	  if (log.isEntryExitEnabled())
	     log.exiting(PznXMLActionInterpreter.class.getName(), "evaluateSortStatement", orderBy);
	  return orderBy;
  }

	  /**
	   * Reads the limit from the first child of limitStatement through handleOperands. It returns
	   * null when there is no child or the value is null, and evaluateActionXML then neither
	   * limits the query nor trims the results.
	   */
	  public ILimit evaluateLimitStatment(Element limitStatement, Map userInfo, RequestContext requestContext) throws PersonalizationException {
		  if (log.isEntryExitEnabled())
			  log.entering(PznXMLActionInterpreter.class.getName(),"evaluateLimitStatment",new Object[] {limitStatement,userInfo,requestContext});
	        ILimit limit = null;
	        Element sizeElem = (Element)limitStatement.getFirstChild();
	        if (sizeElem != null) {
	        	Object value = handleOperands( sizeElem, userInfo,requestContext);
	        	if (value != null) {
	        		// The value goes through its string form and BigDecimal, so numeric strings
	        		// work and any fractional part is dropped. "7.9" gives a limit of 7. A
	        		// non-numeric string throws NumberFormatException.
	        		int limitCount = new BigDecimal(value.toString()).intValue();
	        		limit = new Limit(limitCount);
	        	}
	        }
	      if (log.isEntryExitEnabled())
		     log.exiting(PznXMLActionInterpreter.class.getName(), "evaluateLimitStatement", limit);
		  return limit;
	  }

  /**
   * Interprets rule XML to extract search conditions and criteria.  Stores these in a
   * Predicate Object.
   * @param actionStatements Element
   * @return Predicate
   */
  private Predicate evaluateActionStatements(Element actionStatements, Map userInfo,RequestContext requestContext)
          throws PersonalizationException {
	  if (log.isEntryExitEnabled())
		     log.entering(PznXMLActionInterpreter.class.getName(),"evaluateActionStatements",new Object[] {actionStatements,userInfo,requestContext});
     // Builds one level of the condition tree. Its operator comes from the operation attribute,
     // and its children are conditions, nested statements or a resource instance.
     Predicate predicate = new Predicate();
     String operationString = actionStatements.getAttribute("operation");
     if (log.isDebugEnabled())
  	   log.debug("evaluateActionStatements","operationString",operationString);
     // An operator is required once there is more than one child node. getChildNodes counts every
     // node type, text nodes included. A single child may omit the operator.
     if (!"".equals(operationString) && operationString != null) {
        predicate.setOperator(getOperator(operationString));
     }
     else if (actionStatements.getChildNodes().getLength() > 1) {
        throw new PersonalizationException(
              "Invalid rule XML.  ActionStatements element must contain an operator attribute if ActionStatements contains more than one child statement: " +
              actionStatements.toString());
     }
     // Each child node must be an Element, or the cast in the loop header fails. Tags not handled
     // below are ignored.
     for (Element child = (Element) actionStatements.getFirstChild(); child != null; child = (Element) child.getNextSibling()) {

        if (child.getTagName().equals("actionCondition")) {
           Condition cond = evaluateActionCondition(child,userInfo,requestContext);
           if (!(cond instanceof Condition)) {
              predicate.addPredicateBase(cond);
           }
           else {
              // "between but not equal" becomes BETWEEN AND <> lower AND <> upper
              if (cond.operatorNameEquals("isBetweenButNotEqual")) {
                 // "Between but not equal" becomes BETWEEN with both bounds excluded. For bounds 5
                 // and 10, that is x BETWEEN 5 AND 10 AND x <> 5 AND x <> 10. It relies on
                 // evaluateActionCondition having placed the lower bound first.
                 Predicate target = new Predicate();
                 target.setOperator(new Operator("AND"));
                 cond.setOperator(new Operator("BETWEEN"));
                 target.addPredicateBase(cond);
                 Condition cond1 = new Condition(cond.getLeftOperand(), new Operator("<>"), cond.getRightOperands()[0]);
                 Condition cond2 = new Condition(cond.getLeftOperand(), new Operator("<>"), cond.getRightOperands()[1]);
                 target.addPredicateBase(cond1);
                 target.addPredicateBase(cond2);
                 predicate.addPredicateBase(target);
              }
              else {
                 predicate.addPredicateBase(cond);
              }
           }
        }
        else if (child.getTagName().equals("actionStatements")) {
           // Nested actionStatements recurse, giving a Predicate inside this one with its own
           // operator.
           predicate.addPredicateBase(evaluateActionStatements(child,userInfo,requestContext));
        }
        else if (child.getTagName().equals("resourceInstance")) {
           // A resourceInstance child replaces the whole predicate, dropping the operator and any
           // conditions added before it. Later siblings are added to the new predicate.
           predicate = evaluateResourceInstance(child);
        }
     }
     if (log.isEntryExitEnabled())
	     log.exiting(PznXMLActionInterpreter.class.getName(), "evaluateActionStatements", predicate);
     return predicate;
  }

  /**
   * Gets the search condition and criteria from an element and stores it in a Predicate Object.
   * @param resource Element
   * @return Predicate
   */
  public Predicate evaluateResourceInstance(Element resource) {
	  if (log.isEntryExitEnabled())
	     log.entering(PznXMLActionInterpreter.class.getName(),"evaluateResourceInstance",resource);
      // Builds a single equality test of the keyField's id against the value and type attributes
      // of the resource element, not of the keyField.
      Predicate prd = new Predicate();
      Condition cond = new Condition();
      for (Element child = (Element) resource.getFirstChild(); child != null; child = (Element) child.getNextSibling()) {
         if (child.getTagName().equals("keyField")) {
            cond.setLeftOperand(new Attribute(child.getAttribute("id")));
            cond.setOperator(getOperator("equal"));
            cond.addRightOperand(new Value(resource.getAttribute("value"),resource.getAttribute("type")));
            prd.addPredicateBase(cond);
         }
      }
	  if (log.isEntryExitEnabled())
	     log.exiting(PznXMLActionInterpreter.class.getName(), "evaluateResourceInstance", prd);
      return prd;
  }

  /**
   * Retrieves the search conditions from a rule and stores them in a Condition Object.
   * @param actionCondition Element
   * @return Condition
   */
  public Condition evaluateActionCondition(Element actionCondition, Map userInfo, RequestContext requestContext ) throws PersonalizationException {
	  if (log.isEntryExitEnabled())
		     log.entering(PznXMLActionInterpreter.class.getName(),"evaluateActionCondition",new Object[] {actionCondition,userInfo,requestContext});
      ArrayList valuesList = new ArrayList();  //used to order the bounds of BETWEEN conditions
      // Builds one Condition from its children. actionOperands sets the left side, operation sets
      // the operator, and each operands element adds right-side values typed by the left operand.
      // BETWEEN bounds are then ordered low to high, and parent or child references are resolved
      // into rule predicates.
      Condition cond = new Condition();
      boolean lowercaseValue = false;
	   for (Element actionConditionChild = (Element) actionCondition.getFirstChild();
	        actionConditionChild != null;
	        actionConditionChild = (Element) actionConditionChild.getNextSibling()) {
	       if(log.isDebugEnabled())
	    	   log.debug("evaluateActionCondition","actionConditionChild",actionConditionChild.getTagName());
	       // actionOperands must precede operands, since value typing reads the left operand's
	       // data type. It also decides whether string values are lowercased.
	       if (actionConditionChild.getTagName().equals("actionOperands")) {   //set left side of condition
	          cond.setLeftOperand(evaluateActionOperands(actionConditionChild, userInfo,requestContext));
	          lowercaseValue = evaluateForWcmUser(actionConditionChild);
	       }
	       else if (actionConditionChild.getTagName().equals("operation")) {  //get operation
	          Operator oper = getOperator(actionConditionChild.getAttribute("operation"));
	          cond.setOperator(oper);
	          // IS and ISNOT test against the NULL marker value. The loop stops here, so any
	          // children after the operation are ignored.
	          if (oper.getName().equals("IS") || oper.getName().equals("ISNOT")) {
	             cond.addRightOperand(new Value(Constants.VALUE_NULL));
	             break;
	          }
	       }
	       else if (actionConditionChild.getTagName().equals("operands")) {  //get right side of condition
	          // Each operand value is recorded in valuesList in its raw form so the BETWEEN bounds
	          // can be compared natively after the loop.
	          Object val = handleOperands(actionConditionChild,userInfo,requestContext);
	          if ((val instanceof String) && lowercaseValue) {
	        	  val = ((String)val).toLowerCase();
	          }
	          valuesList.add(val);
	          if(log.isDebugEnabled())
	       	   log.debug("evaluateActionCondition","Value = ",new Object[] {val,(val != null ? val.getClass() : null)});
	          if (val != null && !val.getClass().isArray()) {
	             if(log.isDebugEnabled())
	 		       	   log.debug("evaluateActionCondition","Value is not an array", new Object[] {val,new Boolean(val.getClass().isArray())});	        	    
	        	  // A LIKE whose value class maps to a different SQL type than the property is
	        	  // switched to MVANY. For example, a String value against a property whose type
	        	  // maps to -1 gives VARCHAR against -1, so the condition becomes MVANY.
	        	  if (getType(val.getClass().getName()) != cond.getLeftOperand().getDataType() &&
	                  cond.getOperator().getName().equals("LIKE")) {
                   // a LIKE whose value type differs from the property type is run as MVANY
                   if(log.isDebugEnabled())
                	   log.debug("evaluateActionCondition","Setting operator to MVANY", new Object[] {val});
                   cond.setOperator(new Operator("MVANY"));
                } 
                
	 	          // Scalar values are stored as strings typed with the left operand's SQL type. A
	 	          // null value adds no right operand but is still recorded in valuesList.
	 	          cond.addRightOperand(new Value(val.toString(), cond.getLeftOperand().getDataType()));
	          }
	          else if (val != null) {
	        	  if(log.isDebugEnabled())
		       		   log.debug("evaluateActionCondition","Value is an array", new Object[] {val,new Boolean(val.getClass().isArray())});	        	    
		          // An array value must be an Object array. Each element becomes its own right
		          // operand, typed like the left side.
		          Object[] values = (Object[]) val;
		          for (int k = 0; k < values.length; k++){
		              cond.addRightOperand(new Value(values[k].toString(), cond.getLeftOperand().getDataType()));
		              if(log.isDebugEnabled())
		        		   log.debug("evaluateActionCondition","addRightOperand", new Object[] {values[k].toString(),Integer.valueOf(cond.getLeftOperand().getDataType())});	        	    	              
	          }
	        }
	     }
	  }//end iterate all children
	  
	  // Bounds are swapped when the first is greater. "Between 10 and 5" becomes operands 5 and
	  // 10. This needs at least two recorded values, and it reorders the operand array that was
	  // read before the swap.
	  if (cond.getOperator().getName().equals("BETWEEN") || cond.getOperator().getName().equals("isBetweenButNotEqual")) {
	     IRightOperand[] rhs = cond.getRightOperands();
	     if (compare(valuesList.get(0), valuesList.get(1), "greaterThan",requestContext)) {
	        IRightOperand tmp = rhs[0];
	        rhs[0] = rhs[1];
	        rhs[1] = tmp;
	        cond.setRightOperands(rhs);
	     }
	  }
	  
	  ILeftOperand lhsOper = cond.getLeftOperand();
	  IRightOperand[] rhsOper = cond.getRightOperands();
      // For a parent or child attribute, the first value names a rule. The right side is replaced
      // by that rule's Predicate from resolveRuleRef.
      if (lhsOper instanceof IAttribute && rhsOper.length > 0 && rhsOper[0] instanceof IValue) {
         if (((IAttribute)lhsOper).getName().equals(CM_NODE_PARENT)) {
            cond.setRightOperand(resolveRuleRef(((IValue)rhsOper[0]).getValueString(),userInfo));
         }
         if (((IAttribute)lhsOper).getName().equals(CM_NODE_CHILD)) {
            cond.setRightOperand(resolveRuleRef(((IValue)rhsOper[0]).getValueString(),userInfo));
         }
      }
	  if (log.isEntryExitEnabled())
	     log.exiting(PznXMLActionInterpreter.class.getName(), "evaluateActionCondition", cond);
	  return cond;
  }
  
  /**
   * Property names whose values are lowercased by evaluateForWcmUser when lowercasing is enabled.
   */
  private static final HashSet PROPERTY_NAMES = new HashSet();
  static {
	  PROPERTY_NAMES.add("icm:authors");
	  PROPERTY_NAMES.add("icm:creator");
	  PROPERTY_NAMES.add("icm:lastModifier");
  }
  /**
   * Read once at class load from the rulesEngine.wcmUserToLowercase setting. Only the exact string
   * "true" enables it, and a change to the setting has no effect until the class is loaded again.
   */
  private static final boolean wcmAuthToLowercase = "true".equals(PersConfig.getString("rulesEngine.wcmUserToLowercase","false"));

  //map of xml operator strings to model operator strings
  private static final Map xmlToModelOperatorStringMap;
  static {
    // Each supported XML operator name maps to a model operator name. getOperator rejects any name
    // not listed here. Some names, such as isBetweenButNotEqual, pass through unchanged and are
    // rewritten later by evaluateActionStatements.
    xmlToModelOperatorStringMap = new HashMap();
    xmlToModelOperatorStringMap.put("equal", "=");
    xmlToModelOperatorStringMap.put("notEqual", "<>");
    xmlToModelOperatorStringMap.put("lessThan", "<");
    xmlToModelOperatorStringMap.put("greaterThan", ">");
    xmlToModelOperatorStringMap.put("lessThanOrEqual", "<=");
    xmlToModelOperatorStringMap.put("greaterThanOrEqual", ">=");
    
    xmlToModelOperatorStringMap.put("isBetween", "BETWEEN");
    xmlToModelOperatorStringMap.put("isBetweenButNotEqual", "isBetweenButNotEqual");
    xmlToModelOperatorStringMap.put("includes", "LIKE");
    xmlToModelOperatorStringMap.put("includesAny", "MVANY");
    xmlToModelOperatorStringMap.put("includedIn", "IN");  
    
    xmlToModelOperatorStringMap.put("isEmpty", "IS");
    xmlToModelOperatorStringMap.put("isNotEmpty", "ISNOT");
    xmlToModelOperatorStringMap.put("or", "OR");
    xmlToModelOperatorStringMap.put("and", "AND");
    xmlToModelOperatorStringMap.put("startsWith", "STARTSWITH");
    xmlToModelOperatorStringMap.put("isExactly", "isExactly");
    xmlToModelOperatorStringMap.put("fallsUnder", "fallsUnder");
  }

  /**
   * Returns true if lowercasing of WCM user values is enabled and the operand refers to
   * one of the WCM user properties (authors, creator, last modifier) of a web content collection.
   * @param actionOperands the actionOperands element
   * @return boolean
   */
  private boolean evaluateForWcmUser(Element actionOperands) {
	  if (log.isEntryExitEnabled())
			log.entering(PznXMLActionInterpreter.class.getName(), "evaluateForWcmUser",new Object[] {Boolean.valueOf(wcmAuthToLowercase),actionOperands});
	 boolean result = false;
	 // Does nothing unless the lowercasing setting is on, so the common case returns false without
	 // touching the element.
	 if (wcmAuthToLowercase) {
		 // Looks only at the first child of actionOperands, the resource element for a
		 // non-arithmetic operand.
		 Element operandsElement = (Element)actionOperands.getFirstChild();
		 String propertyName = operandsElement.getAttribute("propertyName");
		 String resourceCollection = operandsElement.getAttribute("resourceCollection");
	     if(log.isDebugEnabled())
	  	   log.debug("evaluateForWcmUser","",new Object[] {propertyName, resourceCollection, operandsElement});	    
	     // Both tests must pass: the collection attribute contains the web content collection id,
	     // and the property is one of PROPERTY_NAMES.
	     if (resourceCollection.indexOf("ibmpzn:wcmWebContentCollection") != -1) {
	    	 // check whether the property name is a WCM user property
	    	 if (PROPERTY_NAMES.contains(propertyName)) {
	    		 result = true;
	    	 }
         }
         
	 }
	 if (log.isEntryExitEnabled()) {
	     log.exiting(PznXMLActionInterpreter.class.getName(), "evaluateForWcmUser", Boolean.valueOf(result));
	 }
	 return result;
  }
   
  /**
   * Each call creates a new RuntimeRuleExecutor and asks it for the named rule's Predicate for
   * this user.
   */
  protected Predicate resolveRuleRef(String ruleName, Map userInfo) throws PersonalizationException{
     RuntimeRuleExecutor rre = new RuntimeRuleExecutor();
     return rre.createPredicate(ruleName,userInfo);
  }

  /**
   * Retrieves the operands from a rule and stores them in an Attribute Object
   * or an ArithmeticCondition Object if the operands contain an arithmetic
   * operation.
   * @param actionOperands Element
   * @return ILeftOperand
   */
  public ILeftOperand evaluateActionOperands(Element actionOperands, Map userInfo,RequestContext requestContext ) throws PersonalizationException {
	  if (log.isEntryExitEnabled())
		     log.entering(PznXMLActionInterpreter.class.getName(),"evaluateActionOperands",new Object[] {actionOperands,userInfo,requestContext});
     // Returns a single Attribute when arithmetic is "none". For any other value it returns an
     // ArithmeticCondition that combines its children in order.
     ILeftOperand retVal = null;
     String arithmeticOperation = actionOperands.getAttribute("arithmetic");
     // A missing attribute reads as an empty string from getAttribute, so it takes the arithmetic
     // branch rather than this one.
     if (arithmeticOperation.equals("none")) {
        Element resourceElement = (Element) actionOperands.getFirstChild();
        retVal= evaluateResource(resourceElement);
     }

     else {
        // Unknown operation names map to null through getQueryArithmeticOperation. Children may be
        // resources, nested actionOperands (recursive) or constant operands.
        ArithmeticCondition arithCond = new ArithmeticCondition();
        arithCond.setArithmeticOperation(getQueryArithmeticOperation(arithmeticOperation));
        for (Element arithmeticOperandChild = (Element) actionOperands.getFirstChild();
	         arithmeticOperandChild != null;
	         arithmeticOperandChild = (Element) arithmeticOperandChild.getNextSibling()) {

           if (arithmeticOperandChild.getTagName().equals("resource")) {
              arithCond.addArithmeticConditionElement(evaluateResource(arithmeticOperandChild));
           }

           else if (arithmeticOperandChild.getTagName().equals("actionOperands")) {
        	   arithCond.addArithmeticConditionElement(evaluateActionOperands(arithmeticOperandChild,userInfo,requestContext));
           }
           else if (arithmeticOperandChild.getTagName().equals("operands")) {
              // Constants are stored as strings typed with the arithmetic condition's data type. A
              // null operand value throws here.
              arithCond.addArithmeticConditionElement(new Value(handleOperands(arithmeticOperandChild, userInfo,requestContext).toString(),arithCond.getDataType()));
           }
        }
        retVal= arithCond;
     }
     if (log.isEntryExitEnabled())
	     log.exiting(PznXMLActionInterpreter.class.getName(), "evaluateActionOperands", retVal);
     return retVal;
  }

  /**
   * Gets the attribute for a resource element.
   * @param resource Element
   * @return IAttribute
   */
  public IAttribute evaluateResource(Element resource) {
     // The SQL type is derived from the Java class name in propertyTypeJava through getType.
     String resName = resource.getAttribute("propertyName");
     String resourceType = resource.getAttribute("propertyTypeJava");
     return new Attribute(resName,getType(resourceType));
  }

  /**
   * Maps an arithmetic operation to an operation that can be run on a query.
   * @param arithmeticOperation String
   * @return String
   */
  public String getQueryArithmeticOperation(String arithmeticOperation) {
     // Maps the four arithmetic names to their symbols. Any other name, matched case-sensitively,
     // returns null.
     String  retVal= null;
     if (arithmeticOperation.equals("add")) {
        retVal= "+";
     }
     else if (arithmeticOperation.equals("subtract")) {
    	 retVal= "-";
     }
     else if (arithmeticOperation.equals("multiply")) {
    	 retVal= "*";
     }
     else if (arithmeticOperation.equals("divide")) {
    	 retVal= "/";
     }
     return retVal;
  }

  /**
   * Looks up the model operator for an XML operator name. "includes", for example, becomes LIKE.
   * An unmapped name throws IllegalArgumentException with the name in the message.
   */
  protected Operator getOperator(String operatorString) {
	  if (log.isEntryExitEnabled())
		     log.entering(PznXMLActionInterpreter.class.getName(),"getOperator",operatorString);
      String mapped = (String)xmlToModelOperatorStringMap.get(operatorString);
      if (mapped == null) {
        throw new IllegalArgumentException("Operator not supported: '" + operatorString + "'");
      }
      Operator result = new Operator(mapped);
	  if (log.isEntryExitEnabled())
	     log.exiting(PznXMLActionInterpreter.class.getName(), "getOperator", result);
	  return result;
  }
   
  /**
   * Maps a class name of a condition's property value to the correct java.sql.Type value.
   * @param propertyTypeJava String
   * @return int
   */
  public int getType(String propertyTypeJava) {
     // Picks a SQL type from a Java class name by substring tests, with the first matching branch
     // winning. Because every test uses indexOf greater than 0, a match at position 0 is not
     // counted. "java.lang.String" gives VARCHAR and "java.sql.Timestamp" gives TIMESTAMP.
     int type = Types.VARCHAR;
     if ((propertyTypeJava.indexOf("String") > 0) ||
         (propertyTypeJava.indexOf("NodeReference") > 0) ||  (propertyTypeJava.indexOf("Person") > 0) ||
     (propertyTypeJava.indexOf("Group") > 0)|| (propertyTypeJava.indexOf("Vector") > 0)) {
        // Array class names start with "[", so "[Ljava.lang.String;" gives -1, and so does any
        // Vector type.
        if ((propertyTypeJava.startsWith("[")) || (propertyTypeJava.indexOf("Vector") > 0)) {
            type=-1;
        }
        else {
            type=Types.VARCHAR;
        }
    }
    else if (propertyTypeJava.indexOf("Date") > 0) {
       type=Types.DATE;
    }
    else if (propertyTypeJava.indexOf("Timestamp") > 0) {
      type=Types.TIMESTAMP;
    }
    else if (propertyTypeJava.indexOf("PdmTime") > 0) {
      // PdmTime is tested before Time, because the plain Time test would match it too. Timestamp
      // is likewise tested before Time.
      type=94;
    }
    else if (propertyTypeJava.indexOf("Time") > 0) {
      type=Types.TIME;
    }
    else if (propertyTypeJava.equals("java.lang.Boolean")) {
      // Only the exact name java.lang.Boolean maps to BIT.
      type = Types.BIT;
    }
    else {
       // Every other type falls through to INTEGER, including numeric classes such as
       // java.lang.Double.
       type=Types.INTEGER;
    }
    return type;
  }

  /**
   * Returns the sort direction Operator for the input string; ascending by default.
   * @param sortOrderString String
   * @return Operator
   */
  public Operator getOrderDirection(String sortOrderString) {
     // The comparison ignores case. Anything other than ascending or descending, including an
     // empty attribute, yields ASC.
     if (sortOrderString.equalsIgnoreCase("ascending")) {
        return new Operator("ASC");
     }
     else if (sortOrderString.equalsIgnoreCase("descending")) {
        return new Operator("DES");
     }
     else {
    	 return new Operator("ASC");
     }
  }
}
