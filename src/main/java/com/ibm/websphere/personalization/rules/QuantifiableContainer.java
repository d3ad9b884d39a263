/*
 * Holds one quantifiable comparison from a rule: a left value, an operation name and any number of
 * right values, all filled in through its setters. resolveValue resolves every right operand in
 * the order added, then the left one, and hands them with the operation to the interpreter's
 * resolveQuantifiable, returning its Integer.
 */
package com.ibm.websphere.personalization.rules;

import com.ibm.websphere.personalization.PersonalizationException;
import com.ibm.websphere.personalization.RequestContext;

import java.io.Serializable;
import java.util.Map;
import java.util.Vector;

public class QuantifiableContainer implements Serializable  {
  private final static String COPYRIGHT = "Licensed Materials - " +
                                          "Property of Example Corp, 5724-E76 and 5724-E77, " +
                                          "(C) Copyright Example Corp. 2001, 2004 - " +
                                          "All Rights reserved. US Government Users Restricted Rights - " +
                                          "Use, duplication or disclosure restricted by " +
                                          "GSA ADP Schedule Contract with Example Corp.";

  RuleValue leftSide;
  String operation;
  /**
   * Right operands in the order added; their resolved values are passed on in that same order.
   */
  Vector rightSide = new Vector();

  public Integer resolveValue( PznXMLInterpreter interpreter, Map parameters, 
    RequestContext requestContext ) throws PersonalizationException
  {
    Vector rightSideEvaluatedValues = new Vector();
    Object tempValue;
    for(int i=0;i<rightSide.size();i++) {
      tempValue = ((RuleValue)rightSide.get(i)).resolveValue(interpreter, parameters, 
        requestContext );
      rightSideEvaluatedValues.add(tempValue);
    }

    return interpreter.resolveQuantifiable(
      leftSide.resolveValue(interpreter, parameters, requestContext ),
      operation, rightSideEvaluatedValues,  requestContext );
  }

  public void setLeftSide(RuleValue leftSide) {
    this.leftSide = leftSide;
  }

  public void setOperation(String operation) {
    this.operation = operation;
  }

  public void addRightValue(RuleValue rightOperand) {
    rightSide.add(rightOperand);
  }
}
