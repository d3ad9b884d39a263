package com.ibm.websphere.personalization.debug.query;

import com.ibm.websphere.personalization.RequestContext;
import com.ibm.websphere.personalization.log.LogFactory;
import com.ibm.websphere.personalization.log.Logger;
import com.ibm.websphere.personalization.resources.Resource;
import com.ibm.websphere.personalization.resources.ResourceDomain3;
import com.ibm.websphere.query.base.Attribute;
import com.ibm.websphere.query.base.Condition;
import com.ibm.websphere.query.base.ISelectQuery;
import com.ibm.websphere.query.base.Operator;
import com.ibm.websphere.query.base.Query;
import com.ibm.websphere.query.base.QueryException;
import com.ibm.websphere.query.base.SelectQuery;
import com.ibm.websphere.query.base.Value;
import com.ibm.websphere.query.callbacks.SqlSelectQueryCallback;

import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;

/**
 * A resource domain that runs no query: it renders each query it is handed as generic SQL
 * and returns one resource describing it, so that a rule's query can be seen instead of run.
 * ResourceDomainWrapper hands it the query when the request attribute
 * <code>ibmpersonalization:debug:query</code> is set.
 * <p>
 * The resource's id and its property <code>query</code> hold the SQL: the whole statement if
 * the query names its table, else (a rule's query names none) its WHERE, ORDER BY and row
 * limit clauses. The property <code>parameters</code> holds the values of the statement's
 * <code>?</code> markers, in order, as a java.util.List. The class keeps no state, so one
 * instance serves every request.
 */
public class QueryGeneratingResourceManager implements ResourceDomain3 {

    public static final String QUERY_PROPERTY = "query";

    public static final String PARAMETERS_PROPERTY = "parameters";

    private static final Logger log = LogFactory.getLog(QueryGeneratingResourceManager.class);

    public QueryGeneratingResourceManager() {
    }

    /**
     * Returns the one resource describing the query by the id attribute.
     */
    public Resource findById(String id, RequestContext context) {
        Enumeration found = findResourcesByProperty("id", id, context);
        return found.hasMoreElements() ? (Resource) found.nextElement() : null;
    }

    /**
     * Returns the one resource describing the query property = value, or none if the query
     * cannot be rendered.
     */
    public Enumeration findResourcesByProperty(String property, String value, RequestContext context) {
        SelectQuery query = new SelectQuery();
        query.setPredicate(new Condition(new Attribute(property), new Operator("="), new Value(value)));
        try {
            return findResourcesByQuery(query, context);
        } catch (QueryException e) {
            log.error(QueryGeneratingResourceManager.class.getName(), "findResourcesByProperty", "Query not rendered", e);
            return Collections.enumeration(Collections.EMPTY_LIST);
        }
    }

    public Enumeration findResourcesByQuery(Query query, RequestContext context) throws QueryException {
        if (query == null) {
            throw new QueryException("There is no query to render");
        }
        Map variables = new HashMap();
        SqlSelectQueryCallback callback = new SqlSelectQueryCallback(null, variables);
        StringBuffer sql = new StringBuffer();
        if (query instanceof ISelectQuery && ((ISelectQuery) query).getFrom() != null) {
            callback.buildSelectQuery((ISelectQuery) query, sql);
        } else if (query instanceof ISelectQuery) {
            ISelectQuery selectQuery = (ISelectQuery) query;
            callback.buildClauses(selectQuery, sql);
            if (selectQuery.getLimit() != null) {
                sql.append(' ');
                callback.buildLimit(selectQuery.getLimit(), sql);
            }
        } else {
            StringBuffer where = new StringBuffer();
            callback.buildPredicate(query, where);
            if (where.length() > 0) {
                sql.append("WHERE ").append(where);
            }
        }
        QueryResource resource = new QueryResource(sql.toString().trim());
        resource.put(QUERY_PROPERTY, resource.getId());
        resource.put(PARAMETERS_PROPERTY, SqlSelectQueryCallback.getParameters(variables));
        if (log.isDebugEnabled()) {
            log.debug("findResourcesByQuery", resource.getId(), resource.get(PARAMETERS_PROPERTY));
        }
        return Collections.enumeration(Collections.singletonList(resource));
    }

    /**
     * The resource describing one rendered query.
     */
    private static class QueryResource implements Resource {

        private static final long serialVersionUID = 1L;

        private final String id;
        private final Map properties = new HashMap();

        QueryResource(String id) {
            this.id = id;
        }

        public String getId() {
            return id;
        }

        public Object get(String name) {
            return properties.get(name);
        }

        public void put(String name, Object value) {
            properties.put(name, value);
        }

        public void remove(String name) {
            properties.remove(name);
        }

        public Enumeration keys() {
            return Collections.enumeration(properties.keySet());
        }

        public String toString() {
            return id + " " + properties.get(PARAMETERS_PROPERTY);
        }
    }
}
