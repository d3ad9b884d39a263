/*
 * Builds a base select query and variants of it, each differing in exactly one part. The test
 * expects QueryCacheKeyCallback.buildSelectQuery to give equal keys for two separately built equal
 * queries and a different key for each variant. FindByQueryCacheIdGenerator.getId must contain
 * that key. It must change with the collection name, the pagination, the request attribute
 * ibm.wcp.cache.user.key, and a null query.
 */
package com.ibm.websphere.personalization.resources.cache;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.ibm.websphere.personalization.PznRequestObjectImplementor;
import com.ibm.websphere.personalization.RequestContext;
import com.ibm.websphere.personalization.context.PersonalizationContext;
import com.ibm.websphere.query.base.Attribute;
import com.ibm.websphere.query.base.Condition;
import com.ibm.websphere.query.base.From;
import com.ibm.websphere.query.base.IRightOperand;
import com.ibm.websphere.query.base.Join;
import com.ibm.websphere.query.base.Limit;
import com.ibm.websphere.query.base.Operator;
import com.ibm.websphere.query.base.OrderBy;
import com.ibm.websphere.query.base.OrderByExpression;
import com.ibm.websphere.query.base.Pagination;
import com.ibm.websphere.query.base.Predicate;
import com.ibm.websphere.query.base.Query;
import com.ibm.websphere.query.base.Select;
import com.ibm.websphere.query.base.SelectQuery;
import com.ibm.websphere.query.base.Table;
import com.ibm.websphere.query.base.Value;

import java.sql.Types;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.junit.Test;

/**
 * The cache key of a query is equal for equal queries and differs when any part
 * differs; FindByQueryCacheIdGenerator adds the collection, the page and the custom cache key.
 */
public class QueryCacheKeyCallbackTest {

    /**
     * The base query, variant 0, plus variants 1 to 13 from query(int).
     */
    private static final int VARIANTS = 14;

    @Test
    public void equalQueriesShareAKeyAndEveryDifferenceChangesIt() throws Exception {
        QueryCacheKeyCallback callback = new QueryCacheKeyCallback();
        Set<String> keys = new HashSet<String>();
        for (int variant = 0; variant < VARIANTS; variant++) {
            String key = callback.buildSelectQuery(query(variant));
            // Building the query twice checks that the key depends on the query's content, not on
            // the object.
            assertEquals("variant " + variant, key, callback.buildSelectQuery(query(variant)));
            // Set.add returns false on a key seen before, which would mean two different queries
            // share a key.
            assertTrue("variant " + variant + " repeats a key: " + key, keys.add(key));
        }
    }

    @Test
    public void theCacheIdAddsCollectionPageAndCustomKey() throws Exception {
        RequestContext context = PersonalizationContext.getRequestContext(new PznRequestObjectImplementor());
        Query query = query(0);
        String id = FindByQueryCacheIdGenerator.getId("content", query, context);
        assertEquals(id, FindByQueryCacheIdGenerator.getId("content", query(0), context));
        // The cache id is expected to embed the callback's key for the same query.
        assertTrue(id, id.contains(new QueryCacheKeyCallback().buildSelectQuery(query(0))));

        assertFalse(id.equals(FindByQueryCacheIdGenerator.getId("users", query, context)));
        // Setting the pagination changes this query object, so the ids below all carry a page.
        query.setPagination(new Pagination(0, 2));
        String firstPage = FindByQueryCacheIdGenerator.getId("content", query, context);
        query.setPagination(new Pagination(1, 2));
        String secondPage = FindByQueryCacheIdGenerator.getId("content", query, context);
        // A request attribute is expected to add a custom part to the id.
        context.setRequestAttribute("ibm.wcp.cache.user.key", "gold");
        String custom = FindByQueryCacheIdGenerator.getId("content", query, context);
        // Five distinct ids: no page, page 0, page 1, page 1 with the custom key, and a null
        // query.
        assertEquals(5, new HashSet<String>(Arrays.asList(id, firstPage, secondPage, custom,
                FindByQueryCacheIdGenerator.getId("content", null, context))).size());
    }

    /** The base query (0) and variants each differing from it in one part. */
    private static SelectQuery query(int variant) {
        SelectQuery query = new SelectQuery();
        // Variant 1 changes only the table.
        From from = new From(new Table(variant == 1 ? "USERS" : "CONTENT"));
        if (variant == 2) {
            // Variant 2 adds a join on category and interest.
            from.addJoin(new Join(new Table("USERS"), new Attribute("category"), new Attribute("interest")));
        }
        query.setFrom(from);
        if (variant == 3) {
            // Variant 3 names an explicit select list instead of none.
            Select select = new Select();
            select.addAttribute(new Attribute("id"));
            query.setSelect(select);
        }
        if (variant == 4) {
            // Variant 4 sets an empty array of collection parameters, which must differ from
            // leaving them unset.
            query.setCollectionParams(new Condition[0]);
        }
        // Variants 5, 6 and 7 change in turn the attribute, the operator and the compared value.
        Condition category = new Condition(new Attribute(variant == 5 ? "audience" : "category"),
                new Operator(variant == 6 ? "<>" : "="), new Value(variant == 7 ? "news" : "music"));
        Condition ids = new Condition(new Attribute("id"), new Operator("IN"));
        // Variant 8 swaps the two IN values, so the order of right operands must count.
        ids.setRightOperands(new IRightOperand[] {new Value(variant == 8 ? "c2" : "c1"), new Value(variant == 8 ? "c1" : "c2")});
        Predicate predicate = new Predicate();
        // Variant 9 joins the conditions with OR.
        predicate.setOperator(new Operator(variant == 9 ? "OR" : "AND"));
        predicate.addPredicateBase(category);
        // Variant 10 keeps the same conditions but nests the IN condition in an inner predicate.
        if (variant == 10) {
            Predicate nested = new Predicate();
            nested.addPredicateBase(ids);
            predicate.addPredicateBase(nested);
        } else {
            predicate.addPredicateBase(ids);
        }
        query.setPredicate(predicate);
        // Variant 11 raises the limit from 3 to 4.
        query.setLimit(new Limit(variant == 11 ? 4 : 3));
        OrderBy orderBy = new OrderBy();
        // Variant 12 changes the sort operator on priority to "DES".
        orderBy.addOrderByExpression(new OrderByExpression(new Operator(variant == 12 ? "DES" : "ASC"), new Attribute("priority")));
        if (variant == 13) {
            // Variant 13 adds a second sort key, id.
            orderBy.addOrderByExpression(new OrderByExpression(new Operator("ASC"), new Attribute("id")));
        }
        query.setOrderBy(orderBy);
        return query;
    }
}
