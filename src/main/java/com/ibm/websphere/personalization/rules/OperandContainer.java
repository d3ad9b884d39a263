/*
 * Resolves one operand of a rule to a value, in a mode chosen by arithmeticString. "none" returns
 * a single resolved value, or an array of them. "count" hands the work to the
 * QuantifiableContainer stored first. Any other string folds the stored values from left to right
 * through interpreter.performArithmeticOperation, and nested OperandContainers resolve
 * recursively.
 */
package com.ibm.websphere.personalization.rules;

import com.ibm.websphere.personalization.PersonalizationException;
import com.ibm.websphere.personalization.RequestContext;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;

public class OperandContainer implements Serializable {

  private static final String COPYRIGHT = "Licensed Materials - Property of Example, " +
                            "5724-E76 and 5724-E77, (C) Copyright Example Corp. 2001, 2004 - All Rights reserved. " +
                            "US Government Users Restricted Rights - Use, duplication or disclosure restricted " +
                            "by GSA ADP Schedule Contract with Example Corp.";

  /**
   * Must be set before resolveValue is called; a null value makes the equals calls throw a
   * NullPointerException.
   */
  String arithmeticString;

  ArrayList values = new ArrayList();

  public void setArithmeticString(String s)
  {
    arithmeticString = s;
  }

  public void addValue(Object value)
  {
    values.add(value);
  }

  public Object resolveValue(PznXMLInterpreter interpreter, Map varMap, RequestContext requestContext) throws PersonalizationException
  {
    Object value = null;
    if (arithmeticString.equals("none"))
    {
      if (values.size() == 1)
      {
        value = ((RuleValue)values.get(0)).resolveValue(interpreter, varMap, requestContext);
        // A collection result is turned into an array, so a list holding a and b comes back as
        // Object[]{a, b}.
        if (value instanceof Collection) value = ((Collection)value).toArray();
      }
      else
      {
        // With zero values this yields an empty array. With several values, each collection result
        // becomes an inner array rather than being flattened.
        ArrayList valuesObj = new ArrayList();
        for (int i = 0; i < values.size(); i++)
        {
          Object ruleValue = ((RuleValue)values.get(i)).resolveValue(interpreter, varMap, requestContext);
          if (ruleValue instanceof Collection) valuesObj.add(((Collection)ruleValue).toArray());
          else valuesObj.add(ruleValue);
        }
        value = valuesObj.toArray();
      }
    }
    else
    {
      if (arithmeticString.equals("count"))
      {
        // Only the first stored value is used in count mode, and it must be a
        // QuantifiableContainer.
        value = ((QuantifiableContainer)values.get(0)).resolveValue(interpreter, varMap, requestContext);
      }
      else
      {
        // The fold starts from null. For values resolving to 2 and 3, the calls are
        // performArithmeticOperation(null, 2, op) and then (that result, 3, op). Elements that are
        // neither RuleValue nor OperandContainer are skipped, and an empty list returns null.
        for (int i = 0; i < values.size(); i++)
        {
          Object ruleValue = values.get(i);
          if (ruleValue instanceof RuleValue)
          {
            value = interpreter.performArithmeticOperation(value, ((RuleValue)ruleValue).resolveValue(interpreter, varMap, requestContext), arithmeticString);
          }
          else if (ruleValue instanceof OperandContainer)
          {
            value = interpreter.performArithmeticOperation(value, ((OperandContainer)ruleValue).resolveValue(interpreter, varMap, requestContext), arithmeticString);
          }
        }
      }
    }
    return value;
  }

}
