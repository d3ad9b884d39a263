package com.ibm.websphere.query.base;

/**
 * A select query: a query with the table it reads, the attributes it selects, the parameters
 * of the resource collection, a row limit and an ordering. Each part may be null.
 */
public interface ISelectQuery extends IQuery {

    IFrom getFrom();

    ISelect getSelect();

    /**
     * Returns the conditions that parameterise the resource collection, or null.
     */
    ICondition[] getCollectionParams();

    ILimit getLimit();

    IOrderBy getOrderBy();
}
