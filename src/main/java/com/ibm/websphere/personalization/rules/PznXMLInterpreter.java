package com.ibm.websphere.personalization.rules;

import com.ibm.wcp.runtime.util.RuntimeUtils;
import com.ibm.websphere.personalization.PersonalizationException;
import com.ibm.websphere.personalization.RequestContext;
import com.ibm.websphere.personalization.log.LogFactory;
import com.ibm.websphere.personalization.log.Logger;
import com.ibm.websphere.personalization.resources.Resource;

import java.io.PrintStream;
import java.io.StringReader;
import java.lang.reflect.Method;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.math.MathContext;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;

/**
 * Base of the XML rule interpreters. {@link #init} parses the rule XML once (text nodes holding
 * only whitespace, and comments, are dropped, so the children of every element are elements);
 * {@link #fire} runs {@link #evaluateXML}. The class also holds what the interpreters share:
 * operand and value resolution, comparisons by their XML operation names, arithmetic, result
 * handling and the exception handling scheme.
 *
 * <p><b>Operands.</b> An <code>operands</code> element holds value nodes; its
 * <code>arithmetic</code> attribute says how they combine (missing means <code>none</code>):
 * <pre>
 * &lt;operands arithmetic="none"&gt;   one node gives its value (a list as an Object[]), several an
 *      Object[] of their values
 *   &lt;value propertyTypeJava="java.lang.Integer"&gt;30&lt;/value&gt;
 * &lt;operands arithmetic="add|subtract|multiply|divide"&gt;   nodes and nested operands, folded left
 *      to right as numbers; a node that resolves to null is skipped
 * &lt;operands arithmetic="count" operation="equal"&gt;   1st node the values counted, the others the
 *      right side: the number of values v for which compare(v, right, operation) holds (no
 *      operation: all values); gives an Integer
 * </pre>
 * An element passed where operands are expected but not named <code>operands</code> is taken as
 * one value node.
 *
 * <p><b>Value nodes</b> (any tag name; <code>handleValue</code> takes one, such as the email
 * rule's <code>value</code> or the binding rule's <code>operand</code>):
 * <ul>
 * <li>a <i>reference</i>, when it has any of <code>beanName</code>, <code>propertyName</code>,
 * <code>pznContextId</code>, <code>resourceCollection</code>:
 * <pre>&lt;attribute pznContextId="pzn.user.users" propertyName="age" propertyTypeJava="java.lang.Integer"/&gt;</pre>
 * The bean is: for <code>beanName</code> the rule's values map entry of that name, else the
 * request's application object (request or session attribute) of that key; for
 * <code>pznContextId</code> <code>RequestContext.get(id)</code> (<code>pzn.user.&lt;collection&gt;</code>
 * the user's resource, <code>pzn.userName</code>, <code>pzn.requestDate</code>,
 * <code>pzn.ss.&lt;attribute&gt;</code>); for <code>resourceCollection</code> alone the request user's
 * resource in that collection; with none of these the values map. <code>propertyName</code> is
 * read from the bean (<code>Resource.get</code>, <code>Map.get</code> or a getter); without it the
 * bean itself is the value. <code>propertyType</code> is used when <code>propertyTypeJava</code>
 * is missing.</li>
 * <li>a <i>list</i>, when it has child elements: the children's values (one child: its value).</li>
 * <li>a <i>literal</i> otherwise: its text.</li>
 * </ul>
 * Values are converted to the node's <code>propertyTypeJava</code>: String, Integer, Long,
 * Short, Double, Float, BigDecimal, Boolean, java.util.Date, java.sql.Date, Timestamp, Time
 * (dates as <code>yyyy-MM-dd[ HH:mm:ss]</code>, times as <code>HH:mm:ss</code>); an array type such
 * as <code>[Ljava.lang.String;</code> gives an array of the converted values. Other types leave the
 * value as it is.
 *
 * <p><b>Operations</b> ({@link #compare}): <code>equal</code> (lists on both sides: as
 * <code>isExactly</code>), <code>lessThan</code>,
 * <code>greaterThan</code>, <code>lessThanOrEqual</code>, <code>greaterThanOrEqual</code>,
 * <code>isBetween</code>, <code>isBetweenButNotEqual</code> (right side: two bounds, either order),
 * <code>includes</code> (a list left holds every right value; a single left string contains each
 * right string), <code>includesAny</code>, <code>includedIn</code> (every left value is among the
 * right values), <code>isExactly</code> (same values, any order), <code>isEmpty</code>,
 * <code>isNotEmpty</code>, <code>startsWith</code>, <code>fallsUnder</code> (equal to the right
 * value or below it in a "/" path). A name made of <code>not</code> and a capitalised operation
 * (<code>notEqual</code>, <code>notIncludes</code>, <code>notIncludedIn</code>, ...) is its
 * negation. With a list on either side and no other rule above, an operation holds when it holds
 * for any pair of values. Numbers compare by value, strings with numbers or dates as numbers or
 * dates when they parse, other strings by text.
 */
public abstract class PznXMLInterpreter implements PznRuleInterpreter {

  private static final Logger log = LogFactory.getLog(PznXMLInterpreter.class);

  /** The name of the rule, set by init. */
  protected String ruleName;

  /** The rule definition as given to init. */
  protected String ruleXML;

  /**
   * The class named by the rule definition: the root element's <code>class</code> attribute, the
   * text of a root element without child elements, or a definition that is not XML.
   */
  protected String customImpl;

  /** Parsed from ruleXML when first needed; not serialized. */
  private transient Element ruleElement;

  public PznXMLInterpreter() {
  }

  /**
   * Evaluates the rule.
   * @param requestContext the current request context.
   * @param values the map the rule reads and writes (fire passes the one map it is given).
   * @param hints the map of executor hints and shared caches.
   * @return the rule's results.
   */
  public abstract Object[] evaluateXML(RequestContext requestContext, Map values, Map hints)
    throws PersonalizationException;

  public void init(String ruleName, String ruleDefinition) throws PersonalizationException {
    if (log.isEntryExitEnabled())
      log.entering(PznXMLInterpreter.class.getName(), "init", ruleName);
    this.ruleName = ruleName;
    this.ruleXML = ruleDefinition;
    this.ruleElement = null;
    this.customImpl = null;
    if (ruleDefinition != null && ruleDefinition.trim().startsWith("<")) {
      Element root;
      try {
        root = getRuleElement();
      } catch (IllegalStateException e) {
        throw new PersonalizationException(e.getMessage(), e.getCause());
      }
      if (root.hasAttribute("class")) {
        customImpl = root.getAttribute("class");
      } else if (root.getFirstChild() == null || root.getFirstChild().getNodeType() == Node.TEXT_NODE) {
        customImpl = root.getTextContent().trim();
      }
    } else if (ruleDefinition != null) {
      customImpl = ruleDefinition.trim();
    }
    if (log.isEntryExitEnabled())
      log.exiting(PznXMLInterpreter.class.getName(), "init");
  }

  /**
   * Runs evaluateXML with the given map as both its values and its hints.
   */
  public Object fire(RequestContext requestContext, Map values) throws PersonalizationException {
    return evaluateXML(requestContext, values, values);
  }

  public String getRuleName() {
    return ruleName;
  }

  /**
   * @return the root element of the rule XML, or null when the definition is not XML.
   */
  public Element getRuleElement() {
    if (ruleElement == null && ruleXML != null && ruleXML.trim().startsWith("<")) {
      try {
        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
        dbf.setIgnoringComments(true);
        DocumentBuilder db = dbf.newDocumentBuilder();
        Element root = db.parse(new InputSource(new StringReader(ruleXML))).getDocumentElement();
        dropWhitespace(root);
        ruleElement = root;
      } catch (Exception e) {
        throw new IllegalStateException("Invalid rule XML in rule " + ruleName + ": " + e.getMessage(), e);
      }
    }
    return ruleElement;
  }

  private static void dropWhitespace(Node node) {
    Node child = node.getFirstChild();
    while (child != null) {
      Node next = child.getNextSibling();
      if (child.getNodeType() == Node.TEXT_NODE && child.getNodeValue().trim().length() == 0) {
        node.removeChild(child);
      } else if (child.getNodeType() == Node.ELEMENT_NODE) {
        dropWhitespace(child);
      }
      child = next;
    }
  }

  // ---------------------------------------------------------------- exception handling

  /**
   * Handles a failure of a rule as the scheme of RuntimeUtils.getRuntimeExceptionHandlingScheme
   * says: a scheme containing logMessage prints the message, one containing StackTrace the stack
   * trace, to stderr or stdout as it names; <code>rethrow_exception</code>, a scheme ending in
   * <code>_rethrow</code> or no scheme at all rethrow (a PersonalizationException as it is, anything
   * else wrapped in a RuleProcessingException), any other scheme returns.
   */
  public static void handleException(Throwable t, String msg, RequestContext requestContext)
    throws PersonalizationException {
    String scheme = RuntimeUtils.getRuntimeExceptionHandlingScheme(requestContext);
    String text = (msg == null || msg.length() == 0) ? String.valueOf(t) : msg + ": " + t;
    if (log.isDebugEnabled())
      log.debug("handleException", "scheme " + scheme + ", " + text);
    if (scheme != null) {
      PrintStream out = scheme.indexOf("stdout") != -1 ? System.out : System.err;
      if (scheme.indexOf("logMessage") != -1)
        out.println("Personalization rule error: " + text);
      if (scheme.indexOf("StackTrace") != -1 && t != null)
        t.printStackTrace(out);
    }
    if (scheme == null || scheme.equals("rethrow_exception") || scheme.endsWith("_rethrow")) {
      if (t instanceof PersonalizationException)
        throw (PersonalizationException)t;
      throw new RuleProcessingException(text, t);
    }
  }

  // ---------------------------------------------------------------- operands and values

  public Object handleOperands(Element operands, Map values, RequestContext requestContext)
    throws PersonalizationException {
    return handleOperands(operands, values, requestContext, new OperandContainer());
  }

  /**
   * Resolves an operands element, recording its compiled form in the given container, which then
   * resolves it again the same way on later runs.
   */
  public Object handleOperands(Element operands, Map values, RequestContext requestContext,
    OperandContainer container) throws PersonalizationException {
    compileOperands(operands, container);
    return container.resolveValue(this, values, requestContext);
  }

  private void compileOperands(Element operands, OperandContainer container) {
    if (!"operands".equals(operands.getTagName())) {
      container.setArithmeticString("none");
      container.addValue(compileValue(operands));
      return;
    }
    String arithmetic = operands.getAttribute("arithmetic");
    if (arithmetic.length() == 0) arithmetic = "none";
    container.setArithmeticString(arithmetic);
    if (arithmetic.equals("count")) {
      QuantifiableContainer qc = new QuantifiableContainer();
      qc.setOperation(operands.getAttribute("operation"));
      for (Element e = firstElement(operands); e != null; e = nextElement(e)) {
        if (qc.leftSide == null) qc.setLeftSide(compileValue(e));
        else qc.addRightValue(compileValue(e));
      }
      container.addValue(qc);
      return;
    }
    for (Element e = firstElement(operands); e != null; e = nextElement(e)) {
      if (!arithmetic.equals("none") && "operands".equals(e.getTagName())) {
        OperandContainer nested = new OperandContainer();
        compileOperands(e, nested);
        container.addValue(nested);
      } else {
        container.addValue(compileValue(e));
      }
    }
  }

  private RuleValue compileValue(Element e) {
    RuleValue rv = new RuleValue();
    String type = e.getAttribute("propertyTypeJava");
    if (type.length() == 0) type = e.getAttribute("propertyType");
    if (e.hasAttribute("beanName") || e.hasAttribute("propertyName")
        || e.hasAttribute("pznContextId") || e.hasAttribute("resourceCollection")) {
      rv.setBeanName(e.getAttribute("beanName"));
      rv.setPropertyName(e.getAttribute("propertyName"));
      rv.setPropertyType(e.getAttribute("propertyType"));
      rv.setPropertyTypeJava(e.getAttribute("propertyTypeJava"));
      rv.setContextId(e.getAttribute("pznContextId"));
      rv.setResourceCollection(e.getAttribute("resourceCollection"));
    } else if (firstElement(e) != null) {
      rv.setNestedValue(true);
      for (Element child = firstElement(e); child != null; child = nextElement(child)) {
        rv.addNestedValue(compileValue(child));
      }
    } else {
      rv.setNestedValue(true);
      rv.addNestedValue(convertToType(e.getTextContent(), type));
    }
    return rv;
  }

  private static Element firstElement(Node n) {
    Node c = n.getFirstChild();
    while (c != null && c.getNodeType() != Node.ELEMENT_NODE) c = c.getNextSibling();
    return (Element)c;
  }

  private static Element nextElement(Node n) {
    Node c = n.getNextSibling();
    while (c != null && c.getNodeType() != Node.ELEMENT_NODE) c = c.getNextSibling();
    return (Element)c;
  }

  /**
   * Resolves a single value node (see the class comment).
   */
  public Object handleValue(Element value, Map values, RequestContext requestContext)
    throws PersonalizationException {
    if (value == null) return null;
    return compileValue(value).resolveValue(this, values, requestContext);
  }

  /**
   * Resolves a reference value from its bean, property, types, context id and collection (see the
   * class comment).
   */
  public Object resolveValue(String beanName, String propertyName, String propertyType,
    String propertyTypeJava, String pznContextId, String resourceCollection, Map params,
    RequestContext requestContext) throws PersonalizationException {
    Object bean;
    if (notEmpty(beanName)) {
      if (params != null && params.containsKey(beanName)) bean = params.get(beanName);
      else bean = requestContext == null ? null : requestContext.getApplicationObject(beanName, null);
    } else if (notEmpty(pznContextId)) {
      bean = requestContext == null ? null : requestContext.get(pznContextId);
    } else if (notEmpty(resourceCollection)) {
      bean = requestContext == null ? null : requestContext.get("pzn.user." + resourceCollection);
    } else {
      bean = params;
    }
    Object value = notEmpty(propertyName) ? getProperty(bean, propertyName) : bean;
    Object result = convertToType(value, notEmpty(propertyTypeJava) ? propertyTypeJava : propertyType);
    if (log.isDebugEnabled())
      log.debug("resolveValue", beanName + "/" + pznContextId + "/" + resourceCollection + "." + propertyName, result);
    return result;
  }

  private static boolean notEmpty(String s) {
    return s != null && s.length() > 0;
  }

  /**
   * Reads a property from a Resource, a Map or a bean getter; null when there is none.
   */
  private static Object getProperty(Object bean, String name) throws PersonalizationException {
    if (bean == null) return null;
    if (bean instanceof Resource) return ((Resource)bean).get(name);
    if (bean instanceof Map) return ((Map)bean).get(name);
    String cap = Character.toUpperCase(name.charAt(0)) + name.substring(1);
    try {
      Method m;
      try {
        m = bean.getClass().getMethod("get" + cap);
      } catch (NoSuchMethodException e) {
        try {
          m = bean.getClass().getMethod("is" + cap);
        } catch (NoSuchMethodException e2) {
          return null;
        }
      }
      return m.invoke(bean);
    } catch (Exception e) {
      throw new PersonalizationException("Cannot read property " + name + " of " + bean.getClass().getName(), e);
    }
  }

  /**
   * Reads attribute attr of the bean; with a null bean, of the value the request holds under
   * contextKey (<code>pzn.user.&lt;collection&gt;</code>), else of the values map entry of that key.
   * @param id the id of the user meant, for the trace.
   */
  public Object performEvalAttribute(Object bean, String attr, String contextKey, String id,
    Map values, RequestContext requestContext) throws PersonalizationException {
    if (bean == null && requestContext != null && contextKey.startsWith("pzn.user."))
      bean = requestContext.get(contextKey);
    if (bean == null && values != null)
      bean = values.get(contextKey);
    Object result = getProperty(bean, attr);
    if (log.isDebugEnabled())
      log.debug("performEvalAttribute", contextKey + "(" + id + ")." + attr, result);
    return result;
  }

  // ---------------------------------------------------------------- conversions

  private static final String[] DATE_PATTERNS = {
    "yyyy-MM-dd HH:mm:ss.SSS", "yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd'T'HH:mm:ss", "yyyy-MM-dd HH:mm",
    "yyyy-MM-dd", "HH:mm:ss" };

  /**
   * Parses a date, date and time, or time string; null when it matches none of the forms.
   */
  private static Date parseDate(String s) {
    String t = s.trim();
    for (int i = 0; i < DATE_PATTERNS.length; i++) {
      SimpleDateFormat f = new SimpleDateFormat(DATE_PATTERNS[i]);
      f.setLenient(false);
      ParsePosition pos = new ParsePosition(0);
      Date d = f.parse(t, pos);
      if (d != null && pos.getIndex() == t.length()) return d;
    }
    return null;
  }

  private static Date toDate(Object value) {
    if (value instanceof Date) return (Date)value;
    if (value instanceof Number) return new Date(((Number)value).longValue());
    Date d = parseDate(value.toString());
    if (d == null) throw new IllegalArgumentException("Not a date: " + value);
    return d;
  }

  /** Converts a String, Date or an Object[] of them to java.sql.Date. */
  public Object convertValueToSQLDate(Object value, RequestContext requestContext) {
    if (value instanceof Object[]) return convertEach((Object[])value, "java.sql.Date");
    return convertToType(value, "java.sql.Date");
  }

  /** Converts a String, Date or an Object[] of them to java.sql.Timestamp. */
  public Object convertValueToSQLTimestamp(Object value, RequestContext requestContext) {
    if (value instanceof Object[]) return convertEach((Object[])value, "java.sql.Timestamp");
    return convertToType(value, "java.sql.Timestamp");
  }

  /** Converts a String, Date or an Object[] of them to java.sql.Time. */
  public Object convertValueToSQLTime(Object value, RequestContext requestContext) {
    if (value instanceof Object[]) return convertEach((Object[])value, "java.sql.Time");
    return convertToType(value, "java.sql.Time");
  }

  private static Object[] convertEach(Object[] values, String type) {
    Object[] result = new Object[values.length];
    for (int i = 0; i < values.length; i++) result[i] = convertToType(values[i], type);
    return result;
  }

  /**
   * Converts a value to the named Java type (see the class comment); unknown types and an empty
   * type leave it as it is.
   */
  protected static Object convertToType(Object value, String type) {
    if (value == null || type == null || type.length() == 0) return value;
    if (type.startsWith("[")) {
      String component = type.startsWith("[L") && type.endsWith(";") ? type.substring(2, type.length() - 1) : "";
      return convertEach(isMulti(value) ? toList(value).toArray() : new Object[] { value }, component);
    }
    String t = type.substring(type.lastIndexOf('.') + 1);
    if (value instanceof Collection || value instanceof Object[]) return value;
    if (t.equals("String")) return value instanceof String ? value : value.toString();
    if (type.equals("java.sql.Date")) return value instanceof java.sql.Date ? value : new java.sql.Date(toDate(value).getTime());
    if (t.equals("Timestamp")) return value instanceof java.sql.Timestamp ? value : new java.sql.Timestamp(toDate(value).getTime());
    if (t.equals("Time")) return value instanceof java.sql.Time ? value : new java.sql.Time(toDate(value).getTime());
    if (t.equals("Boolean") || t.equals("boolean")) return value instanceof Boolean ? value : Boolean.valueOf(value.toString().trim());
    if (t.equals("Date")) return toDate(value);
    BigDecimal n;
    if (t.equals("Integer") || t.equals("int") || t.equals("Long") || t.equals("long") || t.equals("Short")
        || t.equals("short") || t.equals("Double") || t.equals("double") || t.equals("Float") || t.equals("float")
        || t.equals("BigDecimal")) {
      n = value instanceof Number ? toBigDecimal((Number)value) : new BigDecimal(value.toString().trim());
    } else {
      return value;
    }
    if (t.equals("Integer") || t.equals("int")) return Integer.valueOf(n.intValue());
    if (t.equals("Long") || t.equals("long")) return Long.valueOf(n.longValue());
    if (t.equals("Short") || t.equals("short")) return Short.valueOf(n.shortValue());
    if (t.equals("Double") || t.equals("double")) return Double.valueOf(n.doubleValue());
    if (t.equals("Float") || t.equals("float")) return Float.valueOf(n.floatValue());
    return n;
  }

  private static BigDecimal toBigDecimal(Number n) {
    if (n instanceof BigDecimal) return (BigDecimal)n;
    if (n instanceof BigInteger) return new BigDecimal((BigInteger)n);
    if (n instanceof Double || n instanceof Float) return new BigDecimal(n.toString());
    return BigDecimal.valueOf(n.longValue());
  }

  private static boolean isIntegral(Number n) {
    return !(n instanceof Double || n instanceof Float || n instanceof BigDecimal);
  }

  // ---------------------------------------------------------------- comparisons

  private static boolean isMulti(Object o) {
    return o instanceof Collection || o instanceof Object[];
  }

  private static List toList(Object o) {
    if (o == null) return Collections.EMPTY_LIST;
    if (o instanceof List) return (List)o;
    if (o instanceof Collection) return new ArrayList((Collection)o);
    if (o instanceof Object[]) return Arrays.asList((Object[])o);
    return Collections.singletonList(o);
  }

  /**
   * @return true for the negated operations, the names made of <code>not</code> and a capitalised
   * operation such as <code>notEqual</code>.
   */
  public boolean operationIsNegative(String op) {
    return op != null && op.length() > 3 && op.startsWith("not") && Character.isUpperCase(op.charAt(3));
  }

  public boolean compare(Object left, Object right, String op, RequestContext requestContext) {
    return compare(left, right, op, requestContext, false);
  }

  /**
   * Compares by an XML operation name (see the class comment).
   * @throws IllegalArgumentException for an unknown or missing operation.
   */
  public boolean compare(Object left, Object right, String op, RequestContext requestContext,
    boolean caseInsensitive) {
    if (op == null)
      throw new IllegalArgumentException("No operation given");
    if (operationIsNegative(op))
      return !compare(left, right, Character.toLowerCase(op.charAt(3)) + op.substring(4), requestContext, caseInsensitive);
    boolean ci = caseInsensitive;
    List l = toList(left);
    List r = toList(right);
    if (op.equals("isEmpty")) {
      return left == null || l.isEmpty() || (!isMulti(left) && left.toString().trim().length() == 0);
    }
    if (op.equals("isNotEmpty")) {
      return !compare(left, right, "isEmpty", requestContext, ci);
    }
    if (op.equals("equal")) {
      if (isMulti(left) && isMulti(right)) return sameValues(l, r, ci);
      if (left == null || right == null) return left == right;
      return anyPair(l, r, 0, ci);
    }
    if (op.equals("isExactly")) {
      if (left == null || right == null) return left == right;
      return sameValues(l, r, ci);
    }
    if (op.equals("lessThan")) return anyPair(l, r, 1, ci);
    if (op.equals("greaterThan")) return anyPair(l, r, 2, ci);
    if (op.equals("lessThanOrEqual")) return anyPair(l, r, 3, ci);
    if (op.equals("greaterThanOrEqual")) return anyPair(l, r, 4, ci);
    if (op.equals("isBetween") || op.equals("isBetweenButNotEqual")) {
      if (r.size() < 2) throw new IllegalArgumentException(op + " needs two bounds: " + right);
      Object lo = r.get(0), hi = r.get(1);
      if (compareValues(lo, hi, ci) > 0) { Object tmp = lo; lo = hi; hi = tmp; }
      boolean strict = op.equals("isBetweenButNotEqual");
      for (int i = 0; i < l.size(); i++) {
        Object v = l.get(i);
        if (v == null) continue;
        int a = compareValues(v, lo, ci), b = compareValues(v, hi, ci);
        if (strict ? (a > 0 && b < 0) : (a >= 0 && b <= 0)) return true;
      }
      return false;
    }
    if (op.equals("includes") || op.equals("includesAny")) {
      if (left == null || right == null || r.isEmpty()) return false;
      boolean any = op.equals("includesAny");
      for (int i = 0; i < r.size(); i++) {
        boolean has = isMulti(left) ? contains(l, r.get(i), ci)
          : (r.get(i) != null && text(left, ci).indexOf(text(r.get(i), ci)) != -1);
        if (any && has) return true;
        if (!any && !has) return false;
      }
      return !any;
    }
    if (op.equals("includedIn")) {
      if (left == null || l.isEmpty()) return false;
      for (int i = 0; i < l.size(); i++) {
        if (!contains(r, l.get(i), ci)) return false;
      }
      return true;
    }
    if (op.equals("startsWith") || op.equals("fallsUnder")) {
      for (int i = 0; i < l.size(); i++) {
        for (int j = 0; j < r.size(); j++) {
          if (l.get(i) == null || r.get(j) == null) continue;
          String a = text(l.get(i), ci), b = text(r.get(j), ci);
          if (op.equals("startsWith") ? a.startsWith(b)
              : (a.equals(b) || a.startsWith(b.endsWith("/") ? b : b + "/"))) return true;
        }
      }
      return false;
    }
    throw new IllegalArgumentException("Unknown operation: " + op);
  }

  private static String text(Object o, boolean ci) {
    String s = o instanceof Resource ? ((Resource)o).getId() : o.toString();
    return ci ? s.toLowerCase() : s;
  }

  /** kind: 0 equal, 1 less, 2 greater, 3 less or equal, 4 greater or equal. */
  private static boolean anyPair(List l, List r, int kind, boolean ci) {
    for (int i = 0; i < l.size(); i++) {
      for (int j = 0; j < r.size(); j++) {
        Object a = l.get(i), b = r.get(j);
        if (a == null || b == null) {
          if (kind == 0 && a == b) return true;
          continue;
        }
        int c = compareValues(a, b, ci);
        if ((kind == 0 && c == 0) || (kind == 1 && c < 0) || (kind == 2 && c > 0)
            || (kind == 3 && c <= 0) || (kind == 4 && c >= 0)) return true;
      }
    }
    return false;
  }

  private static boolean contains(List values, Object v, boolean ci) {
    for (int i = 0; i < values.size(); i++) {
      Object o = values.get(i);
      if (o == null ? v == null : (v != null && compareValues(o, v, ci) == 0)) return true;
    }
    return false;
  }

  private static boolean sameValues(List l, List r, boolean ci) {
    for (int i = 0; i < l.size(); i++) if (!contains(r, l.get(i), ci)) return false;
    for (int i = 0; i < r.size(); i++) if (!contains(l, r.get(i), ci)) return false;
    return true;
  }

  /**
   * Orders two non-null values: numbers by value, dates by time, and a string against a number,
   * date or boolean as that type when it parses; anything else by text.
   */
  private static int compareValues(Object a, Object b, boolean ci) {
    if (a instanceof Number && b instanceof Number)
      return toBigDecimal((Number)a).compareTo(toBigDecimal((Number)b));
    if (a instanceof Number || b instanceof Number) {
      try {
        BigDecimal x = a instanceof Number ? toBigDecimal((Number)a) : new BigDecimal(a.toString().trim());
        BigDecimal y = b instanceof Number ? toBigDecimal((Number)b) : new BigDecimal(b.toString().trim());
        return x.compareTo(y);
      } catch (NumberFormatException e) {
        // not a number: compared as text below
      }
    }
    if (a instanceof Date || b instanceof Date) {
      Date x = a instanceof Date ? (Date)a : parseDate(a.toString());
      Date y = b instanceof Date ? (Date)b : parseDate(b.toString());
      if (x != null && y != null) {
        long d = x.getTime() - y.getTime();
        return d < 0 ? -1 : (d > 0 ? 1 : 0);
      }
    }
    if (a instanceof Boolean || b instanceof Boolean) {
      Boolean x = Boolean.valueOf(a.toString().trim()), y = Boolean.valueOf(b.toString().trim());
      return x.compareTo(y);
    }
    if (!(a instanceof String) && a.getClass() == b.getClass() && a instanceof Comparable)
      return ((Comparable)a).compareTo(b);
    return ci ? text(a, false).compareToIgnoreCase(text(b, false)) : text(a, false).compareTo(text(b, false));
  }

  /**
   * Counts the values of left (each of a list, or the single value) for which
   * compare(value, rights, op) holds; with no operation, all of them. One right value is compared
   * as itself, several as a list.
   */
  public Integer resolveQuantifiable(Object left, String op, Vector rights, RequestContext requestContext) {
    List values = toList(left);
    if (op == null || op.length() == 0) return Integer.valueOf(values.size());
    Object right = rights.size() == 1 ? rights.get(0) : rights;
    int count = 0;
    for (int i = 0; i < values.size(); i++) {
      if (compare(values.get(i), right, op, requestContext)) count++;
    }
    return Integer.valueOf(count);
  }

  // ---------------------------------------------------------------- arithmetic

  /**
   * One step of a left fold: total op value. A null total takes the value as it is, and a null
   * value leaves the total. Whole numbers give a Long, except for divide; others give a Double.
   * @param op add, subtract, multiply, divide, or + - * /.
   */
  public Object performArithmeticOperation(Object total, Object value, String op) {
    if (value == null) return total;
    Number v = toNumber(value);
    if (total == null) return v;
    Number t = toNumber(total);
    BigDecimal x = toBigDecimal(t), y = toBigDecimal(v), r;
    if (op.equals("add") || op.equals("+")) r = x.add(y);
    else if (op.equals("subtract") || op.equals("-")) r = x.subtract(y);
    else if (op.equals("multiply") || op.equals("*")) r = x.multiply(y);
    else if (op.equals("divide") || op.equals("/")) return Double.valueOf(x.divide(y, MathContext.DECIMAL64).doubleValue());
    else throw new IllegalArgumentException("Unknown arithmetic operation: " + op);
    if (isIntegral(t) && isIntegral(v)) return Long.valueOf(r.longValue());
    return Double.valueOf(r.doubleValue());
  }

  private static Number toNumber(Object o) {
    if (o instanceof Number) return (Number)o;
    if (isMulti(o) && toList(o).size() == 1) return toNumber(toList(o).get(0));
    String s = o.toString().trim();
    BigDecimal d = new BigDecimal(s);
    if (d.scale() <= 0 && s.indexOf('.') == -1 && s.indexOf('e') == -1 && s.indexOf('E') == -1)
      return Long.valueOf(d.longValue());
    return d;
  }

  // ---------------------------------------------------------------- results

  /**
   * Adds the entries of an Enumeration, a RuleResultSet, an array or a Collection, in order.
   */
  public void addToResults(Object results, RuleResultSet ruleResultSet) {
    if (results instanceof Enumeration) {
      Enumeration e = (Enumeration)results;
      while (e.hasMoreElements()) ruleResultSet.add(e.nextElement());
    } else if (results instanceof RuleResultSet) {
      ruleResultSet.addAll(((RuleResultSet)results).values());
    } else if (isMulti(results)) {
      ruleResultSet.addAll(toList(results));
    }
  }

  /** Shuffles the results in place. */
  public void randomizeResults(RuleResultSet ruleResultSet) {
    Collections.shuffle(ruleResultSet.values());
  }
}
