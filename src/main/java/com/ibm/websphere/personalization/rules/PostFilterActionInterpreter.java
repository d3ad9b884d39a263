/*
 * Filters a set of resources through one post filter rule's XML and then through any rules it
 * includes. evaluateXML reads the input RuleResultSet from the values map under RESULTS_TO_FILTER
 * and checks each resource with evaluateActionXML. That walk goes through nested actionStatements,
 * actionCondition, collectionParams and resourceInstance elements. Each condition reads a resource
 * property and passes it, with its operands, to the inherited compare. The values map and a
 * request attribute that holds rule names are shared between this rule and the rules it includes.
 * Each included rule is run through PostFilterRuleExecutor after the first pass, using this rule's
 * output as its input.
 */
package com.ibm.websphere.personalization.rules;

import com.ibm.websphere.personalization.PersonalizationException;
import com.ibm.websphere.personalization.RequestContext;
import com.ibm.websphere.personalization.RuleTrigger;
import com.ibm.websphere.personalization.log.LogFactory;
import com.ibm.websphere.personalization.log.Logger;
import com.ibm.websphere.personalization.resources.Resource;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;

import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

/**
 * <p>Interprets the XML definition of a post filter rule at runtime, keeping only
 * the resources that satisfy the rule's action statements.</p>
 */
public class PostFilterActionInterpreter extends PznXMLInterpreter 
{

    private static final Logger logger = LogFactory.getLog(PostFilterActionInterpreter.class);
    /**
     * Request attribute key for a set of rule names that have reached an includeOnlyActions step
     * during this request. The set lets the code reject including a rule that is already in it.
     */
    public static final String FILTERING_RULESET = "pzn.filter.RuleSet";
    /**
     * Key in the values map for the RuleResultSet to filter. It is rewritten before each included
     * rule runs, so that rule reads the narrowed set.
     */
    public static final String RESULTS_TO_FILTER = "pzn.filter.ResultsToFilter";
    /**
     * Key in the values map where the filtered RuleResultSet is stored. It is also read back after
     * each included rule has run.
     */
    public static final String FILTERED_RESULTS = "pzn.filter.FilteredResults";


    /**
     * Filters the resources stored under {@link #RESULTS_TO_FILTER} through this rule
     * and through any rules it includes.
     *
     * @param context The current request context.
     * @param values Map holding the results to filter; receives the filtered results.
     * @param ruleData Map used to resolve operands of the rule.
     * @return Returns the {@link com.ibm.websphere.personalization.resources.Resource Resource}
     *    objects that pass the filter.
     * @throws PersonalizationException 
	 *
     */
    @Override
    public Object[] evaluateXML(RequestContext context, Map values, Map ruleData) 
        throws PersonalizationException {
		// The guard avoids building the parameter array when entry and exit tracing is off.
		if (logger.isEntryExitEnabled())
		{
	        Object[] parms = { ruleName, ruleXML };
	        logger.entering(com.ibm.websphere.personalization.rules.PostFilterActionInterpreter.class.getName(),"evaluateXML", parms);
		}
        // The values map must hold a RuleResultSet under this key; a missing entry fails at the
        // size call in the loop below.
        RuleResultSet resultsToFilter = (RuleResultSet)values.get(PostFilterActionInterpreter.RESULTS_TO_FILTER);
        // Filled across all resources in the loop. An include met while checking any resource
        // applies to the whole filtered set, and the set makes a name reached several times run
        // only once.
        HashSet rulesToInclude = new HashSet();
        RuleResultSet filteredResults = new RuleResultSet();

        for (int i = 0; i < resultsToFilter.size(); i++)
        {
            // Each resource is checked against the first child of the rule element. The cast
            // expects that child to be an Element.
            if (evaluateActionXML((Element)getRuleElement().getFirstChild(), (Resource)resultsToFilter.get(i), ruleData, values, rulesToInclude, context)) 
            {
                filteredResults.add(resultsToFilter.get(i));
                if (logger.isDebugEnabled())
                {
                    logger.debug("evaluateXML", "Adding resource to Results", resultsToFilter.get(i));
                }
            } 
            else 
            {
                if (logger.isDebugEnabled())
                {
                    logger.debug("evaluateXML", "Removing resource from Results", resultsToFilter.get(i));
                }
            }
        }

        // Included rules are chained: each one filters the output of the one before. For example,
        // 10 inputs with 6 passing this rule, then 4 passing included rule A, means rule B sees
        // only those 4. The order of A and B follows HashSet iteration, not the order in the XML.
        for (Iterator it = rulesToInclude.iterator(); it.hasNext();)
        {
            String includedRuleName = (String) it.next();
            values.put(PostFilterActionInterpreter.RESULTS_TO_FILTER, filteredResults);
            // The included name is passed as the rule path with a null rule name. The executor
            // finds or caches a PostFilterActionInterpreter for it and fires it, and that run
            // stores its output under FILTERED_RESULTS for the next line to read.
            PostFilterRuleExecutor.getInstance().runRule(null,  includedRuleName, values, context);
            filteredResults = (RuleResultSet) values.get(PostFilterActionInterpreter.FILTERED_RESULTS);
        }


        // Stored so that an enclosing rule that included this one can read the result back after
        // its runRule call.
        values.put(FILTERED_RESULTS, filteredResults);
		if (logger.isEntryExitEnabled())
		{
	        logger.exiting(com.ibm.websphere.personalization.rules.PostFilterActionInterpreter.class.getName(), "evaluateXML", filteredResults);
		}
        return filteredResults.toArray();
    }


    /**
     * Walks the children of the rule's action element for one resource and returns whether the
     * resource passes. Child order matters. collectionParams only ANDs into the result reached so
     * far, so it always yields false if it comes before actionStatements. A later actionStatements
     * overwrites any earlier result. includeOnlyActions never changes the result; it only records
     * rule names in rulesToInclude. If handleException returns, the value reached before the failure is
     * returned.
     */
    protected boolean evaluateActionXML(Element parent,
                                   Resource instance,
								   Map ruleData,
								   Map values,
								   HashSet rulesToInclude,
                                   RequestContext context)
    throws PersonalizationException
    {
    	if (logger.isEntryExitEnabled())
		{
    		logger.entering(com.ibm.websphere.personalization.rules.PostFilterActionInterpreter.class.getName(),"evaluateActionXML", instance);
		}


        boolean returnValue = false;
        try {
        // These methods implement the compare functions,
        // so this method just checks to see if
        // Instance is in result.
        RuleTrigger.addContentResourceCollectionName(parent.getAttribute("resourceCollection"), getRuleName(), context);
        // Every child is cast to Element, so the action XML must not contain text or comment nodes
        // between elements.
        Element child = (Element)parent.getFirstChild();
        while (child != null)
        {
            String tag = child.getTagName();
            if ("actionStatements".equals(tag))
            {
                returnValue = evaluateActionStatements(child, instance, ruleData, context);
            }
            else if ("collectionParams".equals(tag))
            {
                returnValue = (returnValue && evaluateCollectionParams(child, instance, ruleData, context));
            }
            else if ("includeOnlyActions".equals(tag))
            {
                // The set lives on the request, not on this call. Names added while checking
                // earlier resources, or by an enclosing rule, are still present when included
                // rules run later in the same request.
                HashSet recursiveRuleset = (HashSet)context.getRequestAttribute(FILTERING_RULESET);
                if (recursiveRuleset == null) 
                {
                    recursiveRuleset = new HashSet();
                    context.setRequestAttribute(FILTERING_RULESET, recursiveRuleset);
                }
                recursiveRuleset.add(ruleName);

                // Only the name of the last child survives this loop. For example, children naming
                // X then Y record only Y, and no children leave the name null so nothing is
                // recorded.
                String includedRuleName = null;
                Element includeChild = (Element)child.getFirstChild();
                while (includeChild != null)
                {
                    includedRuleName = includeChild.getAttribute("name");
                    includeChild = (Element)includeChild.getNextSibling();
                }
                if (includedRuleName != null) 
                {
                    // Rejects a name already in the request set, for example rule B including A
                    // after A included B. The exception is caught below and goes to
                    // handleException like any other failure.
                    if (recursiveRuleset.contains(includedRuleName)) 
                    {
                        String err = "Unsupported recursive use of include only rule: " + ruleName + " causes multipe references to " + includedRuleName;
                        throw new PersonalizationException(err);
                    } 
                    else 
                    {
                        rulesToInclude.add(includedRuleName);
                    }
                }
            }
            child = (Element)child.getNextSibling();
        }
        } 
        catch (Throwable e)
        {
            handleException(e, "", context);
        }

        if (logger.isEntryExitEnabled())
        {
            logger.exiting(com.ibm.websphere.personalization.rules.PostFilterActionInterpreter.class.getName(),"evaluateActionXML", Boolean.valueOf(returnValue));          
        }
        return returnValue;
    }

    //This method parses the action statement at run time.
    private boolean evaluateActionStatements(Element parent, 
								 Resource instance,
								 Map ruleData,
                                 RequestContext context)
    throws PersonalizationException
    {
		if (logger.isEntryExitEnabled())
		{
	        logger.entering(com.ibm.websphere.personalization.rules.PostFilterActionInterpreter.class.getName(),"evaluateActionStatements");
		}
        boolean returnValue = false;
        String operationString = parent.getAttribute("operation");
        boolean isAnd = "and".equals(operationString);
        // Starts at the identity for the chosen mode, so an empty AND group yields true and an
        // empty OR group yields false.
        returnValue = isAnd; //init to correct start value;
        if (logger.isDebugEnabled())
        {
            logger.debug("evaluateActionStatements", "operationString", operationString);
        }
        Element child = (Element)parent.getFirstChild();
        while (child != null)
        {
            String tag = child.getTagName();
            if ("actionCondition".equals(tag))
            {
                if (isAnd)
                    returnValue = returnValue && evaluateActionCondition(child, instance, ruleData, context);
                else
                    returnValue = returnValue || evaluateActionCondition(child, instance, ruleData, context);
            }
            else if ("actionStatements".equals(tag))
            {
                if (isAnd)
                    returnValue = returnValue && evaluateActionStatements(child, instance, ruleData, context);
                else
                    returnValue = returnValue || evaluateActionStatements(child, instance, ruleData, context);
            }
            else if ("resourceInstance".equals(tag))
            {
                if (isAnd)
                    returnValue = returnValue && evaluateResourceInstance(child, instance);
                else
                    returnValue = returnValue || evaluateResourceInstance(child, instance);
            }
            // Stops at the first child that decides the outcome, so later children are never
            // evaluated. For example, an OR over false, true and a third condition ends after the
            // second, giving true.
            if ( (isAnd && !returnValue) ||
                 (!isAnd && returnValue) )
            {
                break;
            }
            child = (Element)child.getNextSibling();
        }

		if (logger.isEntryExitEnabled())
		{
	        logger.exiting(com.ibm.websphere.personalization.rules.PostFilterActionInterpreter.class.getName(),"evaluateActionStatements", Boolean.valueOf(returnValue));
		}
        return returnValue;
    }
    
    
    
    /**
     * Gathers the parts of one condition from its children: the left side from a resource
     * property, the operation name, and the right side through handleOperands. A tag that appears
     * twice keeps its last value, and a missing part is passed to compare as null.
     */
    public boolean evaluateActionCondition(Element parent, 
										   Resource instance,
										   Map ruleData,
                                           RequestContext context)
    throws PersonalizationException
    {
		if (logger.isEntryExitEnabled())
		{
	        logger.entering(com.ibm.websphere.personalization.rules.PostFilterActionInterpreter.class.getName(),"evaluateActionCondition");
		}
        Object leftSide = null;
        String operationString = null;
        Object rightSide = null;
        
        Element child;
        
        child = (Element)parent.getFirstChild();
        while (child != null)
        {
			String tag = child.getTagName();
			if (logger.isDebugEnabled())
			{
				logger.debug("evaluateActionCondition", "tagName", tag);
			}
			
			if ("actionOperands".equals(tag))
			{
				leftSide = evaluateActionOperands(child, instance, ruleData, context);
			}
			else if ("operation".equals(tag))
			{
				operationString = child.getAttribute("operation");
				// An empty operation attribute is only logged, attribute by attribute, for
				// diagnosis. The empty string is still passed to compare.
				if ("".equals(operationString))
				{
					if (logger.isDebugEnabled())
					{
						logger.debug("evaluateActionCondition", "hasAttributes", Boolean.valueOf(child.hasAttributes()));
					}
					NamedNodeMap attrList = child.getAttributes();
					
					for (int i=0; i < attrList.getLength(); i++)
					{
						Node n = attrList.item(i);
						if (logger.isDebugEnabled())
						{
							logger.debug("evaluateActionCondition", "attr name= {"+n.getNodeName()+"} attr value= {"+n.getNodeValue()+"}");
						}
					}
				 }
			}
			else if ("operands".equals(tag))
			{
				rightSide = handleOperands(child, ruleData, context);
			}
			
			child = (Element)child.getNextSibling();
        }
        if (logger.isDebugEnabled())
		{
			logger.debug("evaluateActionCondition", "Comparing:  {"+getTraceOutput(leftSide)+
				"}  {"+operationString+"}  {" +getTraceOutput(rightSide)+"}" );
		}
        boolean returnValue = compare(leftSide, rightSide, operationString, context);

		if (logger.isEntryExitEnabled())
		{
	        logger.exiting(com.ibm.websphere.personalization.rules.PostFilterActionInterpreter.class.getName(),"evaluateActionCondition",Boolean.valueOf(returnValue));
		}
        return returnValue;
    }
    
	/**
	 * Treats every child as an actionCondition, whatever its tag. The result is the last child's,
	 * so true, false, true gives true, and no children give false.
	 */
	private boolean evaluateCollectionParams(Element element, 
											   Resource instance,
											   Map ruleData,
                                               RequestContext context)
        throws PersonalizationException
    {
		if (logger.isEntryExitEnabled())
		{
	        logger.entering(com.ibm.websphere.personalization.rules.PostFilterActionInterpreter.class.getName(),"evaluateCollectionParams");
		}
        Element child = (Element)element.getFirstChild();
        boolean returnValue = false;
        while (child != null)
        {
            // Every condition is evaluated; the last result is returned.
            returnValue = evaluateActionCondition(child, instance, ruleData, context);
            child = (Element)child.getNextSibling();
        }
	    if (logger.isEntryExitEnabled())
	    {
	        logger.exiting(com.ibm.websphere.personalization.rules.PostFilterActionInterpreter.class.getName(),"evaluateCollectionParams", Boolean.valueOf(returnValue));
	    }
        return returnValue;
    }
    
    

   
    /**
     * Compares the resource id with the value attribute of this resourceInstance element, not of
     * its keyField child. The comparison runs once per keyField child, the last one counting, and
     * with no keyField child the result is false.
     */
    public boolean evaluateResourceInstance(Element parent, Resource instance)
    throws PersonalizationException
    {
		if (logger.isEntryExitEnabled())
		{
	        logger.entering(com.ibm.websphere.personalization.rules.PostFilterActionInterpreter.class.getName(),"evaluateResourceInstance");
		}
        boolean returnValue = false;
        String targetResourceID;
        Element element = (Element)parent.getFirstChild();
        while (element != null)
        {
            String tag = element.getTagName();
            if ( tag.equals("keyField") )
            {
                targetResourceID = parent.getAttribute("value");
                String resourceID = instance.getId();
                // The comparison is made without a request context.
                returnValue = compare(resourceID, targetResourceID, "equal", null);
            }
            element = (Element)element.getNextSibling();            
        }
        if (logger.isEntryExitEnabled())
        {
            logger.exiting(com.ibm.websphere.personalization.rules.PostFilterActionInterpreter.class.getName(),"evaluateResourceInstance",Boolean.valueOf(returnValue));
        }
        return returnValue;
    }
    
    /**
     * Only arithmetic="none" is handled, reading the property named by the first child element
     * from the resource. Any other arithmetic value returns null, which then reaches compare as
     * the left side.
     */
    public Object evaluateActionOperands(Element parent, 
								   Resource instance,
								   Map ruleData,
                                   RequestContext context)
    throws PersonalizationException
    {
		if (logger.isEntryExitEnabled())
		{
	        logger.entering(com.ibm.websphere.personalization.rules.PostFilterActionInterpreter.class.getName(),"evaluateActionOperands");
		}
        
        Object returnValue=null;
        if ("none".equals(parent.getAttribute("arithmetic"))) 
        {
            Element operandElement = (Element)parent.getFirstChild();
            String propertyName = operandElement.getAttribute("propertyName");
			if (logger.isDebugEnabled())
			{
				logger.debug("evaluateActionOperands", "propertyName", propertyName);
			}
            returnValue = instance.get(propertyName);
        } 
        if (logger.isEntryExitEnabled())
        {
            logger.exiting(com.ibm.websphere.personalization.rules.PostFilterActionInterpreter.class.getName(),"evaluateActionOperands", getTraceOutput(returnValue));
        }
        return returnValue;
    }

    /**
     * Formats a value for debug tracing. Null becomes an empty string, an object array such as
     * {"x", "y"} becomes "[x, y]", and anything else uses its toString.
     */
    private String getTraceOutput(Object o)
	{
		StringBuffer sb = new StringBuffer(50);
		if (o != null)
		{
			if (o.getClass().isArray())
			{
				Object[] array = (Object[])o;
				sb.append("[");
				for (int i=0; i < array.length; i++)
				{
					sb.append(array[i]);
					if (i < array.length - 1)
					{
						sb.append(", ");
					}
				}
				sb.append("]");
			}
			else
			{
				sb.append(o);   
			}
		}
		return sb.toString(); 
	}

	


}
