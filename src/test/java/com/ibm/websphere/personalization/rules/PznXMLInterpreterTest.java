/*
 * Exercises the interpreter base class through Plain, a subclass that does no evaluation of its
 * own. init reads a rule definition into an element or a custom class name. handleOperands and
 * handleValue resolve that element's children against a values map. compare applies an XML
 * operation name to two values. handleException follows the rulesEngine.exceptionHandling setting,
 * which one test changes and resetScheme puts back after each test.
 */
package com.ibm.websphere.personalization.rules;

import static org.junit.Assert.*;

import com.ibm.websphere.personalization.PersConfig;
import com.ibm.websphere.personalization.PersonalizationException;
import com.ibm.websphere.personalization.RequestContext;

import java.sql.Timestamp;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

import org.junit.After;
import org.junit.Test;
import org.w3c.dom.Element;

/**
 * The interpreters' base: rule XML, the operand and value forms, comparisons by XML operation
 * name, and the exception handling schemes.
 */
public class PznXMLInterpreterTest {

	/** An interpreter whose rule is only read, for the base's own behaviour. */
	static class Plain extends PznXMLInterpreter {
		/**
		 * Returns no results, so only the base class's parsing, resolving and comparing are under
		 * test.
		 */
		public Object[] evaluateXML(RequestContext requestContext, Map values, Map hints) {
			return new Object[0];
		}
	}

	/**
	 * JUnit creates a new test object for each test method, so each test starts with an
	 * interpreter that has no rule loaded.
	 */
	private final Plain interpreter = new Plain();

	@After
	public void resetScheme() {
		PersConfig.setString("rulesEngine.exceptionHandling", "rethrow_exception");
	}

	/**
	 * Walks i siblings from the first child and casts each to Element. This works on the Forms
	 * rule only because the parsed element keeps no whitespace or comment nodes between children.
	 */
	private Element child(int i) {
		Element e = (Element) interpreter.getRuleElement().getFirstChild();
		while (i-- > 0) e = (Element) e.getNextSibling();
		return e;
	}

	private boolean cmp(Object l, Object r, String op) {
		// The null argument is passed for the last parameter; this four-argument form compares
		// case-sensitively, as the Gold/gold checks show.
		return interpreter.compare(l, r, op, null);
	}

	@Test
	public void comparisonsCoerceTypesAndHandleLists() {
		// The string "34.0" is converted to a number, so it equals 34.
		assertTrue(cmp(Integer.valueOf(34), "34.0", "equal"));
		assertTrue(cmp(Double.valueOf(10), Long.valueOf(9), "greaterThan"));
		assertFalse("9 < 10 as numbers, not as text", cmp("10", Integer.valueOf(9), "lessThan"));
		assertTrue(cmp(Timestamp.valueOf("2026-02-01 00:00:00"), "2026-01-31", "greaterThan"));
		// The bounds may be given high first, and isBetween includes them: 3 ≤ 5 ≤ 7 holds, while
		// isBetweenButNotEqual rejects 3.
		assertTrue(cmp(Integer.valueOf(5), Arrays.asList(7, 3), "isBetween"));
		assertFalse(cmp(Integer.valueOf(3), Arrays.asList(7, 3), "isBetweenButNotEqual"));
		String[] profiles = { "Gold", "Young" };
		assertTrue(cmp(profiles, "Gold", "includes"));
		// includes needs every right value (Senior is missing), while includesAny needs only one.
		assertFalse(cmp(profiles, new Vector(Arrays.asList("Gold", "Senior")), "includes"));
		assertTrue(cmp(profiles, new Vector(Arrays.asList("Gold", "Senior")), "includesAny"));
		assertTrue(cmp("Season tickets", "ticket", "includes"));
		assertTrue(cmp("sports", new String[] { "music", "sports" }, "includedIn"));
		// includedIn needs every left value in the right list, and Young is not there.
		assertFalse(cmp(profiles, new String[] { "Gold" }, "includedIn"));
		assertTrue(cmp(profiles, Arrays.asList("Young", "Gold"), "isExactly"));
		// A single left value equals an array when it matches any element of it.
		assertTrue(cmp("a", new String[] { "b", "a" }, "equal"));
		assertTrue(cmp(null, null, "isEmpty"));
		assertTrue(cmp(new Object[0], null, "isEmpty"));
		// A blank string counts as empty, so isNotEmpty is false for it.
		assertFalse(cmp(" ", null, "isNotEmpty"));
		assertTrue(cmp("news/world", "news", "fallsUnder"));
		// fallsUnder needs a path boundary after the prefix, so "newsroom" is not under "news" but
		// "news/world" is.
		assertFalse(cmp("newsroom", "news", "fallsUnder"));
		assertTrue(cmp("Market outlook", "Mar", "startsWith"));
		assertTrue(cmp(profiles, "Senior", "notIncludes"));
		assertFalse(cmp("gold", "gold", "notEqual"));
		assertTrue(interpreter.operationIsNegative("notIncludedIn"));
		assertFalse(interpreter.operationIsNegative("isNotEmpty"));
		assertFalse(cmp("Gold", "gold", "equal"));
		// The fifth argument set to true makes the comparison ignore case.
		assertTrue(interpreter.compare("Gold", "gold", "equal", null, true));
		try {
			cmp("a", "b", "resembles");
			fail("unknown operation accepted");
		} catch (IllegalArgumentException expected) {
		}
	}

	@Test
	public void operandsAndValuesResolveFromLiteralsMapsAndArithmetic() throws Exception {
		// The children, in order, are: a trimmed Integer 7; a two-value list; age multiplied by (1
		// + 0.5), which is 20 × 1.5 = 30; the count of cart items greater than 10, which is 12 and
		// 30, so 2; a java.sql.Date; and the raw cart list.
		interpreter.init("Forms", "<rule>\n  <!-- forms -->\n"
			+ "  <operands><value propertyTypeJava=\"java.lang.Integer\"> 7 </value></operands>\n"
			+ "  <operands><value>a</value><value>b</value></operands>\n"
			+ "  <operands arithmetic=\"multiply\"><attribute propertyName=\"age\"/>"
			+ "<operands arithmetic=\"add\"><value>1</value><value>0.5</value></operands></operands>\n"
			+ "  <operands arithmetic=\"count\" operation=\"greaterThan\">"
			+ "<attribute beanName=\"cart\" propertyTypeJava=\"[Ljava.lang.Integer;\"/><value>10</value></operands>\n"
			+ "  <value propertyTypeJava=\"java.sql.Date\">2026-05-20</value>\n"
			+ "  <operand><attribute beanName=\"cart\"/></operand>\n"
			+ "</rule>");
		Map values = new HashMap();
		values.put("age", "20");
		values.put("cart", Arrays.asList("5", "12", "30"));

		assertEquals(Integer.valueOf(7), interpreter.handleOperands(child(0), values, null));
		assertArrayEquals(new Object[] { "a", "b" }, (Object[]) interpreter.handleOperands(child(1), values, null));
		assertEquals(30.0, ((Number) interpreter.handleOperands(child(2), values, null)).doubleValue(), 0);
		OperandContainer compiled = new OperandContainer();
		// Passing a container captures the compiled form of the count operand while resolving it.
		assertEquals(Integer.valueOf(2), interpreter.handleOperands(child(3), values, null, compiled));
		assertEquals(java.sql.Date.valueOf("2026-05-20"), interpreter.handleValue(child(4), values, null));
		assertEquals(Arrays.asList("5", "12", "30"), interpreter.handleValue(child(5), values, null));

		// the compiled form resolves anew against other values
		values.put("cart", Collections.singletonList("11"));
		// Resolving the compiled form against a cart of ["11"] counts only 11 > 10, which gives 1.
		assertEquals(Integer.valueOf(1), compiled.resolveValue(interpreter, values, null));
		// The symbol * works like a named operation; the string "4" is converted, and the result
		// is widened to Long 8.
		assertEquals(Long.valueOf(8), interpreter.performArithmeticOperation(Integer.valueOf(2), "4", "*"));
		// A null right operand leaves the left value as the result, as Long 2.
		assertEquals(Long.valueOf(2), interpreter.performArithmeticOperation(Long.valueOf(2), null, "add"));
	}

	@Test
	public void ruleDefinitionNamesTheCustomClassOrFails() throws Exception {
		// Text that is not XML is taken as a custom class name, trimmed, and no rule element is
		// kept.
		interpreter.init("Custom", "  y.Action ");
		assertEquals("y.Action", interpreter.customImpl);
		assertNull(interpreter.getRuleElement());
		try {
			interpreter.init("Broken", "<rule><open></rule>");
			fail("invalid XML accepted");
		} catch (PersonalizationException expected) {
		}
	}

	@Test
	public void exceptionHandlingFollowsTheScheme() throws Exception {
		IllegalStateException failure = new IllegalStateException("boom");
		try {
			// Under rethrow_exception, an unchecked failure is wrapped in a
			// RuleProcessingException that keeps the original as its cause.
			PznXMLInterpreter.handleException(failure, "rule X", null);
			fail("rethrow_exception returned");
		} catch (RuleProcessingException e) {
			assertSame(failure, e.getCause());
		}
		PersonalizationException checked = new PersonalizationException("bad rule");
		PersConfig.setString("rulesEngine.exceptionHandling", "logMessage_stdout_rethrow");
		try {
			// logMessage_stdout_rethrow throws the same PersonalizationException object again, not
			// a wrapper.
			PznXMLInterpreter.handleException(checked, "", null);
			fail("logMessage_stdout_rethrow returned");
		} catch (PersonalizationException e) {
			assertSame(checked, e);
		}
		PersConfig.setString("rulesEngine.exceptionHandling", "logMessage_stderr");
		// logMessage_stderr only logs and returns normally.
		PznXMLInterpreter.handleException(checked, "", null);
	}
}
