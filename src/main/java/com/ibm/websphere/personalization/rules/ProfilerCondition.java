package com.ibm.websphere.personalization.rules;

import com.ibm.websphere.personalization.PersonalizationException;
import com.ibm.websphere.personalization.RequestContext;
import com.ibm.websphere.personalization.log.LogFactory;
import com.ibm.websphere.personalization.log.Logger;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Map;
import java.util.Vector;


/**
 * Represents a selection condition: a left operand compared with one or
 *   more right operands.  */ 
public class ProfilerCondition implements Serializable {
  private static final String COPYRIGHT = "Licensed Materials - Property of Example Corp. - All Rights reserved.";

  private static final Logger log = LogFactory.getLog(ProfilerCondition.class);

  /**
   * The left operand is resolved on each evaluation. A null leftValue fails at the first call.
   */
  OperandContainer leftValue;
  String leftExpected;
  String operationString;
  ArrayList rightValues = new ArrayList();

  boolean isNegative;
  boolean leftExpectsList;
  boolean caseInsensitive = false;

  ProfilerCondition() {
  }

  /**
   * Changes whether string comparisons are case insensitive or not.
   */
  public void setCaseInsensitive(boolean b)
  {
    this.caseInsensitive = b;
  }

  /**
   * Changes whether the left value for doing a compare is a list or 
   *  in some cases an array.
   */
  public void setLeftExpectsList (boolean list)
  {
    this.leftExpectsList = list;
  }


  /**
   * Set the left side to the specified OperandContainer instance.
   * @param left The new left side operand.
   */
  public void setLeftValue (OperandContainer left)
  {
    this.leftValue = left;
  }

  /**
   * Set the operation to the specified string.
   * @param op The new operation.
   */
  public void setOperationString (String op)
  {
    this.operationString = op;
  }

  /**
   * Add a right operand for doing the comparisons
   * @param o container for the right side of the comparison.
   */
  public void addRightOperands (OperandContainer o)
  {
    this.rightValues.add(o);
  }

  /**
   * Optional, set to false by default.  Should be set to true when a not condition is applied.
   * @param negative If not, set this value to True. 
   */
  public void setIsNegative (boolean negative) 
  {
    this.isNegative = negative;
  }

  /**
   * Helper method to perform the comparison that needs to be done.
   * @param ruleData  A map instance used to resolve operands.
   * @param context The current request context.
   * @param pzninterpreter Instance used to perform the compare.
   * @return A boolean result of the comparison.
   */
  public boolean evaluateProfilerCondition(Map ruleData, RequestContext context, PznXMLInterpreter pzninterpreter)
    throws PersonalizationException 
  {
    if (log.isEntryExitEnabled()) {
      log.entering(ProfilerCondition.class.getName(), "evaluateProfilerCondition", new Object[] {ruleData , context, Boolean.valueOf(caseInsensitive)});
    }


    boolean returnResult = false;
    Object leftSide = leftValue.resolveValue(pzninterpreter, ruleData, context);

    // With no right operands, the left value is compared with null, and the case-insensitive flag
    // is not passed.
    if (rightValues.size() == 0)
    {
       returnResult = pzninterpreter.compare(leftSide, null, operationString, context);
       if (log.isEntryExitEnabled()) {
         log.exiting(ProfilerCondition.class.getName(), "evaluateProfilerCondition", Boolean.valueOf(returnResult));
       }
       return returnResult;

    }
    String leftType = "";
    if (leftSide != null)
      leftType = leftSide.getClass().getName();

    if (rightValues.size() == 1)
    {
      // A class name starting with "[" marks a Java array. Unless the left side is meant to be a
      // list, each element is compared on its own and any match is enough. When negative, the loop
      // stops only at the first element that fails. The right operand is resolved again for every
      // element.
      if (leftType.startsWith("[") && !this.leftExpectsList)
      {
        Object[] leftValues = (Object[])leftSide;
        //The compare operator must do an OR of the lefts ARRAY or collection.
        for (int j=0; j < leftValues.length; j++)
        {
           returnResult = pzninterpreter.compare(leftValues[j],
                     ((OperandContainer)rightValues.get(0)).resolveValue(pzninterpreter, ruleData, context),
                     this.operationString, context, this.caseInsensitive);
           if (this.isNegative ? !returnResult : returnResult)
           {
              break;
           }
        }        

      }
      else
      {
         returnResult = pzninterpreter.compare(leftSide,
                 ((OperandContainer)rightValues.get(0)).resolveValue(pzninterpreter, ruleData, context),
                 this.operationString, context, this.caseInsensitive);
      }
      if (log.isEntryExitEnabled()) {
        log.exiting(ProfilerCondition.class.getName(), "evaluateProfilerCondition", Boolean.valueOf(returnResult));
      }
      return returnResult;     
    }
    
    // Several right operands are flattened into one vector. Later operands that are arrays are
    // expanded, but the first operand is added as is. For example, rights "a" and {"b", "c"} give
    // [a, b, c]. An operand after the first that resolves to null is rejected, as on the first,
    // interpreted run.
    Vector values = new Vector();
    values.add(((OperandContainer)rightValues.get(0)).resolveValue(pzninterpreter, ruleData, context));
    
    for (int i= 1; i < rightValues.size(); i++)
    {
        Object rightside = ((OperandContainer)rightValues.get(i)).resolveValue(pzninterpreter, ruleData, context);
        if (rightside == null)
            throw new PersonalizationException("Invalid rule xml.  rightOperands evaluates to null.  rightOperand: " + i);
        if (!rightside.getClass().isArray())
            values.add(rightside);
        else
        {
           Object[] rightsideValues = (Object[])rightside;
           for (int j=0; j < rightsideValues.length; j++)
           {
              values.add(rightsideValues[j]);
           }
        }
    }


    return pzninterpreter.compare(leftSide,  values, this.operationString, context, this.caseInsensitive);
  }

  /**
   * Sets the type expected for the left side value.
   */
  public void setLeftExpectedType(String leftExpectedType)
  {
    this.leftExpected = leftExpectedType;
  }

}
