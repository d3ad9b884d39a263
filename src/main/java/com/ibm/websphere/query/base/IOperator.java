package com.ibm.websphere.query.base;

/**
 * An operator of the model, known by its name: a comparison ("=", "<>", "<", ">", "<=",
 * ">="), "BETWEEN", "IN", "LIKE", "STARTSWITH", "MVANY", "IS", "ISNOT", a predicate's
 * "AND"/"OR", or an ordering direction "ASC"/"DES".
 */
public interface IOperator {

    String getName();

    void buildString(ISelectQueryCallback callback, StringBuffer sb) throws QueryException;
}
