/*
 * Turns a recommendation action element from a rule's XML into a result set of resources, using a
 * recommendation engine client loaded by reflection. evaluateActionXML walks the action's child
 * elements. It fires referenced rules to build an item context and an include-only list, and reads
 * the limit and ordering settings into a SelectQuery. It then asks the engine for recommendations
 * for the request user, queries the action's resource collection for those ids, and attaches each
 * recommendation's score fields to the matching resources. The results may then be put in engine
 * rank order, shuffled and trimmed to the limit.
 */
package com.ibm.websphere.personalization.rules;

import com.ibm.wcp.analysis.likeminds.ILMRecommendContent;
import com.ibm.wcp.analysis.likeminds.PznLmItem;
import com.ibm.wcp.analysis.likeminds.PznLmUser;
import com.ibm.wcp.runtime.util.RuntimeUtils;
import com.ibm.websphere.personalization.AbstractRuleExecutor;
import com.ibm.websphere.personalization.PersonalizationException;
import com.ibm.websphere.personalization.RequestContext;
import com.ibm.websphere.personalization.RuleTrigger;
import com.ibm.websphere.personalization.log.LogFactory;
import com.ibm.websphere.personalization.log.Logger;
import com.ibm.websphere.personalization.resources.Resource;
import com.ibm.websphere.personalization.resources.ResourceDomainWrapper;
import com.ibm.websphere.personalization.resources.collections.ResourceCollectionRegistry;
import com.ibm.websphere.query.base.Attribute;
import com.ibm.websphere.query.base.Condition;
import com.ibm.websphere.query.base.Operator;
import com.ibm.websphere.query.base.OrderBy;
import com.ibm.websphere.query.base.OrderByExpression;
import com.ibm.websphere.query.base.SelectQuery;
import com.ibm.websphere.query.base.Value;

import java.lang.reflect.Constructor;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Map;

import org.w3c.dom.Element;

public class PznXMLRecommendationInterpreter extends PznXMLActionInterpreter {
	private final static String COPYRIGHT = "Licensed Materials - " +
			"Property of Example Corp, 5724-E76 and 5724-E77, " +
			"(C) Copyright Example Corp. 2001, 2004 - " +
			"All Rights reserved. US Government Users Restricted Rights - " +
			"Use, duplication or disclosure restricted by " +
			"GSA ADP Schedule Contract with Example Corp.";

	private static final Logger log = 
		LogFactory.getLog(PznXMLRecommendationInterpreter.class);
	private final static String copyright = "Licensed Materials - Property of Example Corp\n" +
			"\n" +
			"5724-B88\n" +
			"\n" +
			 "© Copyright Example Corp.  2001, 2002";
	
	/**
	 * Attribute name the resource query filters on, matched against the recommended ids.
	 */
	private static final String PZN_ID = "pzn.id";
	/**
	 * Loaded by name through reflection inside evaluateActionXML rather than constructed directly.
	 */
	private static final String LM_RECOMMEND_CONTENT_CLASS_NAME = "com.ibm.wcp.analysis.likeminds.LMRecommendContent";

	/**
	 * Ascending order on the resource id; evaluateActionXML sorts a copy of the results with it so
	 * findResourceIndex can binary-search them.
	 */
	private static final OrderBy ORDER_BY_ID = new OrderBy();
	
	static {
		ORDER_BY_ID.setOrderByExpression(
			new OrderByExpression(new Operator("ASC"), new Attribute("id")));
	}
		
	/**
	 * Builds the result set for one recommendation action element. The plugins map must hold the
	 * rule executor under ibmpersonalization:ruleExecutor whenever the action holds itemContext or
	 * includeOnlyActions references. Returns an empty set when the request has no user name, and
	 * also when the engine returns no recommendations.
	 */
	protected RuleResultSet evaluateActionXML(Element action, Map pluginsMap,
		Map parameters, RequestContext rc) 
		throws PersonalizationException {

		if (log.isEntryExitEnabled())
			log.entering(PznXMLRecommendationInterpreter.class.getName(),
			"evaluateActionXML");

		RuleResultSet rs = new RuleResultSet();
		ArrayList itemContext = new ArrayList();
		ArrayList includeOnly = new ArrayList();
		// The orderStatements element chooses among three modes: sort sets the query's ORDER BY,
		// random shuffles afterwards, and any other orderType value means engine rank order.
		boolean randomOrder = false;
		boolean rankedOrder = false;
		

		SelectQuery sq = null;
		try {
			sq = new SelectQuery();
			String resourceCollection = action.getAttribute("resourceCollection");
			// Registers this rule's collection with RuleTrigger, so a rule that references this
			// one can look up its collection name, as the ref handling below does.
			RuleTrigger.addContentResourceCollectionName(resourceCollection, getRuleName(), rc);
			
			Element child = (Element) action.getFirstChild();
			while (child != null) {
				if (child.getTagName().equals("itemContext")) {
					Element refElement = (Element) child.getFirstChild();
					while (refElement != null) {
						if (refElement.getTagName().equals("actionRef") || refElement.getTagName().equals("ruleRef")) {
							AbstractRuleExecutor ruleExecutor = (AbstractRuleExecutor)pluginsMap.get("ibmpersonalization:ruleExecutor");
							// Fires the referenced rule or action; its results become the context
							// items the engine recommends against.
							Object retVal = ruleExecutor.fire(rc, parameters, refElement.getAttribute("name"));
							// The items' collection name comes from the first non-empty source:
							// the collection registered for the referenced rule, then the ref
							// element's resourceCollection attribute, then this action's own
							// collection.
							String rcName = RuleTrigger.getContentResourceCollectionName(refElement.getAttribute("name"), rc);
							if(rcName==null || rcName.length()==0) {
								rcName = refElement.getAttribute("resourceCollection");
								if(rcName==null || rcName.length()==0) rcName = resourceCollection;
							}
							addToItemContext(retVal,rcName, itemContext);							
						} 
						refElement = (Element) refElement.getNextSibling();
					}
				} else if (child.getTagName().equals("limitStatement")) {
					sq.setLimit(evaluateLimitStatment(child, pluginsMap, rc));
				} else if (child.getTagName().equals("orderStatements")) {
					String order = child.getAttribute("orderType");
					if (order.equals("sort")) {
						sq.setOrderBy(evaluateSortStatement(child));
					} else if (order.equals("random")) {
						randomOrder = true;
					} else {
						rankedOrder = true;
					} 
				} else if (child.getTagName().equals("includeOnlyActions")) {
					Element actionNode = (Element) child.getFirstChild();
					while (actionNode != null) {
						if (actionNode.getTagName().equals("actionRef") || actionNode.getTagName().equals("ruleRef")) {
							AbstractRuleExecutor ruleExecutor = (AbstractRuleExecutor) pluginsMap.get("ibmpersonalization:ruleExecutor");
							// Ids from these rules' results are passed to the engine as the
							// include-only array.
							addToIncludeOnly(ruleExecutor.fire(rc, parameters, actionNode.getAttribute("name")), includeOnly);
						}
						actionNode = (Element) actionNode.getNextSibling();
					}
				}
				child = (Element) child.getNextSibling();
			}

			String user = rc.getRequestUsername();
			if (log.isDebugEnabled())
				log.debug("evaluateActionXML", "LikeMinds user key", new Object[]{user});
			
			// With no request user there are no recommendations: the result set stays empty.
			if(user == null) return rs;

			PznLmUser pznUser = null;
			try {
				// The user object is built through reflection from the request user name; only
				// ClassNotFoundException is caught here, and other reflection failures reach the
				// outer catch.
				Class pznUserClass = Class.forName("com.ibm.wcp.analysis.likeminds.PznLmUser");
				Class[] paramTypes = new Class[1];
				paramTypes[0] = String.class;
				Constructor pznUserConstructor = pznUserClass.getConstructor(paramTypes);
				Object[] paramValues = new Object[1];
				paramValues[0] = user.toString();
				pznUser = (PznLmUser) pznUserConstructor.newInstance(paramValues);

			} catch (ClassNotFoundException cnfe) {
				 handleException(cnfe, "PznXMLRecommendationInterpreter.evaluateActionXML: could not create LikeMinds Recommendation Content class.  Check that the LikeMinds client is properly installed.", rc );
			}

			// -1 stands for no limit; otherwise the query's limit value is passed to the engine
			// and used again to trim the final result set.
			int limit = -1;
			if(sq.getLimit() != null) limit = sq.getLimit().getLimitValue();
			String engineType = action.getAttribute("engineType");

			//call LikeMinds
			ILMRecommendContent pznLmRecContent = null;
			try {
				Class recContent = Class.forName(LM_RECOMMEND_CONTENT_CLASS_NAME);
				pznLmRecContent = (ILMRecommendContent) recContent.newInstance();
				pznLmRecContent.setExceptionStrategy(RuntimeUtils.getRuntimeExceptionHandlingScheme(rc));

				// The LMFilter request attribute names other request attributes. Each named
				// attribute that holds a String or a String[] becomes an engine filter under its
				// own name, and the others are skipped. For example, LMFilter = {"genre"} with
				// genre = "jazz" adds the filter genre=jazz.
				Object lmFilters = rc.getRequestAttribute("LMFilter");
				if (lmFilters != null && lmFilters instanceof String[]) {
					String[] lmFiltersArray = (String[]) lmFilters;
					for (int i=0; i<lmFiltersArray.length; i++) {
						Object v = rc.getRequestAttribute(lmFiltersArray[i]);
						if (v != null && v instanceof String[])
							pznLmRecContent.addFilter(lmFiltersArray[i], (String[]) v);
						else if (v != null && v instanceof String)
							pznLmRecContent.addFilter(lmFiltersArray[i], (String) v);
					}
				}
			} catch (Throwable t) {
				handleException(t, "PznXMLRecommendationInterpreter.evaluateActionXML: could not create LikeMinds Recommendation Content class.  Check that the LikeMinds client is properly installed.", rc);
			}

			// Maps the action's engine names to the engine's own: clickStream to engActivity,
			// preference to engPreference, itemAffinity to engSampleItmAffinity; any other value
			// is passed on unchanged.
			if(engineType.equals("clickStream"))
				engineType = "engActivity";
			else if(engineType.equals("preference"))
				engineType = "engPreference";
			else if(engineType.equals("itemAffinity"))
				engineType = "engSampleItmAffinity";

			// Each returned row holds the item id at index 0, then score, confidence, ratability,
			// rating and average rating at indexes 1 to 5, as addPredictionInfo reads them.
			Object[][] recommendations = pznLmRecContent.getRecommendations(
				pznUser, 
				(PznLmItem[])itemContext.toArray(new PznLmItem[itemContext.size()]), 
				(String) null,
				limit, 
				resourceCollection, 
				engineType, 
				(String[])includeOnly.toArray(new String[includeOnly.size()]));

			if(recommendations.length > 0) {
				ResourceDomainWrapper rdw = ResourceCollectionRegistry.getResourceCollection(resourceCollection, rc).getResourceDomain(rc);
				// Fetches all recommended resources in one query: for ids a and b the predicate
				// reads pzn.id IN ('a', 'b'), still under the query's sort and limit.
				Condition condition = new Condition(new Attribute(PZN_ID), new Operator("IN"));
				ArrayList rightOperands = new ArrayList();
				for(int i=0;i<recommendations.length;i++) {
					rightOperands.add(new Value((String)recommendations[i][0], Types.VARCHAR, PZN_ID));
				}
				condition.setRightOperands((Value[])rightOperands.toArray(new Value[rightOperands.size()]));
				sq.setPredicate(condition);
				addToResults(rdw.findResourcesByQuery(sq, rc), rs);

				// The copy is sorted by id because addPredictionInfo finds each recommended id by
				// binary search.
				RuleResultSet rsCopy = new RuleResultSet();
				addToResults(rs, rsCopy);
				resortResults(ORDER_BY_ID, rsCopy);
				addPredictionInfo(rsCopy, recommendations, rankedOrder);
				// With ranked order, the id-sorted copy, which addPredictionInfo has put into
				// engine rank, replaces the query's result order.
				if (rankedOrder)
					rs = rsCopy;
				if (randomOrder)
					randomizeResults(rs);
				// Trimming after the reordering keeps the first entries of the chosen order, e.g.
				// the top three engine-ranked items for a limit of 3.
				if (limit > -1)
					rs.limit(limit); 
			}
		} catch (Exception e) {
			// Any Exception from the steps above goes to handleException with an empty message.
			handleException(e, "", rc);
		}

		if (log.isEntryExitEnabled())
			log.exiting(PznXMLRecommendationInterpreter.class.getName(),
			"evaluateActionXML", rs);

		return rs;
	}
	
	/**
	 * Copies the score fields of each recommendation row onto the matching resource under the
	 * ibmpersonalization:dyn.lm.* keys. The results must be sorted ascending by id, and ids with
	 * no matching resource are skipped. When rankedOrder is set, results.values() is cleared and
	 * refilled with the matched resources in recommendation order, so resources that match no
	 * recommendation are left out.
	 */
	protected void addPredictionInfo(RuleResultSet results, Object[][] recommendations, boolean rankedOrder) {
		Resource resource = null;
		ArrayList resultsValues = results.values();
		ArrayList ranked = new ArrayList();
		int n=0;
		for(int i=0;i<recommendations.length;i++) {
			n = findResourceIndex(results, (String)recommendations[i][0], 0, results.size()-1);
			if(n != -1) {
				resource = (Resource)resultsValues.get(n);
				resource.put("ibmpersonalization:dyn.lm.score", recommendations[i][1]); 
				resource.put("ibmpersonalization:dyn.lm.confidence", recommendations[i][2]);
				resource.put("ibmpersonalization:dyn.lm.ratability", recommendations[i][3]);
				resource.put("ibmpersonalization:dyn.lm.rating", recommendations[i][4]);
				resource.put("ibmpersonalization:dyn.lm.avgrating", recommendations[i][5]);
				
				if(rankedOrder) {
					// Collected in the order of the recommendations, the engine's rank.
					ranked.add(resource);
				}
			}
		}
		if(rankedOrder) {
			resultsValues.clear();
			resultsValues.addAll(ranked);
		}
	}
	
	/**
	 * Recursive binary search over rs from start to end inclusive, comparing resource ids with
	 * String.compareTo; returns the matching index or -1, and rs must be sorted ascending by id.
	 * Example with ids [a, c, e]: looking up c matches at m = 1 at once. Looking up d tries m = 1,
	 * then m = 2 where e > d, then end 1 < start 2 gives -1. An empty set has end -1 and returns
	 * -1.
	 */
	protected int findResourceIndex(RuleResultSet rs, String value, int start, int end) {
		if(end<start) return -1;
		if(end>=rs.size()) return -1;

		int m = start + (end - start)/2;

		Resource resource = (Resource)rs.get(m);

		int comparison = resource.getId().compareTo(value);
		if(comparison>0) return findResourceIndex(rs, value, start, m-1);
		if(comparison<0) return findResourceIndex(rs, value, m+1, end);	

		return m;
	}
	
	/**
	 * Gives the id sent to the engine for one rule result: a Resource's jcr:uuid property when it
	 * is non-empty, otherwise its getId(); any other object gives its toString().
	 */
	private String getObjectId(Object object) {
		if (log.isEntryExitEnabled())
			log.entering(PznXMLRecommendationInterpreter.class.getName(),
			"getObjectId", object);

		String objectId = null;
		if(object instanceof Resource) {
			Object oid = ((Resource)object).get("jcr:uuid");
			if(oid != null) objectId = oid.toString();
			if(objectId==null || objectId.length()==0) objectId = ((Resource)object).getId();
		} else {
			objectId = object.toString();
		}

		if (log.isEntryExitEnabled())
			log.exiting(PznXMLRecommendationInterpreter.class.getName(),
			"getObjectId", objectId);

		return objectId;
	}
	
	
	/**
	 * Appends one engine item per result, pairing the id from getObjectId with rcName. Accepts an
	 * Enumeration, read to the end, or an object array; null and any other type add nothing.
	 */
	protected void addToItemContext(Object results, String rcName, ArrayList itemContext) 
		throws PersonalizationException {
		
		if (log.isEntryExitEnabled())
			log.entering(PznXMLRecommendationInterpreter.class.getName(),
			"addToItemContext", new Object[]{results, rcName, itemContext});

		String value = null;
		if(results != null) {
			if(results instanceof Enumeration) {
				int count = 0;
				while(((Enumeration)results).hasMoreElements()) {
					  value = getObjectId(((Enumeration)results).nextElement());
					  itemContext.add(new PznLmItem(value, rcName));
					 count++;
				}
				if (log.isDebugEnabled())
					log.debug("addToItemContext", "adding " + count + " content items");
			
			} else if(results.getClass().isArray()) {
				if (log.isDebugEnabled())
					log.debug("addToItemContext", "adding " + ((Object[])results).length + " content items");
				for(int i=0;i<((Object[])results).length;i++) {
					value = getObjectId(((Object[])results)[i]);
					itemContext.add(new PznLmItem(value, rcName));
				}
			} 
		}
		
		if (log.isEntryExitEnabled())
			log.exiting(PznXMLRecommendationInterpreter.class.getName(), "addToItemContext");
	}
	

	/**
	 * Same handling of Enumerations, arrays and other types as addToItemContext, but collects only
	 * the id strings.
	 */
	protected void addToIncludeOnly(Object results, ArrayList includeOnly) {
		if (log.isEntryExitEnabled())
			log.entering(PznXMLRecommendationInterpreter.class.getName(),
			"addToIncludeOnly", new Object[]{results, includeOnly});

		String value = null;
		if(results != null) {
			if(results instanceof Enumeration) {
				int count = 0;
				while(((Enumeration)results).hasMoreElements()) {
					value = getObjectId(((Enumeration)results).nextElement());
					includeOnly.add(value);
					count++;
				}
				if (log.isDebugEnabled())
					log.debug("addToIncludeOnly", "adding " + count + " content items");
			} else if(results.getClass().isArray()) {
				if (log.isDebugEnabled())
					log.debug("addToIncludeOnly", "adding " + ((Object[])results).length + " content items");
				for(int i=0;i<((Object[])results).length;i++) {
					value = getObjectId(((Object[])results)[i]);
					includeOnly.add(value);
				}
			} 
		}

		if (log.isEntryExitEnabled())
			log.exiting(PznXMLRecommendationInterpreter.class.getName(), "addToIncludeOnly");
	}
}
