/*
 * Evaluates a profiler rule held as a DOM tree and produces the profile names whose conditions
 * hold for the current request. It also records every statement group, statement and condition it
 * visits into container objects as it walks the tree. evaluateXML gets a rule element container,
 * built lazily from the rule element, and asks it for profiles, passing this interpreter along.
 * evaluateProfilerXML walks the profile groups, and evaluateProfilerStatements combines nested
 * children with and/or. evaluateProfilerCondition compares operand values, and
 * evaluateProfilerStatement fires another profiler rule through the rule executor stored in the
 * context map. That context map is state shared across the calls: it caches each fired profiler's
 * results and marks profilers that are still running.
 */
package com.ibm.websphere.personalization.rules;

import com.ibm.websphere.personalization.AbstractRuleExecutor;
import com.ibm.websphere.personalization.PersConfig;
import com.ibm.websphere.personalization.PersonalizationException;
import com.ibm.websphere.personalization.RequestContext;
import com.ibm.websphere.personalization.log.LogFactory;
import com.ibm.websphere.personalization.log.Logger;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

import org.w3c.dom.Element;

public class PznXMLProfilerInterpreter extends PznXMLInterpreter {

	private static final String COPYRIGHT =
		"Licensed Materials - Property of IBM, 5724-E76 and 5724-E77, (C) Copyright IBM Corp. 2001, 2004 - All Rights reserved. US Government Users Restricted Rights - Use, duplication or disclosure restricted by GSA ADP Schedule Contract with IBM Corp.";
	private static final Logger log =
		LogFactory.getLog(PznXMLProfilerInterpreter.class);

	/**
	 * Two separate loggers are used: profLog traces only entry and exit of evaluateProfilerXML,
	 * and evalLog records the evaluation decisions, such as which profiles were included and the
	 * operand values compared.
	 */
	private static final Logger profLog = LogFactory.getProfilingLog();
	private static final Logger evalLog = LogFactory.getEvaluationLog();
	
	private static final String copyright =
		"Licensed Materials - Property of IBM\n\n"
			+ "5724-B88\n\n"
			+ "\u00a9 Copyright IBM Corp.  2001, 2002";

	/**
	 * Read once when the class loads. Any setting other than "false" (case ignored) enables
	 * compiled rules, and a missing setting defaults to "true". For example "FALSE" disables it,
	 * but "no" leaves it enabled.
	 */
	private static final boolean enableCompiled =
		!"false".equalsIgnoreCase(
			PersConfig.getString("pzn.rule.compiled", "true"));

	public PznXMLProfilerInterpreter() {
	}

	/**
	 * The container fills profileList in place, and the returned array is a snapshot of it in
	 * insertion order. If nothing is added, the array is empty.
	 */
	public Object[] evaluateXML(
		RequestContext reqCon,
		Map context,
		Map dataMap)
		throws PersonalizationException {
		if ( log.isEntryExitEnabled() ) {
	        log.entering(PznXMLProfilerInterpreter.class.getName(), "evaluateXML");
		}
		ArrayList profileList = new ArrayList();

		RuleElementContainer ruleEl = getRuleElementContainer(reqCon);
		ruleEl.getProfiles( dataMap, profileList, context, reqCon, this );
		if ( log.isEntryExitEnabled() ) {
	        log.exiting(PznXMLProfilerInterpreter.class.getName(), "evaluateXML", profileList);
		}
		return profileList.toArray();
	}

	/**
	 * Cached per interpreter instance and reused across calls. setRuleElementContainer can replace
	 * it, for example with a compiled container.
	 */
	RuleElementContainer ruleElement = null;
	/**
	 * Prefix for context-map keys; the full key appends the profile name, e.g. prefix + "Gold" for
	 * a profiler named Gold, so each profiler's results are cached separately.
	 */
	protected static final String PROFILER_RESULTS_KEY = "ibmpersonalization:profilerResults:";

	private RuleElementContainer getRuleElementContainer(RequestContext reqCon) throws PersonalizationException {
		if ( log.isEntryExitEnabled() ) {
	        log.exiting(PznXMLProfilerInterpreter.class.getName(), "getRuleElementContainer", new Object[] { this, ruleElement });
		}
		// With compiled rules disabled, a compiled container installed earlier is dropped so that
		// the next step rebuilds a DOM-based one.
		if (!enableCompiled && ruleElement instanceof CompiledRuleElementContainer ) {
			ruleElement = null;
		}
		// Built from the rule element only when nothing is cached, and told whether compiling is
		// enabled so it can act on the same setting.
		if (ruleElement == null) {
			ruleElement = new DomRuleElementContainer(getRuleElement());
			((DomRuleElementContainer)ruleElement).setEnableCompiled(enableCompiled);
		}
		if (log.isEntryExitEnabled()) {
			log.exiting(PznXMLProfilerInterpreter.class.getName(), "getRuleElementContainer");
		}
		return ruleElement;
	}
	
	public void setRuleElementContainer( RuleElementContainer container ) {
		this.ruleElement = container;
	}

	/**
	 * Requires the nesting rule > profiler > statement groups > group, each level reached through
	 * getFirstChild and cast to Element. The children at these levels must therefore be elements.
	 * Matching profile names are appended to the caller's profileList.
	 */
	public void evaluateProfilerXML(Element ruleElement, Map context, ArrayList profileList, Map dataMap, RequestContext reqCon, CompiledRuleElementContainer compiledContainer) throws PersonalizationException {
    	
    	if (log.isEntryExitEnabled()) {
    		log.entering(PznXMLProfilerInterpreter.class.getName(), "evaluateProfilerXML");
    	}
    	if ( profLog.isEntryExitEnabled() ) {
    		profLog.entering(PznXMLProfilerInterpreter.class.getName(), "evaluateProfilerXML");
    	}

		Element profilerElement =
			(Element) ruleElement.getFirstChild();

		Element profilerStatementGroupsElement =
			(Element) profilerElement.getFirstChild();

		Element profilerStatementGroupChildNode =
			(Element) profilerStatementGroupsElement.getFirstChild();

		while (profilerStatementGroupChildNode != null) {

			String profileName =
				profilerStatementGroupChildNode.getAttribute("profile");
			// Each group is registered with the compiled container before it is evaluated, so
			// groups that do not match are recorded too.
			ProfilerStatementGroup psg = new ProfilerStatementGroup(profileName);
			compiledContainer.addStatementGroup(psg);

			// A params group adds its profile name when its statements evaluate true. Two groups
			// with the same profile name that both match add the name twice.
			if (profilerStatementGroupChildNode.getTagName().equals("profilerParamsStatement")) {

				if (evaluateProfilerStatements((Element)profilerStatementGroupChildNode.getFirstChild(), context, dataMap, reqCon, psg)) {

					if (evalLog.isDebugEnabled()) {
						evalLog.debug("evaluateProfilerXML", "Including profile "+profileName);					
					} // if
					profileList.add(profileName);

				} else {
			
					if (evalLog.isDebugEnabled()) {
						evalLog.debug("evaluateProfilerXML", "Not including profile "+profileName);
					}
				}

			} else if ( profilerStatementGroupChildNode.getTagName().equals("otherwiseProfilerParamsStatement")) {
				if (evalLog.isDebugEnabled()) {
					evalLog.debug("evaluateProfilerXML", "Including otherwise profile "+profileName);
				}
				// The otherwise profile is recorded on both container and group, but it is added
				// to the results only if no earlier group matched, so group order matters. Groups
				// A (false), otherwise O, B (true) give [O, B]; A (true), O gives [A].
				compiledContainer.setOtherwise( profileName );
				psg.setOtherwise( profileName );
				if ( profileList.isEmpty() ) {
					profileList.add(profileName);
				}
			}
			// Siblings are cast to Element, so every group-level node must be an element. A tag
			// that is neither recognized name is skipped, but its group was already registered.
			profilerStatementGroupChildNode =
				(Element) profilerStatementGroupChildNode.getNextSibling();
		}		
		
		if ( log.isEntryExitEnabled() ) {
    		log.exiting(PznXMLProfilerInterpreter.class.getName(), "evaluateProfilerXML");
		}
    	if ( profLog.isEntryExitEnabled() ) {
    		profLog.exiting(PznXMLProfilerInterpreter.class.getName(), "evaluateProfilerXML");
    	}
    	
		return;
	}

	/**
	 * The operation attribute selects how children combine. setAndOp is true only for exactly
	 * "and". Under any other value except "or", neither short-circuit fires and the result is
	 * simply the last child's result.
	 */
	public boolean evaluateProfilerStatements(Element element, Map context, Map dataMap, RequestContext reqCon, ProfilerStatementGroup psg) throws PersonalizationException {

		if ( log.isEntryExitEnabled() ) {
			log.entering(PznXMLProfilerInterpreter.class.getName(), "evaluateProfilerStatements");
		}

		String andOrOp = element.getAttribute("operation");
		psg.setAndOp( "and".equals(andOrOp));
		
		// Starts false, so an element with no recognized children evaluates to false.
		boolean booleanExpression = false;
		boolean done = false;

		try {

			Element profilerStatementElement =
				(Element) element.getFirstChild();

			while (profilerStatementElement != null) {

				// A nested statements element recurses with a fresh, unnamed group attached as a
				// child, so the recorded structure mirrors the XML nesting.
				if (profilerStatementElement.getTagName().equals("profilerStatements")) {
					ProfilerStatementGroup childPsg = new ProfilerStatementGroup("");
					psg.addChild(childPsg);
					boolean result = evaluateProfilerStatements(profilerStatementElement, context, dataMap, reqCon, childPsg);
					// Once the outcome is decided, later children are still evaluated and recorded
					// when compiling is enabled, but their results no longer change
					// booleanExpression.
					if (!done) {
						booleanExpression = result;
					}

				} else if (profilerStatementElement.getTagName().equals("profilerStatement")){
					ProfilerStatement ps = new ProfilerStatement();
					psg.addChild(ps);
					boolean result = evaluateProfilerStatement(profilerStatementElement, context, dataMap, reqCon, ps);
					if (!done) {
						booleanExpression = result;
					}
				} else if (profilerStatementElement.getTagName().equals("profilerCondition")){
					ProfilerCondition ps = new ProfilerCondition();
					psg.addChild(ps);
					boolean result = evaluateProfilerCondition(profilerStatementElement, context, reqCon, ps);
					if (!done) {
						booleanExpression = result;
					}
				}
				
				if (!done) {
					// The first false child decides an "and". For [true, false, true]: after the
					// second child done is set; with compiling disabled the method returns false
					// at once, otherwise the third child is still evaluated but the result stays
					// false.
					if ( (!booleanExpression) && (andOrOp.equals("and"))) {
						booleanExpression = false;
						done = true;
						if ( log.isEntryExitEnabled() ) {
							log.exiting(PznXMLProfilerInterpreter.class.getName(), "evaluateProfilerStatements", booleanExpression);
						}
						
						// When compiling, keep going so every child statement gets recorded.
						if ( !enableCompiled ) {
							return false;
						}
					} else if (booleanExpression && (andOrOp.equals("or"))) {
						booleanExpression = true;
						done = true;
						if ( log.isEntryExitEnabled() ) {
							log.exiting(PznXMLProfilerInterpreter.class.getName(), "evaluateProfilerStatements", booleanExpression);
						}
						
						// When compiling, keep going so every child statement gets recorded.
						if ( !enableCompiled ) {
							return true;
						}
					} // if
				}

				profilerStatementElement = (Element) profilerStatementElement.getNextSibling();

			} // while
		} catch (Throwable e) {
			// Any Throwable raised while walking children, including from the recursive calls,
			// goes to handleException. If that returns normally, the value accumulated so far is
			// returned.
			handleException( e, "", reqCon );
		} // try

		
		if ( log.isEntryExitEnabled() ) {
			log.exiting(PznXMLProfilerInterpreter.class.getName(), "evaluateProfilerStatements", booleanExpression);
		}

		return booleanExpression;
	}

	/**
	 * Expects operands, then an operation, then zero or more operands. With no right side it
	 * performs a one-sided compare against null. With one right operands element it may compare
	 * left array elements one at a time. With several, it flattens them all into a Vector.
	 */
	public boolean evaluateProfilerCondition(Element profilerConditionElement, Map context, RequestContext reqCon, ProfilerCondition pc) throws PersonalizationException {
		  if(log.isEntryExitEnabled()){
			  log.entering(PznXMLProfilerInterpreter.class.getName(), "evaluateProfilerCondition", new Object[] {profilerConditionElement, context, reqCon});
		  }
		  if(profilerConditionElement == null){
			  throw new PersonalizationException("profilerConditionElement cannot be null");
		  }
		  Element leftOperandsEl = (Element)profilerConditionElement.getFirstChild();
		  if(leftOperandsEl == null){
			  throw new PersonalizationException("Invalid rule xml.  ProfilerConditionElement does not contain any children.");
		  }
		  if(!"operands".equals(leftOperandsEl.getTagName())){
			  throw new PersonalizationException("Invalid rule xml.  Expected OPERANDS element on left hand side, but saw: "+leftOperandsEl);
		  }  
 
			  Element operandEl = (Element)leftOperandsEl.getFirstChild();
		  // The left expected type comes from the first operand child of the left operands, so
		  // that child must exist and be an element.
		  String expectedType = operandEl.getAttribute("propertyTypeJava");
		  
		  pc.setLeftExpectedType(expectedType);

		  // Comparison becomes case-insensitive when the expected type contains the Group class
		  // name checked here. The right-hand operands can also switch it on below, but nothing
		  // switches it off.
		  boolean caseInsensitive = (expectedType != null && (expectedType.indexOf("com.ibm.websphere.personalization.ui.beanmr.Group") != -1));

		  OperandContainer leftOpContainer = new OperandContainer();
		  pc.setLeftValue( leftOpContainer );
		  Object leftOperandsValue = handleOperands(leftOperandsEl, context, reqCon, leftOpContainer);
		  // Stays "" when the left value is null, so the per-element array branch below is then
		  // never taken.
		  String receivedType = "";
		  if(leftOperandsValue != null) {
			  receivedType = leftOperandsValue.getClass().getName();
			  if (log.isDebugEnabled()) {
				  log.debug("evaluateProfilerCondition", "received type", receivedType);
				  log.debug("evaluateProfilerCondition", "expected type", expectedType);
			  } // if
		  } // if
		  Element operationEl = (Element)leftOperandsEl.getNextSibling();
		  if(operationEl == null){
			  throw new PersonalizationException("Invalid rule xml.  ProfilerConditionElement does not contain an operation element.");
		  }
		  if(!"operation".equals(operationEl.getTagName())){
			  throw new PersonalizationException("Invalid rule xml.  Illegal ordering.  Expected OPERATION element, but saw: "+operationEl);
		  }  
 
			  String operation = operationEl.getAttribute("operation");
			  if(operation == null){
			  throw new PersonalizationException("Invalid rule xml.  Operation element does not contain a valid operation attribute.  operationElement: "+operationEl);
		  }
		  // DOM getAttribute returns "" for a missing attribute, so this is the check that rejects
		  // an operation element without one.
		  if("".equals(operation)){
			  throw new PersonalizationException("Invalid rule xml.  Operation attribute cannot be the empty string.  operationElement: "+operationEl);
		  }
		  pc.setOperationString( operation );
		  // Check whether there is another operands set
		  Element rightOperandsEl = (Element)operationEl.getNextSibling();
		  if(rightOperandsEl == null){
			  // passing in null for rightOperandsValue
			  boolean ret = compare(leftOperandsValue, null, operation, reqCon);
			  if (evalLog.isDebugEnabled()) {
				  evalLog.debug("evaluateProfilerCondition", "leftValue: "+leftOperandsValue+" operation "+operation+" rightValue: null");
			  }
			  if(log.isEntryExitEnabled()){
				  log.exiting(PznXMLProfilerInterpreter.class.getName(), "evaluateProfilerCondition", ret);
			  }
			  return ret;
		  }
		  if(!"operands".equals(rightOperandsEl.getTagName())){
			  throw new PersonalizationException("Invalid rule xml.  Expected OPERANDS element on right hand side, but saw: "+rightOperandsEl);
		  }  
 
			  OperandContainer rightOpContainer = new OperandContainer();
			  pc.addRightOperands( rightOpContainer );
			  Object rightOperandsValue = handleOperands(rightOperandsEl, context, reqCon, rightOpContainer);

			  operandEl = (Element)rightOperandsEl.getFirstChild();
		  String rightExpectedType = operandEl.getAttribute("propertyTypeJava");

		  if (!caseInsensitive && rightExpectedType != null && (rightExpectedType.indexOf("com.ibm.websphere.personalization.ui.beanmr.Group") != -1)) {
			  caseInsensitive = true;
		  } // if

		  if(log.isDebugEnabled()){
			  if(rightOperandsValue != null){
				  log.debug("evaluateProfilerCondition", "rightOperandsValue.getClass()", rightOperandsValue.getClass());
			  }
			  log.debug("evaluateProfilerCondition", "rightOperandsValue", rightOperandsValue);
		  }
		  
		  // This branch runs only when exactly one operands element follows the operation.
		  if (rightOperandsEl.getNextSibling() == null) {
//                      special case for a single right side operands element
  
	    	  Class cls = null;
            try {
            	
            	//  load the class of a non-primitive left side expected type
            	
            	if ((expectedType != null) && (expectedType.trim().length() > 0) && (!isPrimitive(expectedType))) {
            		
            		// The class is loaded only for a non-blank, non-primitive expected type. If
            		// loading fails, the exception is swallowed and cls stays null, so list
            		// detection below falls back to the "[" prefix test.
            		cls = Class.forName(expectedType);	
            		
            	}
            	
            	  if (log.isDebugEnabled()) {
            		  log.debug("evaluateProfilerCondition", "receivedType", receivedType);
            		  log.debug("evaluateProfilerCondition", "expectedType", expectedType);
            		  if (cls != null){
            			  log.debug("evaluateProfilerCondition", "expectedClass", cls.getName());
            		  }
            	  } //if   		
            	
            } catch (Exception e) {
            	if (log.isDebugEnabled()) {
            		log.error(PznXMLProfilerInterpreter.class.getName(), "evaluateProfilerCondition", "exception", e );
            	} // if
            	
            }	  
            boolean ret = false;

            // The negativity flag decides when the per-element loop below may stop early.
            boolean isNotOp = operationIsNegative( operation );

            pc.setIsNegative( isNotOp );
            // The left side counts as a list if its expected type is a JVM array name such as
            // "[Ljava.lang.String;" or a class assignable to Collection. Such values are compared
            // whole rather than element by element.
            boolean lhsIsList = ( expectedType.startsWith("[")  || (cls != null && (Collection.class.isAssignableFrom(cls))));
            
            pc.setLeftExpectsList( lhsIsList );
            // The left values are tried in order. The loop stops at the first true result, or,
            // for a negative operation, only at the first false one. For example, left {"a","b"}
            // with right "b" under a positive operation gives false and then true, so the result
            // is true. If nothing stops the loop, the last comparison's result is used.
            if (receivedType.startsWith("[") && !lhsIsList) {
            	
            	// Reached when an array arrived but a scalar was expected. The cast needs an array
            	// of objects, since receivedType only shows that it is some array.
            	Object[] values = (Object[])leftOperandsValue;
            	
		// compare each left side value against the right side until one decides the result
            	for (int i = 0; i < values.length; i++) {
            		
                	ret = compare(values[i], rightOperandsValue, operation, reqCon, caseInsensitive);
                	if (isNotOp ? !ret : ret){
                  			if (evalLog.isDebugEnabled()) {
                  			evalLog.debug("evaluateProfilerCondition", "leftValue: "+values[i]+" operation "+operation+" rightValue: "+rightOperandsValue);
                  		}
                  		break;  
                	}	
            	}
            } else {
            	// The whole left value, which may be a list or array, is compared once against the
            	// single right value.
            	ret = compare(leftOperandsValue, rightOperandsValue, operation, reqCon, caseInsensitive);
                			
            	if (evalLog.isDebugEnabled()) {
            		evalLog.debug("evaluateProfilerCondition", "leftValue: "+leftOperandsValue+" operation "+operation+" rightValue: "+rightOperandsValue);
            	}

            }
		  
            // The flag is recorded only after evaluating, and on this path only the right operands
            // element checked at 306 can have set it.
            pc.setCaseInsensitive( caseInsensitive );
		  if ( log.isEntryExitEnabled() ) {
			  log.exiting(PznXMLProfilerInterpreter.class.getName(), "evaluateProfilerCondition", ret);
		  }
		  
		  return ret;                        		  
		  
		  }

		  // The first right value is added as is, even if it is null or an array. Each later value
		  // must be non-null and is flattened if it is an array. For example, right values "a",
		  // ["b","c"], "d" give [a, b, c, d].
		  Vector rightOperandsVector = new Vector();
		  rightOperandsVector.add(rightOperandsValue);
		  Element nextOperandsEl = (Element)rightOperandsEl.getNextSibling();

		  while(nextOperandsEl != null){

			  if(!"operands".equals(nextOperandsEl.getTagName())){
				  throw new PersonalizationException("Invalid rule xml.  Expected OPERANDS element on right hand side, but saw: "+nextOperandsEl);
			  }  
 
				  rightOpContainer = new OperandContainer();
				  pc.addRightOperands( rightOpContainer );
				  Object nextOperandsValue = handleOperands(nextOperandsEl, context, reqCon, rightOpContainer);
				  operandEl = (Element)nextOperandsEl.getFirstChild();
			  String nextExpectedType = operandEl.getAttribute("propertyTypeJava");

			  if (!caseInsensitive && (nextExpectedType != null && (nextExpectedType.indexOf("com.ibm.websphere.personalization.ui.beanmr.Group") != -1))) {
				  caseInsensitive = true;
			  } // if

			  // Unlike the first right value, any later one that evaluates to null rejects the
			  // rule.
			  if(nextOperandsValue == null){
				  throw new PersonalizationException("Invalid rule xml.  rightOperands evaluates to null.  rightOperandElement:"+rightOperandsEl);
			  }

			  if(!nextOperandsValue.getClass().isArray()){
				  rightOperandsVector.add(nextOperandsValue);
			  }
			  else{
				  Object[] array = (Object[])nextOperandsValue;
				  for(int i=0;i<array.length;i++){
					  rightOperandsVector.add(array[i]);
				  }
			  }
			  nextOperandsEl = (Element)nextOperandsEl.getNextSibling();
		  }
		  
		  pc.setCaseInsensitive( caseInsensitive );
		  // Left and the flattened right-hand Vector are compared in a single call; no per-element
		  // loop is applied on this path.
		  boolean returnValue = compare(leftOperandsValue, rightOperandsVector, operation, reqCon, caseInsensitive);
		  if (evalLog.isDebugEnabled()) {
			  evalLog.debug("evaluateProfilerCondition", "leftValue: "+leftOperandsValue+" operation "+operation+" rightValue: "+rightOperandsVector+" case insensitive: "+caseInsensitive);
		  }
		  if(log.isEntryExitEnabled()){
			  log.exiting(PznXMLProfilerInterpreter.class.getName(), "evaluateProfilerCondition", returnValue);
		  }
		  return returnValue;
	  }

	// Placeholder result marking a profiler that is currently running, used to detect recursion.
	private final static Object NO_RESULTS = new Object();

	/**
	 * Evaluates one profiler statement. A profilerName child fires the named profiler and uses its
	 * results as the left side, profilerOperation gives the operator, and profileName children
	 * build the right side. Children are processed in document order, and unknown tags are
	 * ignored.
	 */
	public boolean evaluateProfilerStatement(Element element, Map context, Map dataMap, RequestContext reqCon, ProfilerStatement ps) throws Exception {

		if ( log.isEntryExitEnabled() ) {
			log.entering(PznXMLProfilerInterpreter.class.getName(), "evaluateProfilerStatement", new Object[] { element, context, dataMap });
		}
		boolean booleanExpression = false;
		Object leftSide = null;
		String op = null; 
		Object rightSide = null;
		Object leftSideResults = null;

		Element profilerDataElement = (Element) element.getFirstChild();
		while (profilerDataElement != null) {

			if (profilerDataElement.getTagName().equals("profilerName")) {
    
	        					String profileName = "";
                        // Reads the text of the element's first child, so profilerName must
                        // contain a text node.
                        profileName =
                            profilerDataElement
                                .getFirstChild()
                                .getNodeValue();
		
				leftSide = profileName;
				ps.setLeftSide( profileName );
				// A non-null cached result for this profiler in the shared context is reused
				// instead of firing the rule again. A null result is not cached, so that profiler
				// fires again on the next lookup.
				leftSideResults = context.get(PROFILER_RESULTS_KEY+profileName);
				
				if (log.isDebugEnabled()) {
					log.debug("evaluateProfilerStatement", "leftSide: "+leftSide);
					log.debug("evaluateProfilerStatement", "leftSideResults", leftSideResults);
				}
		
				if (leftSideResults == null) {
		
					// The running marker is stored before firing. If the fired rule, directly or
					// indirectly, tests this same profiler, its lookup finds the marker and throws
					// at 479. Example: A tests B and B tests A; the second lookup of A finds the
					// marker.
					context.put(PROFILER_RESULTS_KEY+profileName, NO_RESULTS);
					// The rule executor must be present in the context under this key. Its fire
					// result then replaces the marker as the cached value.
					AbstractRuleExecutor ruleExec = (AbstractRuleExecutor) context.get("ibmpersonalization:ruleExecutor");

					leftSideResults = ruleExec.fire(reqCon, dataMap, profileName);
					context.put(PROFILER_RESULTS_KEY+profileName, leftSideResults);
				} else if (leftSideResults.equals(NO_RESULTS)) {
					// ruleName comes from the superclass and names the rule currently being
					// interpreted.
					throw new PersonalizationException("Recursive rule invocation detected.  Rule "+ruleName+" is attempting to invoke "+profileName+", which is currently running.");
				}

			} else if (profilerDataElement.getTagName().equals("profilerOperation")) {
				// If several operation elements appear, the last one wins.
				op = profilerDataElement.getAttribute("operation");
				ps.setOperation( op );

			} else if (profilerDataElement.getTagName().equals("profileName")) {

				// The profile name is the text of the element's first child node.
				Object profileName = profilerDataElement.getFirstChild().getNodeValue();

				// A single profile name is kept as the bare value. A second name turns rightSide
				// into a Vector holding both names.
				if (rightSide == null) {
					rightSide = profileName;

				} else {

					if (rightSide instanceof Vector) {
						if (profileName != null && !profileName.getClass().isArray()) {
							((Vector)rightSide).add(profileName);
						} else {
							for (int i=0; i < ((Object[])rightSide).length; i++) {
								((Vector)rightSide).add( ((Object[])profileName)[i]);
							} // for
						} // else
					} else {

						Vector vr = new Vector();
						vr.add(rightSide);
						if (profileName != null && !profileName.getClass().isArray()) {
							vr.add(profileName);
						} else {
							for (int i=0; i < ((Object[])rightSide).length; i++) {
								vr.add( ((Object[])profileName)[i]);
							} // for
						} // else
						rightSide = vr;
					} // else							
				} // else

			}
			profilerDataElement = (Element) profilerDataElement.getNextSibling();

		} // while
		
		// Stays null when the statement has no profileName children, and compare then receives
		// null as the right side.
		ps.setRightSide( rightSide );
		
		// Uses the compare overload without a case flag, so profiler results are compared with
		// that method's default case handling.
		booleanExpression = compare(leftSideResults, rightSide, op, reqCon);
		
		if (evalLog.isDebugEnabled()) {
			evalLog.debug("evaluateProfilerStatement", "leftSideResults: "+leftSideResults+" operation "+op+" rightSide: "+rightSide);
		}
	
		if ( log.isEntryExitEnabled() ) {
			log.exiting(PznXMLProfilerInterpreter.class.getName(), "evaluateProfilerStatement", booleanExpression);
		}
		return booleanExpression;
	}

    /**
     * Lazily filled set of the eight primitive type names; it is shared across all instances.
     */
    public static Set primitives = null;
    
    /**
     * Returns whether the given type name is a Java primitive type.
     */
    public static synchronized boolean isPrimitive(String expectedType) {
        
        // Filled on first use, or again if it has been emptied. The method is synchronized so
        // concurrent first calls don't build the set at the same time. Example: "int" gives true,
        // while "java.lang.Integer" and "void" give false.
        if ((primitives == null) || (primitives.isEmpty())) {
            
            primitives = new HashSet();
            primitives.add("int");
            primitives.add("short");
            primitives.add("long");                        
            primitives.add("float");
            primitives.add("double");                        
            primitives.add("boolean");            
            primitives.add("byte");
            primitives.add("char");                        
            
        }
        
        return(primitives.contains(expectedType));
        
    }

}
