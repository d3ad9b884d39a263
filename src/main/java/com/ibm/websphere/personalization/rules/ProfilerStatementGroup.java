package com.ibm.websphere.personalization.rules;

import com.ibm.websphere.personalization.PersonalizationException;
import com.ibm.websphere.personalization.RequestContext;
import com.ibm.websphere.personalization.log.LogFactory;
import com.ibm.websphere.personalization.log.Logger;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Map;

/**
 * A group of profiler statements, nested groups and conditions whose results
 *  are combined with AND or OR.
 */
public class ProfilerStatementGroup implements Serializable
{
    private static final String COPYRIGHT = "Licensed Materials - Property of Example Corp. - All Rights reserved.";

    private static final Logger log = LogFactory.getLog(ProfilerStatementGroup.class);

    String profile = null;
    String otherwise = null;
    /**
     * Children are ANDed unless setAndOp(false) is called.
     */
    boolean andStatements = true;
    ArrayList childStatements = new ArrayList();

    /**
     * Creates a group for the given profile.
     * @param profileName The name of the profile.
     */
    public ProfilerStatementGroup(String profileName)
    {
        this.profile = profileName;
    }

    /**
     * Sets whether the match type should match all of the statements (p1 AND p2 AND)
     * @param matchAll True if all of the statements must match, false otherwise.
     */ 
    public void setAndOp(boolean matchAll)
    {
        this.andStatements = matchAll;
    }

    /**
     * Adds a child statement, group or condition to this group.
     * @param child The child to add.
     */
    public void addChild(Object child)
    {
        childStatements.add(child);
    }

    /**
     * Sets the selection name of the otherwise rule, if any.
     * @param selectionName The name of the selection to run.
     */
    public void setOtherwise(String selectionName)
    {
        this.otherwise = selectionName;
    }

    /**
     * The selection name, if any that should be run. 
     * @return The selection name or null if none exists.
     */
    public String getOtherwise()
    {
        return this.otherwise;
    }

    /**
     * A helper method that iterates through the selection elements and checks to see
     *  if they match.
     * @param values Map passed on to profiler statements.
     * @param ruleData A map instance used to resolve operands of the selection statements.
     * @param context The current request context.
     * @param pzninterpreter Instance used to perform the compare.
     * @return A boolean result which represent if the rule applies or not.
     * @throws PersonalizationException
     */
    protected boolean evaluateProfilerStatements(Map values, Map ruleData, RequestContext context, PznXMLInterpreter pzninterpreter)
        throws PersonalizationException
    {
        if (log.isEntryExitEnabled()) {
          log.entering(PznXMLProfilerInterpreter.class.getName(), "evaluateProfilerXML", profile);
        }

        boolean returnResult = false;
        try {
            // Children run in the order they were added. An empty group returns false even under
            // AND. A child of any other type leaves the previous result unchanged.
            for (int i=0; i < childStatements.size(); i++)
            {
                Object o = childStatements.get(i);
                if (o instanceof ProfilerStatementGroup)
                    returnResult = ((ProfilerStatementGroup)o).evaluateProfilerStatements(values, ruleData, context, pzninterpreter);
                else if (o instanceof ProfilerStatement)
                    returnResult = ((ProfilerStatement)o).evaluateProfilerStatement(values, ruleData, context, pzninterpreter);
                else if (o instanceof ProfilerCondition)
                    returnResult = ((ProfilerCondition)o).evaluateProfilerCondition(ruleData, context, pzninterpreter);
                // Stops at the first false under AND, or the first true under OR. The remaining
                // children are never evaluated.
                if ((returnResult == false && this.andStatements) || (returnResult == true && !this.andStatements))
                    break;
            }
        } catch (Throwable t) {
            // If handleException returns, the result reached before the failure is returned.
            PznXMLInterpreter.handleException(t, "", context);
        }
        if (log.isEntryExitEnabled()) {
          log.exiting(PznXMLProfilerInterpreter.class.getName(), Boolean.toString(returnResult));
        }

        return returnResult;


    }

    public String getProfile()
    {
        return profile;
    }

}
