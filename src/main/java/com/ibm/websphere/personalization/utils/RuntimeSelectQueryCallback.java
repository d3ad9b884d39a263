/*
 * Builds SQL text for select queries. It picks a database-specific callback once, in the
 * constructor, from a numeric database type, and forwards every build request to it. It adds no
 * text of its own: each override returns what the chosen callback produces, and any QueryException
 * from that callback passes through unchanged.
 */
package com.ibm.websphere.personalization.utils;

import com.ibm.websphere.query.base.IArithmeticCondition;
import com.ibm.websphere.query.base.IAttribute;
import com.ibm.websphere.query.base.ICondition;
import com.ibm.websphere.query.base.IFunction;
import com.ibm.websphere.query.base.ILimit;
import com.ibm.websphere.query.base.IOperator;
import com.ibm.websphere.query.base.IOrderBy;
import com.ibm.websphere.query.base.IOrderByExpression;
import com.ibm.websphere.query.base.IPredicate;
import com.ibm.websphere.query.base.IQuery;
import com.ibm.websphere.query.base.ISelectQuery;
import com.ibm.websphere.query.base.ISelectQueryCallback;
import com.ibm.websphere.query.base.IValue;
import com.ibm.websphere.query.base.QueryException;
import com.ibm.websphere.query.callbacks.CloudscapeSqlSelectQueryCallback;
import com.ibm.websphere.query.callbacks.DB2390SqlSelectQueryCallback;
import com.ibm.websphere.query.callbacks.DB2400SqlSelectQueryCallback;
import com.ibm.websphere.query.callbacks.DB2SqlSelectQueryCallback;
import com.ibm.websphere.query.callbacks.OracleSqlSelectQueryCallback;
import com.ibm.websphere.query.callbacks.SelectQueryCallbackAdapter;
import com.ibm.websphere.query.callbacks.SqlSelectQueryCallback;

import java.util.Map;

public class RuntimeSelectQueryCallback
  extends SelectQueryCallbackAdapter
  implements ISelectQueryCallback
{
  private static final String COPYRIGHT = "Licensed Materials - Property of Acme Software, 5724-E76 and 5724-E77, (C) Copyright Acme Software 2001, 2004 - All Rights reserved. US Government Users Restricted Rights - Use, duplication or disclosure restricted by GSA ADP Schedule Contract with Acme Software.";
  /**
   * Set once in the constructor, where every switch branch, including default, assigns it, so it
   * is never null afterwards.
   */
  private ISelectQueryCallback wrappedCallback = null;

  /**
   * tableAliases and variableMap are passed straight to the chosen callback and are not kept here.
   * Several codes share one builder: 1, 10 and 11 all get DB2SqlSelectQueryCallback, and 2 and 9
   * get DB2400SqlSelectQueryCallback.
   */
  public RuntimeSelectQueryCallback(Map tableAliases, Map variableMap, int databaseType)
  {
    switch (databaseType) {
    case 1:
    case 10:
    case 11:
      this.wrappedCallback = new DB2SqlSelectQueryCallback(tableAliases, variableMap);
      break;
    case 2:
    case 9:
      this.wrappedCallback = new DB2400SqlSelectQueryCallback(tableAliases, variableMap);
      break;
    case 4:
      this.wrappedCallback = new OracleSqlSelectQueryCallback(tableAliases, variableMap);
      break;
    case 6:
      this.wrappedCallback = new DB2390SqlSelectQueryCallback(tableAliases, variableMap);
      break;
    case 12:
      this.wrappedCallback = new CloudscapeSqlSelectQueryCallback(tableAliases, variableMap);
      break;
    // Any code not listed above, such as 3, 5 or 7, falls back to the generic
    // SqlSelectQueryCallback.
    default:
      this.wrappedCallback = new SqlSelectQueryCallback(tableAliases, variableMap);
    }
  }

  /**
   * Any method of SelectQueryCallbackAdapter not overridden here runs the adapter's own code, not
   * the wrapped callback's.
   */
  @Override
  public String buildAttribute(IAttribute attribute) throws QueryException {
    return this.wrappedCallback.buildAttribute(attribute);
  }

  @Override
  public String buildCondition(ICondition condition) throws QueryException {
    return this.wrappedCallback.buildCondition(condition);
  }

  @Override
  public String buildFunction(IFunction function) throws QueryException {
    return this.wrappedCallback.buildFunction(function);
  }

  @Override
  public String buildArithmeticCondition(IArithmeticCondition arithmeticCondition) throws QueryException {
    return this.wrappedCallback.buildArithmeticCondition(arithmeticCondition);
  }

  @Override
  public String buildOperator(IOperator operator) throws QueryException {
    return this.wrappedCallback.buildOperator(operator);
  }

  @Override
  public String buildOrderBy(IOrderBy orderBy) throws QueryException {
    return this.wrappedCallback.buildOrderBy(orderBy);
  }

  /**
   * Both overloads are forwarded, so the wrapped callback alone decides how a whole query's ORDER
   * BY and a single IOrderBy node are rendered.
   */
  @Override
  public String buildOrderBy(ISelectQuery query) throws QueryException {
    return this.wrappedCallback.buildOrderBy(query);
  }

  @Override
  public String buildOrderByExpression(IOrderByExpression orderByExpression) throws QueryException {
    return this.wrappedCallback.buildOrderByExpression(orderByExpression);
  }

  @Override
  public String buildLimit(ILimit limit) throws QueryException {
    return this.wrappedCallback.buildLimit(limit);
  }

  /**
   * As with buildOrderBy, the query-level form and the node-level form go to the same wrapped
   * instance.
   */
  @Override
  public String buildLimit(ISelectQuery query) throws QueryException {
    return this.wrappedCallback.buildLimit(query);
  }

  @Override
  public String buildPredicate(IPredicate predicate) throws QueryException {
    return this.wrappedCallback.buildPredicate(predicate);
  }

  @Override
  public String buildPredicate(IQuery query) throws QueryException {
    return this.wrappedCallback.buildPredicate(query);
  }

  /**
   * When the wrapped callback assembles a full query, it calls its own build methods, not this
   * wrapper's. Changing an override here therefore does not alter text produced inside buildQuery
   * or buildSelectQuery.
   */
  @Override
  public String buildQuery(IQuery query) throws QueryException {
    return this.wrappedCallback.buildQuery(query);
  }

  @Override
  public String buildSelectQuery(ISelectQuery query) throws QueryException {
    return this.wrappedCallback.buildSelectQuery(query);
  }

  @Override
  public String buildValue(IValue value) throws QueryException {
    // Like every other override, this keeps no state between calls, so the build methods can be
    // called in any order.
    return this.wrappedCallback.buildValue(value);
  }
}
