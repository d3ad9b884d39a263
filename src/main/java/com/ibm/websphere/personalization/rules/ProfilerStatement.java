package com.ibm.websphere.personalization.rules;

import com.ibm.websphere.personalization.AbstractRuleExecutor;
import com.ibm.websphere.personalization.RequestContext;

import java.io.Serializable;
import java.util.Map;



/**
 * A statement that runs another rule and compares its results with a
 *  right hand side value.
 */

public class ProfilerStatement implements Serializable {
  private static final String COPYRIGHT = "Licensed Materials - Property of Example Corp. - All Rights reserved.";


	String leftSide = null;
    String operation = null;
    Object rightSide = null;
    /**
     * Holds the results of the last evaluation, so one instance keeps state between calls.
     */
    Object leftSideResults = null;

    ProfilerStatement() 
	{
    }

    /**
     * Sets the leftside value, which is the selection name of the
     *  left rule that must be run in order to do the comparison. 
     *  @param selectionName The name of the left rule to run.
     */
    public void setLeftSide(String selectionName)
    {
        this.leftSide = selectionName;
    }


    /**
     * Sets the operation used for the comparison.
     *  
     *  @param operation The operation to perform after running the left side rule. 
     */
    public void setOperation(String operation)
    {
        this.operation = operation;
    }


    /**
     * Set the right hand side of the comparison
     * @param rightHandSide the value to compare the left hand side to.    
     */
    public void setRightSide(Object rightHandSide)
    {
        this.rightSide = rightHandSide;
    }

    /**
     * Runs the left rule, reusing results cached in values, and compares them to the right side of the statement.
     * @param values Map holding the rule executor and cached profiler results.
     * @param ruleData A map of data that may be needed to evaluate the rule
     * @param context The current request context.
     * @param pzninterpreter Instance used to perform the compare.
     * @return The boolean result of the comparison.
     * @throws Exception
     */
    protected boolean evaluateProfilerStatement(Map values, Map ruleData,
													   RequestContext context, PznXMLInterpreter pzninterpreter) throws Exception
		
    {
		// The left rule's results are cached in values under its selection name. Each selection
		// fires once per map even when several statements refer to it. A null result is not
		// cached, so the rule fires again next time.
		leftSideResults = values.get("ibmpersonalization:profilerResults:"+leftSide);
		if (leftSideResults == null)
		{
			// When the results are not cached yet, values must hold the rule executor under this
			// key.
			AbstractRuleExecutor rEx = (AbstractRuleExecutor)values.get("ibmpersonalization:ruleExecutor");
			leftSideResults = rEx.fire(context, ruleData, leftSide);
			values.put("ibmpersonalization:profilerResults:"+leftSide, leftSideResults);
		}
		return pzninterpreter.compare(leftSideResults, rightSide, operation, context);
    }

}
