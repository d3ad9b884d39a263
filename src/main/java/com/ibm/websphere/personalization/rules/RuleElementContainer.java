/*
 * Declares the serializable contract for rule elements that take part in profile gathering:
 * getProfiles receives the parameter map, a profile list, a profile-value map, the request context
 * and the interpreter.
 */
package com.ibm.websphere.personalization.rules;

import com.ibm.websphere.personalization.PersonalizationException;
import com.ibm.websphere.personalization.RequestContext;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Map;

public interface RuleElementContainer extends Serializable 
{
  public void getProfiles( Map mapOfParameters, ArrayList listOfProfiles, 
    Map profileValues, RequestContext requestContext, PznXMLInterpreter interpreter )
    throws PersonalizationException;
}
