/*
 * Represents one operand of a rule: either a reference to a bean property resolved through the
 * interpreter, or a nested group of values. resolveValue chooses by isNestedValue. A nested group
 * resolves each RuleValue entry recursively and keeps other entries as they are. A reference
 * passes the bean name, property name, both declared types, context id and resource collection to
 * the interpreter's resolveValue.
 */
package com.ibm.websphere.personalization.rules;

import com.ibm.websphere.personalization.PersonalizationException;
import com.ibm.websphere.personalization.RequestContext;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Map;

public class RuleValue implements Serializable  { 
  private final static String COPYRIGHT = "Licensed Materials - " +
                                          "Property of Example Corp, 5724-E76 and 5724-E77, " +
                                          "(C) Copyright Example Corp. 2001, 2004 - " +
                                          "All Rights reserved. US Government Users Restricted Rights - " +
                                          "Use, duplication or disclosure restricted by " +
                                          "GSA ADP Schedule Contract with Example Corp.";

  boolean isNestedValue;
  /**
   * Entries may be literal objects or RuleValue instances; the list is only read when
   * isNestedValue is set.
   */
  ArrayList nestedValues = new ArrayList();
  
  /**
   * The reference fields below are only read when isNestedValue is false.
   */
  String beanName;
  String propertyName;
  String pznContextId;
  String propertyType;
  String propertyTypeJava;
  String resourceCollection;

  public Object resolveValue( PznXMLInterpreter interpreter, Map parameters, 
    RequestContext requestContext ) throws PersonalizationException {
    ArrayList resolvedValues = new ArrayList();

    if (isNestedValue)  {
      Object value;
      for (int i=0; i<nestedValues.size(); i++) {
        value = nestedValues.get(i);
        if (value instanceof RuleValue) {
          resolvedValues.add(((RuleValue)value).resolveValue(interpreter, parameters,
            requestContext));
        }
        else {
          resolvedValues.add(value);
        }
      }
      // A single resolved entry is returned on its own rather than as a list: [5] yields 5 while
      // [5, 7] yields the ArrayList. An empty list makes get(0) throw IndexOutOfBoundsException,
      // so a nested value needs at least one entry.
      if (resolvedValues.size()>1) {
        return resolvedValues;
      }
      else {
        return resolvedValues.get(0);
      }
    }

    return interpreter.resolveValue(beanName, propertyName, propertyType,
      propertyTypeJava, pznContextId, resourceCollection,
      parameters, requestContext );      
  }

  public void setNestedValue(boolean flag)  {
    isNestedValue = flag;
  }

  public void addNestedValue(Object obj) {
    nestedValues.add(obj);
  }

  public void setBeanName(String beanName) {
    this.beanName = beanName;
  }

  public void setPropertyName(String propertyName) {
    this.propertyName = propertyName;
  }
  
  public void setContextId(String contextId) {
    this.pznContextId = contextId;  
  }

  public void setPropertyType(String propertyType) {
    this.propertyType = propertyType;
  }

  public void setPropertyTypeJava(String propertyTypeJava) {
    this.propertyTypeJava = propertyTypeJava;
  }
  
  public void setResourceCollection(String resourceCollection) {
    this.resourceCollection = resourceCollection;
  }
}
