package com.ibm.websphere.query.base;

/**
 * A select query: a query with the table it reads, the attributes it selects, the conditions
 * that parameterise its resource collection, a row limit, an ordering and whether its results
 * may be cached. A query made by a rule names no table: the resource domain knows its own.
 */
public class SelectQuery extends Query implements ISelectQuery {

    private static final long serialVersionUID = 1L;

    private IFrom from;
    private ISelect select;
    private ICondition[] collectionParams;
    private ILimit limit;
    private IOrderBy orderBy;
    private Boolean cacheable;

    public SelectQuery() {
    }

    public IFrom getFrom() {
        return from;
    }

    public void setFrom(IFrom from) {
        this.from = from;
    }

    public ISelect getSelect() {
        return select;
    }

    public void setSelect(ISelect select) {
        this.select = select;
    }

    public ICondition[] getCollectionParams() {
        return collectionParams == null ? null : collectionParams.clone();
    }

    public void setCollectionParams(ICondition[] collectionParams) {
        this.collectionParams = collectionParams == null ? null : collectionParams.clone();
    }

    public ILimit getLimit() {
        return limit;
    }

    /**
     * Sets the row limit; null for no limit.
     */
    public void setLimit(ILimit limit) {
        this.limit = limit;
    }

    public IOrderBy getOrderBy() {
        return orderBy;
    }

    public void setOrderBy(IOrderBy orderBy) {
        this.orderBy = orderBy;
    }

    public void setCacheable(Boolean cacheable) {
        this.cacheable = cacheable;
    }
}
