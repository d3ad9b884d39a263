package com.ibm.websphere.query.base;

/**
 * Renders a query model into a target language, such as an SQL dialect or a cache key.
 * <p>
 * Each model node's buildString(callback, sb) calls back the StringBuffer form for its own
 * kind (double dispatch), so a callback sees the whole tree however it is entered. The String
 * forms render one node on their own and return the text.
 */
public interface ISelectQueryCallback {

    void buildAttribute(IAttribute attribute, StringBuffer sb) throws QueryException;

    void buildCondition(ICondition condition, StringBuffer sb) throws QueryException;

    void buildFunction(IFunction function, StringBuffer sb) throws QueryException;

    void buildArithmeticCondition(IArithmeticCondition arithmeticCondition, StringBuffer sb) throws QueryException;

    void buildOperator(IOperator operator, StringBuffer sb) throws QueryException;

    void buildOrderBy(IOrderBy orderBy, StringBuffer sb) throws QueryException;

    void buildOrderBy(ISelectQuery selectQuery, StringBuffer sb) throws QueryException;

    void buildOrderByExpression(IOrderByExpression orderByExpression, StringBuffer sb) throws QueryException;

    void buildLimit(ILimit limit, StringBuffer sb) throws QueryException;

    void buildLimit(ISelectQuery selectQuery, StringBuffer sb) throws QueryException;

    void buildPredicate(IPredicate predicate, StringBuffer sb) throws QueryException;

    void buildPredicate(IQuery query, StringBuffer sb) throws QueryException;

    void buildSelectQuery(ISelectQuery selectQuery, StringBuffer sb) throws QueryException;

    void buildValue(IValue value, StringBuffer sb) throws QueryException;

    void buildTable(ITable table, StringBuffer sb) throws QueryException;

    void buildSelect(ISelect select, StringBuffer sb) throws QueryException;

    void buildFrom(IFrom from, StringBuffer sb) throws QueryException;

    void buildFrom(ISelectQuery selectQuery, StringBuffer sb) throws QueryException;

    void buildJoin(IJoin join, StringBuffer sb) throws QueryException;

    String buildQuery(IQuery query) throws QueryException;

    String buildAttribute(IAttribute attribute) throws QueryException;

    String buildCondition(ICondition condition) throws QueryException;

    String buildFunction(IFunction function) throws QueryException;

    String buildArithmeticCondition(IArithmeticCondition arithmeticCondition) throws QueryException;

    String buildOperator(IOperator operator) throws QueryException;

    String buildOrderBy(IOrderBy orderBy) throws QueryException;

    String buildOrderBy(ISelectQuery selectQuery) throws QueryException;

    String buildOrderByExpression(IOrderByExpression orderByExpression) throws QueryException;

    String buildLimit(ILimit limit) throws QueryException;

    String buildLimit(ISelectQuery selectQuery) throws QueryException;

    String buildPredicate(IPredicate predicate) throws QueryException;

    String buildPredicate(IQuery query) throws QueryException;

    String buildValue(IValue value) throws QueryException;

    String buildSelectQuery(ISelectQuery selectQuery) throws QueryException;
}
